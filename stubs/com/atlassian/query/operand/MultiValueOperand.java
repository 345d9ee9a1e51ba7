/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of values, e.g. (Open, "In Progress"). */
public class MultiValueOperand implements Operand {

    private final List<Operand> values;

    public MultiValueOperand(List<Operand> values) {
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public List<Operand> getValues() {
        return values;
    }
}
