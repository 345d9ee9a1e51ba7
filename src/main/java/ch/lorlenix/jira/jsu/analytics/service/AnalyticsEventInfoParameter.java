/*
 * Collects optional details about one analytics event: a clicked link, workflow extension types,
 * the migration it belongs to and a vendor check result. The setters only fill fields. Because the
 * class implements AnalyticsEventMap, AnalyticsEventMap.build later turns every non-null field
 * into a map entry keyed by its field name, so renaming a field changes the reported key.
 */
package ch.lorlenix.jira.jsu.analytics.service;

import ch.lorlenix.jira.jsu.integration.jcma.JsuCheckResult;

import com.atlassian.migration.app.gateway.MigrationDetailsV1;

import java.util.List;

public class AnalyticsEventInfoParameter implements AnalyticsEventMap {
  String clickedLink;
  String postFunctionType;
  String conditionType;
  String validatorType;
  String migrationId;
  String migrationName;
  String migrationJiraClientKey;
  String migrationCloudUrl;
  String vendorCheckId;
  String vendorCheckStatus;
  List<String> vendorCheckUnsupportedRules;
  List<String> vendorCheckNativelyIntegratedRules;
  List<String> vendorCheckInvalidConfigRules;

  public void setClickedLink(String clickedLink) {
    this.clickedLink = clickedLink;
  }

  public void setPostFunctionType(String postFunctionType) {
    this.postFunctionType = postFunctionType;
  }

  public void setConditionType(String conditionType) {
    this.conditionType = conditionType;
  }

  public void setValidatorType(String validatorType) {
    this.validatorType = validatorType;
  }

  public void setMigrationInfo(MigrationDetailsV1 migrationDetails) {
    this.migrationId = migrationDetails.getMigrationId();
    this.migrationName = migrationDetails.getName();
    this.migrationJiraClientKey = migrationDetails.getJiraClientKey();
    this.migrationCloudUrl = migrationDetails.getCloudUrl();
  }

  /**
   * Stores the check status as its enum constant name, and keeps the three rule lists as the same
   * list references the result returns.
   */
  public void setMigrationVendorCheck(JsuCheckResult checkResult) {
    this.vendorCheckId = checkResult.getCheckId();
    this.vendorCheckStatus = checkResult.getStatus().name();
    this.vendorCheckUnsupportedRules = checkResult.getUnsupportedRules();
    this.vendorCheckNativelyIntegratedRules = checkResult.getNativelyIntegratedRules();
    this.vendorCheckInvalidConfigRules = checkResult.getInvalidConfigRules();
  }

  /**
   * Prints only clickedLink, so the other fields never appear in this text.
   */
  @Override
  public String toString() {
    return "AnalyticsEventInfoParameter{" +
            "clickedLink='" + clickedLink + '\'' +
            '}';
  }
}
