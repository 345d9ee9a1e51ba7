/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 */
package com.botronsoft.cmj.spitools.dsl;

/** What kind of host object a workflow rule argument refers to. */
public enum ArgumentType {
    FIELD,
    STATUS,
    USER,
    GROUP,
    PROJECT_ROLE
}
