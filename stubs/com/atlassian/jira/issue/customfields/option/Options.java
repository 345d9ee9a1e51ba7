/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.option;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** The root options of a field configuration. */
public class Options implements Iterable<Option> {

    private final List<Option> rootOptions;

    public Options(List<Option> rootOptions) {
        this.rootOptions = new ArrayList<>(rootOptions);
    }

    @Override
    public Iterator<Option> iterator() {
        return rootOptions.iterator();
    }

    /** A root option (parentOptionId null) or a child of the given root option, by its value. */
    public Option getOptionForValue(String value, Long parentOptionId) {
        List<Option> candidates = rootOptions;
        if (parentOptionId != null) {
            candidates = null;
            for (Option option : rootOptions) {
                if (parentOptionId.equals(option.getOptionId())) {
                    candidates = option.getChildOptions();
                    break;
                }
            }
            if (candidates == null) {
                return null;
            }
        }
        for (Option option : candidates) {
            if (Objects.equals(value, option.getValue())) {
                return option;
            }
        }
        return null;
    }
}
