/*
 * Reads one field from each issue in a collection through WorkflowUtils. Each value is either
 * converted to a String with FieldTypeConverter or returned unchanged, depending on the requested
 * type. The result keeps the input's iteration order, with one entry per issue, including nulls.
 */
package ch.lorlenix.jira.jsu.service.impl;

import ch.lorlenix.jira.jsu.service.IssueUtil;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*!==========================================================================
 * Implementation of the IssueUtil service
 * 
 * @see ch.lorlenix.jira.jsu.service.IssueUtil
===========================================================================*/

@Component
public class IssueUtilImpl implements IssueUtil {
    private static final Logger LOG = Logger.getLogger(IssueUtilImpl.class);

    private final FieldTypeConverter fieldTypeConverter;

    private final WorkflowUtils workflowUtils;

    @Autowired
    public IssueUtilImpl(FieldTypeConverter fieldTypeConverter,
                         WorkflowUtils workflowUtils) {
        this.fieldTypeConverter = fieldTypeConverter;
        this.workflowUtils = workflowUtils;
    }


    @Override
    public <T> Collection<T> getValues(Collection<Issue> linkedIssues,
                                       Field field,
                                       Class<T> requiredReturnType) {
        // Sized to the input, since exactly one value is added per issue.
        Collection<T> values = new ArrayList<T>(linkedIssues.size());
        for (Issue issue : linkedIssues) {
            Object o = workflowUtils.getFieldValueFromIssue(issue, field);
            T value;
            // Only String triggers conversion. For any other requested type, the raw field value
            // is added through an unchecked cast.
            if (String.class == requiredReturnType) {
                value = (T) fieldTypeConverter.convertToString(o,
                                                               field);
            } else {
                assert (requiredReturnType == null);
                value = (T) o;
            }
            values.add(value);
            // The guard avoids building the message string when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Value on linked issue "
                                  + issue.getKey()
                                  + ": "
                                  + value);
            }
        }
        return values;
    }
}
