/*
 * Holds the enum that Settings parses from a section's type.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {
    /** A section's "type" in the settings file. */
    public enum ModuleType {
        LIVE,
        ONDEMAND
    }

    private SettingsConstants() {
    }
}
