/*
 * Turns configured text into values taken from a Jira issue and the acting user, for use in
 * workflow settings. A value that is exactly one of the fixed macros is replaced by the previous
 * user, the current user or the current time. Any other value holding a %%...%% key is passed to
 * the field-replacement path, which resolves each issue.<field> key through the JQL alias lookup
 * and getFieldValue. getFieldValue renders collections, dates, durations and the parent key as
 * strings, and renders absent values as the text "null".
 */
package ch.lorlenix.jira.jsu.util;

import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.jql.JqlFieldAlias;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MacroParser {
  private static final Logger log = LoggerFactory.getLogger(MacroParser.class);

  private final FieldTypeConverter fieldTypeConverter;
  private final JqlFieldAlias jqlFieldAlias;
  private final WorkflowUtils workflowUtils;

  /**
   * Date formats shared by every call; getFieldValue clones them before formatting, so concurrent
   * calls never share the mutable formatter state.
   */
  private final SimpleDateFormat sdf, sdtf;

  /**
   * Field ids that getFieldValue renders specially: ids in the first list get a date-only format,
   * and ids in the second list are shown as short durations.
   */
  private final List<String> dateFields, estimatedFields;

  /**
   * Captures at least two characters that start and end with non-whitespace between %% pairs; the
   * lookarounds keep the %% delimiters out of the match.
   */
  public static final String MACRO_REGEXP = "(?<=%%)([\\S].*?[\\S])(?=%%)";
  public static final String CURRENT_USER_MACRO = "%%CURRENT_USER%%";
  public static final String PREVIOUS_USER_MACRO = "%%PREVIOUS_USER%%";
  public static final String ADD_CURRENT_USER_MACRO = "%%ADD_CURRENT_USER%%";
  public static final String CURRENT_DATETIME_MACRO = "%%CURRENT_DATETIME%%";

  /**
   * Matches each character that has a meaning in a regex, so escapeSpecialRegexChars can prefix it
   * with a backslash.
   */
  private Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");

  @Autowired
  public MacroParser(
      FieldTypeConverter fieldTypeConverter,
      JqlFieldAlias jqlFieldAlias,
      WorkflowUtils workflowUtils) {
    this.fieldTypeConverter = fieldTypeConverter;
    this.jqlFieldAlias = jqlFieldAlias;
    this.workflowUtils = workflowUtils;

    this.sdf = new SimpleDateFormat("yyyy/MM/dd");
    this.sdtf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    this.dateFields = Arrays.asList("duedate");
    this.estimatedFields = Arrays.asList("timeestimate", "timespent", "timeoriginalestimate");
  }

  /**
   * Returns null when field is null or when no earlier value remains. Otherwise it joins the
   * usernames of the chosen entry with commas. For example, with history [[u3],[u1,u2]] and a
   * non-empty current value, the first entry is dropped and the result is "u1,u2".
   */
  public String getPreviousUserString(Issue issue, Field field) {
    if (field == null) {
      return null;
    }
    final List<List<ApplicationUser>> lastValues =
        workflowUtils.getPreviousUserValues(issue, field);
    final List<ApplicationUser> currentValue =
        fieldTypeConverter.convertValueToMultipleUsers(
            workflowUtils.getFieldValueFromIssue(issue, field));
    // if the field currently holds a value, skip the latest entry and use the one before it if it
    // exists
    if (currentValue != null && !currentValue.isEmpty() && !lastValues.isEmpty()) {
      lastValues.remove(0);
    }

    final Optional<List<ApplicationUser>> previousUsers = lastValues.stream().findFirst();

    return previousUsers
        .map(
            applicationUsers ->
                StringUtils.join(
                    applicationUsers.stream()
                        .map(ApplicationUser::getUsername)
                        .collect(Collectors.toList()),
                    ","))
        .orElse(null);
  }

  /**
   * Fixed macros are recognised only when they make up the whole configuredValue. The two user
   * macros dereference currentUser, so it must be non-null for them. A null configuredValue, or a
   * macro that resolves to null, yields null.
   */
  public String parseAndReplaceMacrosInString(
      Issue issue, ApplicationUser currentUser, Field field, String configuredValue, String token) {
    Object parsedValue = null;

    if (configuredValue != null) {
      switch (configuredValue) {
        case PREVIOUS_USER_MACRO:
          parsedValue = getPreviousUserString(issue, field);
          break;
        case CURRENT_USER_MACRO:
        case ADD_CURRENT_USER_MACRO:
          parsedValue = currentUser.getUsername();
          break;
        case CURRENT_DATETIME_MACRO:
          // Timestamp.toString gives the JDBC form yyyy-mm-dd hh:mm:ss.fffffffff.
          parsedValue = new Timestamp(System.currentTimeMillis()).toString();
          break;
        default:
          // This test always uses %% delimiters, whatever token is passed. Text without such a key
          // is returned unchanged.
          final Matcher matcher = Pattern.compile(MACRO_REGEXP).matcher(configuredValue);
          if (matcher.find()) {
            parsedValue = parseAndReplaceFieldsInString(issue, configuredValue, token);
          } else {
            parsedValue = configuredValue;
          }
          break;
      }
    }

    return parsedValue == null ? null : parsedValue.toString();
  }

  /**
   * @param issue Jira Issue
   * @param string String containing fields identifiers. ex: "%%Issue.field%%"
   * @param token string containing the beginning and end token identifying the variable between
   *     them
   * @return the passed String replacing the fields identifiers with their String serialization.
   */
  public String parseAndReplaceFieldsInString(Issue issue, final String string, String token)
      throws IllegalArgumentException {
    return parseAndReplaceFieldsInString(issue, string, token, token, null);
  }

  /**
   * @param issue Jira Issue
   * @param string String containing fields identifiers. ex: "%%Issue.field%%"
   * @param openToken string starting variable being replaced
   * @param closeToken string ending variable being replaced
   * @return the passed String replacing the fields identifiers with their String serialization.
   */
  public String parseAndReplaceFieldsInString(
      Issue issue, final String string, String openToken, String closeToken)
      throws IllegalArgumentException {
    return parseAndReplaceFieldsInString(issue, string, openToken, closeToken, null);
  }

  /**
   * @param issue Jira Issue
   * @param string String containing fields identifiers. ex: "%%Issue.field%%"
   * @param openToken string starting variable being replaced
   * @param closeToken string ending variable being replaced
   * @param valueWrapper string serialization that will wrap value returned
   * @return the passed String replacing the fields identifiers with their String serialization.
   */
  public String parseAndReplaceFieldsInString(
      Issue issue, final String string, String openToken, String closeToken, String valueWrapper)
      throws IllegalArgumentException {
    String stringBefore = string;
    String localString = string;
    // Tokens are escaped so that a delimiter such as "${" is matched literally, both in the
    // lookarounds and in the replaceAll pattern below.
    openToken = escapeSpecialRegexChars(openToken);
    closeToken = escapeSpecialRegexChars(closeToken);

    final Matcher matcher =
        Pattern.compile("(?<=" + openToken + ")([\\S].*?[\\S])(?=" + closeToken + ")")
            .matcher(localString);

    // The matcher walks the original string, while each replacement goes into localString. A key
    // that appears twice is replaced everywhere on its first match, and the later match then
    // replaces nothing.
    while (matcher.find()) {
      String parsedKey = matcher.group(1);

      // Split key name or throw error if the key wasn't formed correctly
      if (parsedKey != null && parsedKey.contains(".")) {
        // Only the two-part form issue.<field> is accepted. For example, "issue.summary" is
        // replaced, while "Issue.a.b" (three parts), "issue." (split drops the trailing empty
        // part) and "summary" (no dot) all throw.
        String[] keySplitted = parsedKey.split("\\.");
        if (keySplitted.length == 2 && keySplitted[0].equalsIgnoreCase("issue")) {
          // Retrieve value for key from Jira Issue
          String fieldId = jqlFieldAlias.getFieldId(keySplitted[1]);
          String fieldValue = getFieldValue(issue, fieldId, valueWrapper);
          localString =
              localString.replaceAll(
                  openToken + escapeSpecialRegexChars(parsedKey) + closeToken,
                  Matcher.quoteReplacement(fieldValue)); // Replace key/value in properties
        } else {
          throw new IllegalArgumentException("Macro syntax [" + parsedKey + "] is not correct.");
        }
      } else {
        throw new IllegalArgumentException("Macro syntax [" + parsedKey + "] is not correct.");
      }
    }

    if (log.isDebugEnabled()) {
      log.debug(
          "Macro from configuration \""
              + stringBefore
              + "\". After applying data from "
              + issue.getKey()
              + ": \""
              + localString
              + "\"");
    }

    return localString;
  }

  /**
   * Every null case returns the literal text "null" without wrapping, so the caller can tell
   * "null" apart from a wrapped value such as "'null'".
   */
  public String getFieldValue(Issue issue, String fieldId, String valueWrapper) {
    if (fieldId.equalsIgnoreCase("parent")) {
      Issue parent = issue.getParentObject();
      return parent == null ? "null" : wrapString(parent.getKey(), valueWrapper);
    }

    Field field = workflowUtils.getFieldFromKey(fieldId);
    Object value = workflowUtils.getFieldValueFromIssue(issue, field);

    // Non-null elements are converted, wrapped one by one and joined with commas; for example,
    // with the wrapper "'", the result is 'A','B'. A collection that is empty or holds only nulls
    // gives "null".
    if (value instanceof Collection) {
      StringBuilder strBuf = new StringBuilder();
      for (Object aValue : ((Collection<?>) value)) {
        if (aValue != null) {
          if (strBuf.length() > 0) strBuf.append(",");
          strBuf.append(wrapString(fieldTypeConverter.convertToString(aValue, field), valueWrapper));
        }
      }
      if (strBuf.length() == 0) {
        return "null";
      }
      return strBuf.toString();
    }
    if (value instanceof Date) {
      if (this.dateFields.contains(fieldId)) {
        return wrapString(((SimpleDateFormat) sdf.clone()).format(((Date) value)), valueWrapper);
      } else {
        return wrapString(((SimpleDateFormat) sdtf.clone()).format((Date) value), valueWrapper);
      }
    }

    if (value == null) return "null";
    final String fieldValue = this.fieldTypeConverter.convertToString(value, field);

    // These ids have their string value parsed with Long.valueOf, so a non-numeric value throws
    // NumberFormatException.
    if (this.estimatedFields.contains(fieldId)) {
      return wrapString(
          ComponentAccessor.getJiraDurationUtils()
              .getShortFormattedDuration(Long.valueOf(fieldValue)),
          valueWrapper);
    }

    return wrapString(fieldValue, valueWrapper);
  }

  /**
   * For example, "ABC-1" wrapped with "\"" becomes "\"ABC-1\""; with a null wrapper the value is
   * returned unchanged.
   */
  String wrapString(String val, String valueWrapper) {

    if (valueWrapper == null) return val;
    return valueWrapper + val + valueWrapper;
  }

  String escapeSpecialRegexChars(String str) {
    // "$0" in the replacement re-inserts each matched character after a backslash, so "a.b"
    // becomes "a\.b".
    return SPECIAL_REGEX_CHARS.matcher(str).replaceAll("\\\\$0");
  }
}
