/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {

    /** The clauses directly under this one; empty for a terminal clause. */
    List<Clause> getClauses();
}
