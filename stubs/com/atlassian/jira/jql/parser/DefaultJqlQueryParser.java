/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

public class DefaultJqlQueryParser implements JqlQueryParser {

    @Override
    public Query parseQuery(String jqlQuery) throws JqlParseException {
        throw new UnsupportedOperationException("parsing JQL is not there yet in the stand-in host");
    }
}
