/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.option;

import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.ArrayList;
import java.util.List;

/** An option of a select field; a child option of a cascading select has a parent option. */
public class Option {

    private final Long optionId;
    private final Long sequence;
    private final String value;
    private final Option parentOption;
    private final FieldConfig relatedCustomField;
    private final List<Option> childOptions = new ArrayList<>();

    /** A child option joins the child options of its parent. */
    public Option(Long optionId, Long sequence, String value, Option parentOption, FieldConfig relatedCustomField) {
        this.optionId = optionId;
        this.sequence = sequence;
        this.value = value;
        this.parentOption = parentOption;
        this.relatedCustomField = relatedCustomField;
        if (parentOption != null) {
            parentOption.childOptions.add(this);
        }
    }

    public Long getOptionId() {
        return optionId;
    }

    public Long getSequence() {
        return sequence;
    }

    public String getValue() {
        return value;
    }

    public Option getParentOption() {
        return parentOption;
    }

    public List<Option> getChildOptions() {
        return childOptions;
    }

    /** The field configuration that the option belongs to. */
    public FieldConfig getRelatedCustomField() {
        return relatedCustomField;
    }
}
