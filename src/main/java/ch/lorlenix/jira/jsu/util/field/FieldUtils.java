package ch.lorlenix.jira.jsu.util.field;

import ch.lorlenix.jira.jsu.util.IssueUtils;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FieldUtils {

    private static final Logger log = Logger.getLogger(FieldUtils.class);

    /**
     * Resolved once when the class is loaded and shared by all instances.
     */
    private static final FieldManager fieldManager = ComponentAccessor.getFieldManager();
    private static final CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();

    private Issue issue;
    /**
     * Collects the change items written for system fields. It is renewed by every
     * writeChangeHistory call on this instance.
     */
    private IssueChangeHolder issueChangeHolder;

    public FieldUtils(Issue issue) {
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }

    /**
     * An issue without a generic value has not been stored yet.
     */
    private static boolean isBrandNew(Issue issue) {
        return issue.getGenericValue() == null;
    }

    /**
     * Lookup order: a system field matching by id or name is returned without a configuration
     * check. A custom field is returned only if it has a configuration for this issue. Otherwise
     * the first custom field with that name and a configuration wins. Null if none match.
     */
    public Field getFieldRelevantForIssue(String fieldIdOrName) {
        // First get the field for this field id/name
        final Field field = fieldManager.getField(fieldIdOrName);

        // If not a custom field then return the actual field
        if (field != null && !fieldManager.isCustomField(field)) {
            return field;
        }
        // If a custom field has an entry then return it
        else if (field != null && ((CustomField) field).getRelevantConfig(issue) != null) {
            return field;
        }
        // At this point we either have a null field or
        // a custom field with no configuration for this issue
        else {
            // for the given field name get a list of custom fields with that name
            for (CustomField customField : customFieldManager.getCustomFieldObjectsByName(fieldIdOrName)) {
                // get the details of the first configured custom field
                // assumption is only one instance of a custom field can be configured for a specific issue type
                FieldConfig fieldConfig = customField.getRelevantConfig(issue);
                if (fieldConfig != null) {
                    return customField;
                }
            }
            // No configuration for the passed in field id/name and the issue's type.
            logNullField(fieldIdOrName, field);
            return null;
        }
    }

    private void logNullField(String fieldIdOrName, Field field) {
        StringBuilder sb = new StringBuilder();
        sb.append("Field with id or name [")
                .append(fieldIdOrName)
                .append("] not found");
        log.warn(sb.toString());
        // The second warning is added only when the id resolved to a custom field that lacks a
        // configuration for this issue's type.
        if (field != null && fieldManager.isCustomField(field) && ((CustomField) field).getRelevantConfig(issue) == null) {
            sb.setLength(0);
            sb.append("Issue Type [")
                    .append(issue.getIssueType().getName())
                    .append("] is not configured for field [")
                    .append(field.getName())
                    .append("]");
            log.warn(sb.toString());
        }
    }

    public Object getDefaultValue(final String fieldIdOrName) {
        Field field = getFieldRelevantForIssue(fieldIdOrName);

        return getDefaultValue(field);
    }

    /**
     * A null field also yields null, since instanceof is false for null.
     */
    public Object getDefaultValue(final Field field) {
            if (field instanceof OrderableField) {
                return ((OrderableField) field).getDefaultValue(this.issue);
            } else {
                // this field is not orderable and we have currently no support for field values
                return null;
            }
    }

    /**
     * For some fields (description, comment etc), the change items are not created by when issue.setDescription 
     * are called. Therefore we need to generate the changeitems manually before overwriting the modifiedFields object
     * @param user the current user
     */
    private IssueChangeHolder getIssueChangeHolderIncludingSystemFields(IssueService issueService, ApplicationUser user)
    {
        addChangeItemsForSystemFields(issueService, user);
        return issueChangeHolder;
    }

    private void addChangeItemsForSystemFields(IssueService issueService, ApplicationUser user)
    {
        // There's no point in doing this if the issue has just been created...
        if(!isBrandNew(issue))
        {
            final FieldLayout fieldLayout = ComponentAccessor.getFieldLayoutManager().getFieldLayout(issue);
            final MutableIssue mutableIssue = IssueUtils.makeIssueMutable(issueService, issue, user);

            StringBuilder modifiedText = new StringBuilder();
            Map<String,ModifiedValue> modifiedFields = mutableIssue.getModifiedFields();

            for (Map.Entry<String, ModifiedValue> entry : modifiedFields.entrySet()) {
                String fieldId = entry.getKey();

                // Skip custom fields.. only system fields...
                if (!fieldManager.isCustomFieldId(fieldId))
                {
                    if (fieldManager.isOrderableField(fieldId))
                    {

                        final OrderableField field = fieldManager.getOrderableField(fieldId);
                        final FieldLayoutItem fieldLayoutItem = fieldLayout.getFieldLayoutItem(field);

                        final ModifiedValue modifiedValue = entry.getValue();
                        // updateValue records its change items in this.issueChangeHolder, which
                        // writeChangeHistory reads later.
                        field.updateValue(fieldLayoutItem, issue, modifiedValue, this.issueChangeHolder);

                        if ("description".equals(fieldId) || "environment".equals(fieldId))
                        {
                            modifiedText.append(modifiedValue != null ? modifiedValue.getNewValue() : "").append(" ");
                        }
                    }
                }


            }

            // Runs after the loop, because clearing the modified-field map while iterating its
            // entry set would break the iteration.
            mutableIssue.resetModifiedFields();
        }
    }

    /**
     * Helper method to trigger an issue update.
     * This method is also responsible to write out the change history using the given change items.
     *
     * @param updatedBy           the user who was responsible for the update
     * @param changeItems         the change items this update should generate in the change history
     */
    public void writeChangeHistory(IssueService issueService, ApplicationUser updatedBy, final Collection<ChangeItemBean> changeItems) {
        writeChangeHistory(issueService, updatedBy, changeItems, null);
    }

    /**
     * Helper method to trigger an issue update.
     * This method is also responsible to write out the change history using the given change items.
     *
     * @param updatedBy           the user who was responsible for the update
     * @param changeItems         the change items this update should generate in the change history
     */
    public void writeChangeHistory(IssueService issueService, ApplicationUser updatedBy, final Collection<ChangeItemBean> changeItems, Comment comment) {
        // The same issue object is passed as both arguments. The history comes from the change
        // items set below.
        final IssueUpdateBean issueUpdateBean = new IssueUpdateBean(issue, issue, EventType.ISSUE_UPDATED_ID, updatedBy, true, false);
        this.issueChangeHolder = new DefaultIssueChangeHolder();
        // System-field change items are collected first and the caller's items are appended after
        // them.
        List<ChangeItemBean> myChangeItems = getIssueChangeHolderIncludingSystemFields(issueService, updatedBy).getChangeItems();
        myChangeItems.addAll(changeItems);
        // An explicit comment takes precedence over the one held by the change holder.
        if(comment!=null)
        {
            issueUpdateBean.setComment(comment);
        }
        else
        {
            issueUpdateBean.setComment(issueChangeHolder.getComment());
        }
        issueUpdateBean.setChangeItems(myChangeItems);
        issueUpdateBean.setDispatchEvent(true);
        // Marks the update's event as coming from an action.
        issueUpdateBean.setParams(Collections.singletonMap("eventsource", "action"));

        final IssueUpdater issueUpdater = ComponentAccessor.getComponentOfType( IssueUpdater.class );

        issueUpdater.doUpdate(issueUpdateBean, false);
    }
}
