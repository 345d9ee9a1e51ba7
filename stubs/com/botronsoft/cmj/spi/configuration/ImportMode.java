/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 */
package com.botronsoft.cmj.spi.configuration;

public enum ImportMode {
    /** The imported configuration replaces what is there. */
    RESTORE,
    /** The imported configuration is added to what is there. */
    MERGE
}
