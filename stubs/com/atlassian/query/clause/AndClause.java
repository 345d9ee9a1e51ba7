/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndClause implements Clause {

    private final List<Clause> clauses;

    public AndClause(List<Clause> clauses) {
        this.clauses = Collections.unmodifiableList(new ArrayList<>(clauses));
    }

    @Override
    public List<Clause> getClauses() {
        return clauses;
    }
}
