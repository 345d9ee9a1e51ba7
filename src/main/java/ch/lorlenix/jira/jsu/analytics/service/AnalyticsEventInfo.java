/*
 * Carries the data of one analytics event: admin page, user action, error category, workflow
 * component fields, a timestamp string and nested context and parameter objects. Callers fill it
 * through the nested Builder, whose constructor attaches fresh context and parameter objects that
 * the setContext and setParameter methods then fill. Some builder methods derive values
 * themselves: the logged-in user, the current time in ISO-8601 UTC, or context read from a
 * workflow check or execution, where lookups that fail are skipped.
 */
package ch.lorlenix.jira.jsu.analytics.service;

import ch.lorlenix.jira.jsu.integration.jcma.JsuCheckResult;
import ch.lorlenix.jira.jsu.workflow.WorkflowExecutionContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckMode;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.time.format.DateTimeFormatter;
import java.util.Date;

public class AnalyticsEventInfo implements AnalyticsEventMap {
    private String adminPage;
    private String userAction;
    private String errorCategory;
    private String workflowComponent;
    private String workflowComponentKey;
    private String workflowComponentName;
    /**
     * Both nested objects are non-null when built through the Builder unless replaced with null
     * via setContext or setParameters.
     */
    private AnalyticsEventInfoContext context;
    private AnalyticsEventInfoParameter parameters;
    /**
     * Kept as a formatted string; the Builder's setTimestamp overloads and the callers in
     * AnalyticsRestService all produce ISO_INSTANT text.
     */
    private String timestamp;

    /**
     * The only field marked ExcludedField; it is false unless the builder sets it, and it is read
     * through isIgnoreAnalyticsSetting.
     */
    @ExcludedField
    private boolean ignoreAnalyticsSetting = false;

    public AnalyticsEventInfo() {
    }

    public boolean isIgnoreAnalyticsSetting() {
        return ignoreAnalyticsSetting;
    }

    public String getWorkflowComponent() {
        return workflowComponent;
    }

    @Override
    public String toString() {
        return "AnalyticsEventInfo{" +
                "adminPage='" + adminPage + '\'' +
                ", userAction='" + userAction + '\'' +
                ", errorCategory='" + errorCategory + '\'' +
                ", workflowComponent='" + workflowComponent + '\'' +
                ", workflowComponentKey='" + workflowComponentKey + '\'' +
                ", workflowComponentName='" + workflowComponentName + '\'' +
                ", context=" + context +
                ", parameters=" + parameters +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }

    /**
     * Its fields are public and every setter returns the builder, so calls can be chained in any
     * order before build.
     */
    public static class Builder {
        public AnalyticsEventInfo eventInfo;
        public AnalyticsEventInfoContext eventInfoContext;
        public AnalyticsEventInfoParameter eventInfoParameter;

        /**
         * The new context and parameter objects are stored both here and on the event, so builder
         * setters can write to them directly.
         */
        public Builder() {
            eventInfo = new AnalyticsEventInfo();
            eventInfoContext = new AnalyticsEventInfoContext();
            eventInfoParameter = new AnalyticsEventInfoParameter();

            // The setContextX methods write to eventInfoContext, the object attached here;
            // setContext swaps in another object, which the setContextForCheck and
            // setContextForFunction methods then fill instead.
            eventInfo.context = eventInfoContext;
            eventInfo.parameters = eventInfoParameter;
        }

        /**
         * Sets the time first and then the user; the two do not depend on each other.
         */
        public Builder setCurrentUserAndTimestamp() {
            return this.setCurrentTimestamp().setCurrentUser();
        }

        public Builder setCurrentUser() {
            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            // With no logged-in user the user id is left unset rather than failing.
            if (currentUser != null) {
                this.eventInfo.context.setUserId(currentUser.getId());
            }

            return this;
        }

        public Builder setCurrentTimestamp() {
            // Current time in UTC, for example 2000-01-01T00:00:00Z form with optional fractional
            // seconds.
            this.eventInfo.timestamp = DateTimeFormatter.ISO_INSTANT.format((new Date()).toInstant());
            return this;
        }

        public Builder setAdminPage(String adminPage) {
            this.eventInfo.adminPage = adminPage;
            return this;
        }

        public Builder setUserAction(String userAction) {
            this.eventInfo.userAction = userAction;
            return this;
        }

        public Builder setErrorCategory(String errorCategory) {
            this.eventInfo.errorCategory = errorCategory;
            return this;
        }

        public Builder setWorkflowComponent(String component) {
            this.eventInfo.workflowComponent =component;
            return this;
        }

        public Builder setWorkflowComponentKey(String componentKey) {
            this.eventInfo.workflowComponentKey = componentKey;
            return this;
        }

        public Builder setWorkflowComponentName(String componentName) {
            this.eventInfo.workflowComponentName = componentName;
            return this;
        }

        public Builder setContext(AnalyticsEventInfoContext context) {
            this.eventInfo.context = context;
            return this;
        }

