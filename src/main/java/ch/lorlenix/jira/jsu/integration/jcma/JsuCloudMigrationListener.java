/*
 * Registers the app with the cloud migration tool and reports migration starts to analytics. The
 * framework finds this bean as a discoverable listener and reads from it the app keys and the data
 * scopes it asks for. It calls onStartAppMigration when a migration begins; that method logs and
 * posts a MIGRATION analytics event built from the migration details. A separate method holds a
 * table that maps server workflow rule class names to cloud rule keys.
 */
package ch.lorlenix.jira.jsu.integration.jcma;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.jira.JiraAppCloudMigrationListenerV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Exported as a service so the migration framework can pick it up among the discoverable
 * listeners.
 */
@Named
@ExportAsService
public class JsuCloudMigrationListener implements DiscoverableListener, JiraAppCloudMigrationListenerV1 {

    private static final Logger LOG = LoggerFactory.getLogger(JsuCloudMigrationListener.class);
    /**
     * Used as both the server and the cloud app key, so the server app and the cloud app are
     * paired under one key.
     */
    public static final String JSU_APP_KEY = "com.googlecode.jira-suite-utilities";
    private final AnalyticsService analyticsService;

    /**
     * The qualifier selects the bean named analyticsService.
     */
    @Inject
    public JsuCloudMigrationListener(@Qualifier("analyticsService") AnalyticsService analyticsService) {
        this.analyticsService = analyticsService;
    }

    /**
     * The event records the user action, the current user and time, the migration details as
     * parameters, and JCMA as the tool name.
     */
    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails) {
        LOG.info("Migration is triggered. Data has been migrated to cloud app");

        //analytics
        analyticsService.postEvent(AnalyticsEvent.MIGRATION, new AnalyticsEventInfo.Builder()
                .setUserAction("trigger migration")
                .setCurrentUserAndTimestamp()
                .setParameterMigration(migrationDetails)
                .setContextMigrationToolName("JCMA")
                .build());
    }

    /**
     * Builds a new map on each call through an anonymous HashMap subclass, so a caller that
     * changes the returned map does not affect later calls. Keys are fully qualified server rule
     * class names. Values are rule keys whose suffix names the kind: function, condition or
     * precondition-function. For example, the follow-up transition post function maps to
     * followuptransition-function.
     */
    public Map<String, String> getSupportedWorkflowRuleMappings() {
        return new HashMap<String, String>() {{
            put("com.googlecode.valbezo.workflow.function.CopyValueFromOtherFieldPostFunction", "copyValueFromOtherField-function");
            put("com.googlecode.valbezo.workflow.function.ClearFieldValuePostFunction", "clearFieldValue-function");
            put("ch.lorlenix.jira.jsu.workflow.function.copymoveattachments.CopyMoveAttachmentsPostFunction", "copymoveattachments-function");
            put("ch.lorlenix.jira.jsu.workflow.function.followuptransition.FollowUpTransitionFunction", "followuptransition-function");
            put("com.googlecode.valbezo.workflow.function.UpdateIssueCustomFieldPostFunction", "updateanyissuefield-function");
            put("ch.lorlenix.jira.jsu.workflow.function.createlinkedissue.CreateLinkedIssueFunction", "createlinkedissue-function");
            put("ch.lorlenix.jira.jsu.workflow.function.linkedtransition.LinkedTransitionFunction", "linkedtransition-function");

            // The only condition entry; the entries below it are all precondition functions.
            put("ch.lorlenix.jira.jsu.workflow.condition.userisinanyusers.UserIsInAnyUsersCondition", "userisinanyusers-condition");

            // The precondition keys mix hyphenated and camel-case forms, so each key has to be
            // copied exactly as written here.
            put("ch.lorlenix.jira.jsu.workflow.function.userisinanyusers.UserIsInAnyUsersPreconditionFunction", "user-in-any-users-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.userisinanygroups.UserIsInAnyGroupsPreconditionFunction", "userIsInAnyGroups-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.userisinanyroles.UserIsInAnyRolesPreconditionFunction", "userIsInAnyRoles-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.userisincustomfield.UserIsInCustomFieldPreconditionFunction", "userIsInCustomField-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.valuefield.ValueFieldPreconditionFunction", "valueField-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.datecompare.DateComparePreconditionFunction", "dateCompare-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.dateexpressioncompare.DateExpressionComparePreconditionFunction", "dateExpressionCompare-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.windowsdate.WindowsDatePreconditionFunction", "windowsDate-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.fieldsrequired.FieldsRequiredPreconditionFunction", "fieldsRequired-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.regexpfield.RegexpFieldPreconditionFunction", "regexpField-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.linkedstatus.LinkedStatusPreconditionFunction", "linkedStatus-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.jql.JqlPreconditionFunction", "jql-precondition-function");
            put("ch.lorlenix.jira.jsu.workflow.function.statuschange.StatusChangePreconditionFunction", "status-change-precondition-function");
        }};
    }

    /**
     * Returns the same key as getServerAppKey.
     */
    @Override
    public String getCloudAppKey() {
        return JSU_APP_KEY;
    }

    @Override
    public String getServerAppKey() {
        return JSU_APP_KEY;
    }

    /**
     * Returns a new mutable HashSet on each call, holding four scopes: other app data, other
     * product data, and the two migration tracing scopes.
     */
    @Override
    public Set<AccessScope> getDataAccessScopes() {
        return Stream.of(AccessScope.APP_DATA_OTHER, AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY, AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }

}
