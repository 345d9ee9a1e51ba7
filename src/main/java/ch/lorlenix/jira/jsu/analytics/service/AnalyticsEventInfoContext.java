package ch.lorlenix.jira.jsu.analytics.service;

/**
 * Context section of an analytics event. The fields are boxed, so an unset value stays null and is
 * distinct from an ID of 0.
 */
public class AnalyticsEventInfoContext implements AnalyticsEventMap {
    // ID of a Jira user who triggered the event
    private Long userId;
    // Name of the workflow the event occurred in
    private String workflowName;
    // Transition in the context to the event
    private Integer transitionId;
    // Action in the context to the event
    private Integer actionId;
    // Id of Workflow-JSU Extension the event occurred in
    private String extensionId;
    // Id of a Jira Issue which was affected by the event
    private Long issueId;
    // Id of a Jira Project which was affected by the event
    private Long projectId;
    // Name of the migration tool used
    private String migrationToolName;

    public AnalyticsEventInfoContext() {
    }

    /**
     * The setters take primitives, so once a field is set it cannot be reset to null.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public void setTransitionId(int transitionId) {
        this.transitionId = transitionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public void setExtensionId(String extensionId) {
        this.extensionId = extensionId;
    }

    public void setIssueId(long issueId) {
        this.issueId = issueId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setMigrationToolName(String migrationToolName) {
        this.migrationToolName = migrationToolName;
    }

    @Override
    public String toString() {
        return "AnalyticsEventInfoContext{" +
                "userId='" + userId + '\'' +
                ", workflowName='" + workflowName + '\'' +
                ", transitionId='" + transitionId + '\'' +
                ", actionId='" + actionId + '\'' +
                ", extensionId='" + extensionId + '\'' +
                ", issueId='" + issueId + '\'' +
                ", projectId='" + projectId + '\'' +
                ", migrationToolName='" + migrationToolName + '\'' +
                '}';
    }
}
