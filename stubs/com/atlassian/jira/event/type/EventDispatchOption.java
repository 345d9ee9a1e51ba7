/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.event.type;

public class EventDispatchOption {

    public static final EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption(false);

    private final boolean eventBeingSent;

    private EventDispatchOption(boolean eventBeingSent) {
        this.eventBeingSent = eventBeingSent;
    }

}
