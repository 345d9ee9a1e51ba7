/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;

public class TerminalClause implements Clause {

    private final Object operand;

    /** operand: the right-hand side, e.g. a SingleValueOperand. */
    public TerminalClause(Object operand) {
        this.operand = operand;
    }

    public Object getOperand() {
        return operand;
    }

    @Override
    public List<Clause> getClauses() {
        return Collections.emptyList();
    }
}
