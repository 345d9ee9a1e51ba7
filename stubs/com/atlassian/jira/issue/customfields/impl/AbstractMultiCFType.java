/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.MultipleCustomFieldType;

import java.util.Collection;

/** A type whose value is a collection of single values. */
public abstract class AbstractMultiCFType<T> implements MultipleCustomFieldType<Collection<T>, T> {
}
