/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;

public class NotClause implements Clause {

    private final Clause subClause;

    public NotClause(Clause subClause) {
        this.subClause = subClause;
    }

    public Clause getSubClause() {
        return subClause;
    }

    @Override
    public List<Clause> getClauses() {
        return Collections.singletonList(subClause);
    }
}
