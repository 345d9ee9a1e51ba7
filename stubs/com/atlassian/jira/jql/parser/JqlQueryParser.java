/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

/** Reads JQL text into a query. */
public interface JqlQueryParser {

    Query parseQuery(String jqlQuery) throws JqlParseException;
}
