/*
 * Decides whether a feature is on for an issue from a configuration argument that names an
 * enabling custom field. A missing or empty argument, or an id that resolves to no custom field,
 * counts as enabled, and the value NEVER counts as disabled.
 */
package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FeatureEnabledHelper {

    public static boolean isFeatureEnabled(CustomFieldManager customFieldManager, Issue originIssue, Map<String, String> args, String fieldKey) {
        String enablingCustomFieldId = args.get(fieldKey);
        if (StringUtils.isNotEmpty(enablingCustomFieldId)) {
            if ("NEVER".equals(enablingCustomFieldId)) {
                return false;
            }
            // return false only if customField was found but was not set (null);
            CustomField enablingCustomField = customFieldManager.getCustomFieldObject(enablingCustomFieldId);
            if (null != enablingCustomField) {
                return (null != originIssue.getCustomFieldValue(enablingCustomField));
            }
        }
        return true;
    }
}
