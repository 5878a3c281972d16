package com.parse;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the push backend's channel subscriptions (outside code, shrunk name): keeps the
 * channels this installation is subscribed to.
 */
public class co {
    public static final Set<String> channels = new LinkedHashSet<String>();

    /** Subscribes this installation to a push channel. */
    public static void a(String channel) {
        // Kept in memory only.
        channels.add(channel);
    }
}
