/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.List;

/** One condition: field, operator and value, e.g. status = Open. */
public class TerminalClause implements Clause {

    private final String name;
    private final Operator operator;
    private final Operand operand;

    /** name: the field as written in the query; operand: the right-hand side, e.g. a SingleValueOperand. */
    public TerminalClause(String name, Operator operator, Operand operand) {
        this.name = name;
        this.operator = operator;
        this.operand = operand;
    }

    public String getName() {
        return name;
    }

    public Operator getOperator() {
        return operator;
    }

    public Operand getOperand() {
        return operand;
    }

    @Override
    public List<Clause> getClauses() {
        return Collections.emptyList();
    }
}
