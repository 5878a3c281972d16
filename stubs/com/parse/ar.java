package com.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push backend's cloud functions (a server that pushes to other devices, not
 * rebuilt): keeps each call, its function's name and params, for a run or test to read.
 */
public class ar {
    public static final List<Object[]> calls = new ArrayList<Object[]>();

    /** Calls the cloud function name with params. */
    public static void a(String name, Map<String, ?> params) {
        // Only recorded; no server is called.
        calls.add(new Object[]{name, params});
    }
}
