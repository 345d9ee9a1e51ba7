/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields.config;

/** The configuration of a custom field; its options belong to it. */
public class FieldConfig {
}
