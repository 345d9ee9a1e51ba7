/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public class Query {

    private final Clause whereClause;

    public Query(Clause whereClause) {
        this.whereClause = whereClause;
    }

    /** Null when the query has no condition (it then finds every issue). */
    public Clause getWhereClause() {
        return whereClause;
    }
}
