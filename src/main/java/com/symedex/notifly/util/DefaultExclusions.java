package com.symedex.notifly.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Packages whose notifications are never mirrored: this app's own and the system's.
 */
public class DefaultExclusions {
    /**
     * Exact package names. The set can't be changed at run time, and a default-excluded row shows
     * checked and locked.
     */
    public static final Set<String> packages = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("com.symedex.notifly.free", "android", "com.android.systemui")));
}
