/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OptionsManager {

    private final Map<Long, Option> options = new LinkedHashMap<>();
    private long nextOptionId = 10000;

    /** Adds an option to the configuration; parentOptionId null makes it a root option. */
    public Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value) {
        Option parent = parentOptionId != null ? options.get(parentOptionId) : null;
        Option option = new Option(nextOptionId++, sequence, value, parent, fieldConfig);
        options.put(option.getOptionId(), option);
        return option;
    }

    /** The root options of the configuration, in sequence order. */
    public Options getOptions(FieldConfig fieldConfig) {
        List<Option> roots = new ArrayList<>();
        for (Option option : options.values()) {
            if (option.getParentOption() == null && option.getRelatedCustomField() == fieldConfig) {
                roots.add(option);
            }
        }
        roots.sort(Comparator.comparing(Option::getSequence, Comparator.nullsLast(Comparator.naturalOrder())));
        return new Options(roots);
    }

    public Option findByOptionId(Long optionId) {
        return options.get(optionId);
    }

    /** All options, of any configuration, with this value; the case is ignored. */
    public List<Option> findByOptionValue(String value) {
        List<Option> found = new ArrayList<>();
        for (Option option : options.values()) {
            if (option.getValue() != null && option.getValue().equalsIgnoreCase(value)) {
                found.add(option);
            }
        }
        return found;
    }
}
