/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.history;

import java.sql.Timestamp;

public class ChangeItemBean {

    private final String fieldType;
    private final String field;
    private final String from;
    private final String fromString;
    private final String to;
    private final String toString;
    private Timestamp created;

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to,
            String toString) {
        this.fieldType = fieldType;
        this.field = field;
        this.from = from;
        this.fromString = fromString;
        this.to = to;
        this.toString = toString;
    }

    /** A change made at the given time, as the host keeps it in an issue's change history. */
    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to,
            String toString, Timestamp created) {
        this(fieldType, field, from, fromString, to, toString);
        this.created = created;
    }

    /** When the change was made; null for a change not stored yet. */
    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public String getField() {
        return field;
    }

    public String getTo() {
        return to;
    }
}
