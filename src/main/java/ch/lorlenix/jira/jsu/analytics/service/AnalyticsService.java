/*
 * Contract for posting analytics events, plus a helper that reduces a user-entered value to its
 * lowercase hex SHA-1 digest.
 */
package ch.lorlenix.jira.jsu.analytics.service;

import org.apache.commons.codec.digest.DigestUtils;

public interface AnalyticsService {

  void postEvent(AnalyticsEvent event, AnalyticsEventInfo eventInfo);

  static String hashUserSubmittedValue(String userSubmittedValueToHash) {
    return DigestUtils.sha1Hex(userSubmittedValueToHash);
  }
}
