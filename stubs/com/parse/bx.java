package com.parse;

import java.util.UUID;

/**
 * Stand-in for the push backend's installation (outside code, shrunk name): this device's one
 * installation, whose id is made once.
 */
public class bx {
    /**
     * New id every process, never persisted.
     */
    private static final bx current = new bx(UUID.randomUUID().toString());

    private final String installationId;

    private bx(String installationId) {
        this.installationId = installationId;
    }

    /** The current installation. */
    public static bx c() {
        return current;
    }

    /** Its installation id. */
    public String d() {
        return installationId;
    }
}