        /**
         * Reads the extension id from the "uuid" argument, the issue for the given check mode and
         * the workflow data from transient variables.
         */
        public Builder setContextForCheck(CheckMode checkMode, CheckContext context) {
            try {
                this.eventInfo.context.setExtensionId(context.getArgValue("uuid"));
                this.eventInfo.context.setIssueId(context.getIssue(checkMode).getId());
                // actionId and transitionId both take the transient "actionId"; a null value
                // throws on unboxing to int.
                this.eventInfo.context.setActionId((Integer) context.getTransientVarValue("actionId"));
                this.eventInfo.context.setTransitionId((Integer) context.getTransientVarValue("actionId"));
                // Steps run in order, so an exception here, such as a non-WorkflowEntry "entry",
                // leaves the project id unset while earlier values stay.
                this.eventInfo.context.setWorkflowName(((WorkflowEntry) context.getTransientVarValue("entry")).getWorkflowName());
                this.eventInfo.context.setProjectId(context.getIssue(checkMode).getProjectId());
            } catch (Exception e) {
                // context data is optional; values that cannot be resolved stay empty
            }
            return this;
        }

        /**
         * Stores a primitive id, so the context userId becomes non-null even when 0 is passed.
         */
        public Builder setContextUserId(long userId) {
            this.eventInfoContext.setUserId(userId);
            return this;
        }

        public Builder setContextUserId(ApplicationUser user) {
            if (user != null) {
                this.eventInfoContext.setUserId(user.getId());
            }
            return this;
        }

        public Builder setContextWorkflowName(String workflowName) {
            this.eventInfoContext.setWorkflowName(workflowName);
            return this;
        }

        public Builder setContextTransitionId(int transitionId) {
            this.eventInfoContext.setTransitionId(transitionId);
            return this;
        }

        public Builder setContextActionId(int actionId) {
            this.eventInfoContext.setActionId(actionId);
            return this;
        }

        public Builder setContextExtensionId(String extensionId) {
            this.eventInfoContext.setExtensionId(extensionId);
            return this;
        }

        public Builder setContextIssueId(long issueId) {
            this.eventInfoContext.setIssueId(issueId);
            return this;
        }

        public Builder setContextProjectId(long projectId) {
            this.eventInfoContext.setProjectId(projectId);
            return this;
        }

        /**
         * Replaces the parameter object attached in the constructor; the setParameterX methods
         * keep writing to eventInfoParameter, not to params.
         */
        public Builder setParameters(AnalyticsEventInfoParameter params) {
            this.eventInfo.parameters = params;
            return this;
        }

        public Builder setParameterClickedLink(String link) {
            this.eventInfoParameter.setClickedLink(link);
            return this;
        }

        public Builder setParameterMigration(MigrationDetailsV1 migrationDetailsV1) {
            this.eventInfoParameter.setMigrationInfo(migrationDetailsV1);
            return this;
        }

        public Builder setParameterMigrationVendorCheck(JsuCheckResult jsuCheckResult) {
            this.eventInfoParameter.setMigrationVendorCheck(jsuCheckResult);
            return this;
        }

        public Builder setContextMigrationToolName(String migrationToolName) {
            this.eventInfoContext.setMigrationToolName(migrationToolName);
            return this;
        }

        /**
         * For example type "Validator" with name "Date Window (JSU)" sets only validatorType; an
         * unmatched type changes nothing.
         */
        public Builder setParameterWorkflowPluginInfo(AnalyticsPluginInfo pluginInfo) {
            // Matches against the AnalyticsConstants type strings, so a type must equal one of
            // them exactly, including case.
            switch (pluginInfo.getPluginType()) {
                case AnalyticsConstants.PLUGIN_TYPE_POST_FUNCTION:
                    this.eventInfoParameter.setPostFunctionType(pluginInfo.getPluginName());
                    break;
                case AnalyticsConstants.PLUGIN_TYPE_CONDITION:
                    this.eventInfoParameter.setConditionType(pluginInfo.getPluginName());
                    break;
                case AnalyticsConstants.PLUGIN_TYPE_VALIDATOR:
                    this.eventInfoParameter.setValidatorType(pluginInfo.getPluginName());
                    break;
            }

            return this;
        }

        public Builder setTimestamp(String timestamp) {
            this.eventInfo.timestamp = timestamp;
            return this;
        }

        public Builder setTimestamp(Date date) {
            this.eventInfo.timestamp = DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
            return this;
        }

        /**
         * Milliseconds since the epoch go through the Date overload, so 0 yields
         * 1970-01-01T00:00:00Z rather than the current time.
         */
        public Builder setTimestamp(long timestamp) {
            return this.setTimestamp(new Date(timestamp));
        }

        /**
         * Sets the only excluded flag.
         */
        public Builder setIgnoreAnalyticsSetting(boolean ignoreAnalyticsSetting) {
            this.eventInfo.ignoreAnalyticsSetting = ignoreAnalyticsSetting;
            return this;
        }

        /**
         * Returns the same instance the builder keeps, so later builder calls still change an
         * event that was already built.
         */
        public AnalyticsEventInfo build() {
            return this.eventInfo;
        }

        /**
         * Same steps as setContextForCheck, but takes the issue from getCurrentIssue; failures are
         * skipped in the same way.
         */
        public Builder setContextForFunction(WorkflowExecutionContext context) {
            try {
                this.eventInfo.context.setExtensionId(context.getArgValue("uuid"));
                this.eventInfo.context.setIssueId(context.getCurrentIssue().getId());
                this.eventInfo.context.setActionId((Integer) context.getTransientVarValue("actionId"));
                this.eventInfo.context.setTransitionId((Integer) context.getTransientVarValue("actionId"));
                this.eventInfo.context.setWorkflowName(((WorkflowEntry) context.getTransientVarValue("entry")).getWorkflowName());
                this.eventInfo.context.setProjectId(context.getCurrentIssue().getProjectId());
            } catch (Exception e) {
                // context data is optional; values that cannot be resolved stay empty
            }
            return this;
        }
    }
}
