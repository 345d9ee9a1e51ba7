/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A function call as a value, e.g. currentUser(). */
public class FunctionOperand implements Operand {

    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = Collections.unmodifiableList(new ArrayList<>(args));
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }
}
