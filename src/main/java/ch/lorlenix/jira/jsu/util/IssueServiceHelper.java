/*
 * Wraps issue creation and update through the issue service and fills issue input parameters from
 * field value maps. Creation and update each validate first, then run the operation, and turn a
 * failure in either step into an IssueServiceException carrying that step's error collection.
 * Value maps hold a field's main value under the null key and sub-values under other keys, which
 * become "fieldId:key" action parameters. Original and remaining estimates, and serialized
 * time-tracking builders, are mapped onto the dedicated estimate parameters instead.
 */
package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class IssueServiceHelper {

    public static MutableIssue createIssue(final IssueService issueService, final ApplicationUser user, final IssueInputParameters issueInputParameters)
            throws IssueServiceException {
        // Regular and sub-task creation differ only in the validation call, so each passes it as a
        // supplier to the shared flow below.
        return createIssue(issueService, user, () -> issueService.validateCreate(user, issueInputParameters));
    }

    public static MutableIssue createSubTaskIssue(final IssueService issueService, final ApplicationUser user, final long parentId,
            final IssueInputParameters issueInputParameters) throws IssueServiceException {
        return createIssue(issueService, user,
                () -> issueService.validateSubTaskCreate(user, parentId, issueInputParameters));

    }

    /**
     * Only a valid validation result goes on to create. Each failure throws with the error
     * collection of the step that failed, labelled "Validation failed!" or "Unable to create new
     * Issue!".
     */
    private static MutableIssue createIssue(final IssueService issueService, final ApplicationUser user,
            final Supplier<IssueService.CreateValidationResult> createValidationSupplier) throws IssueServiceException {
        final IssueService.CreateValidationResult createValidationResult = createValidationSupplier.get();
        if (createValidationResult.isValid()) {
            final IssueService.IssueResult issueResult = issueService.create(user, createValidationResult);
            if (issueResult.isValid()) {
                return issueResult.getIssue();
            }
            throw new IssueServiceException(issueResult.getErrorCollection(), "Unable to create new Issue!");
        }
        throw new IssueServiceException(createValidationResult.getErrorCollection(), "Validation failed!");
    }

    public static MutableIssue updateIssue(final IssueService issueService, final ApplicationUser user, final long issueId,
            final IssueInputParameters issueInputParameters) throws IssueServiceException {
        // The default keeps attachment changes.
        return updateIssue(issueService, user, issueId, issueInputParameters, false);
    }

    public static MutableIssue updateIssue(final IssueService issueService, final ApplicationUser user, final long issueId,
            final IssueInputParameters issueInputParameters, boolean ignoreAttachments) throws IssueServiceException {
        final IssueService.UpdateValidationResult updateValidationResult = issueService.validateUpdate(user, issueId,
                issueInputParameters);
        if (updateValidationResult.isValid()) {
            // optionally drop attachment modifications before the update
            if (ignoreAttachments) {
                // The attachment entry is dropped from the validated issue's modified fields,
                // which exist only after validation, and before update runs.
                updateValidationResult.getIssue().getModifiedFields().remove("attachment");
            }
            final IssueService.IssueResult issueResult = issueService.update(user, updateValidationResult);
            if (issueResult.isValid()) {
                return issueResult.getIssue();
            }
            throw new IssueServiceException(issueResult.getErrorCollection(), "Unable to update existing Issue [" + issueId + "]!");
        }
        throw new IssueServiceException(updateValidationResult.getErrorCollection(), "Validation failed!");
    }

    /**
     * Both estimate field ids go through the combined handler; every other field id, timetracking
     * included, is copied into the raw action parameters.
     */
    public static void addValuesMapToIssueInputParameters(final IssueInputParameters issueInputParameters, final String fieldId,
            final Map<String, String[]> valuesMap) {
        if ("timeoriginalestimate".equals(fieldId)) {
            addOriginalAndRemainingEstimateValuesMapToIssueInputParameters(issueInputParameters, fieldId, valuesMap);
        } else if ("timeestimate".equals(fieldId)) {
            addOriginalAndRemainingEstimateValuesMapToIssueInputParameters(issueInputParameters, fieldId, valuesMap);
        } else {
            addValuesMapToValuesMap(issueInputParameters.getActionParameters(), fieldId, valuesMap);
        }
    }

    /**
     * Returns without change if the null key holds no value or an empty array. The first value is
     * parsed as a long, so a non-number throws NumberFormatException, and is formatted as a short
     * duration. If the other estimate is not yet in the parameters, only this one is set; if it
     * is, both are set in one call, so whichever estimate is added second sets the pair.
     */
    private static void addOriginalAndRemainingEstimateValuesMapToIssueInputParameters(final IssueInputParameters issueInputParameters,
            final String fieldId, final Map<String, String[]> valuesMap) {

        String originalEstimateDurationString = null;
        String remainingEstimateDurationString = null;

        if (null == valuesMap.get(null) || !(valuesMap.get(null).length > 0)) {
            return;
        }

        // only one value from combined timetracking value ...
        if ("timeoriginalestimate".equals(fieldId)) {
            if (null == issueInputParameters.getRemainingEstimateAsDurationString()) {
                issueInputParameters.setOriginalEstimate(getShortFormattedDuration(valuesMap));
            } else {
                originalEstimateDurationString = getShortFormattedDuration(valuesMap);
                remainingEstimateDurationString = issueInputParameters.getRemainingEstimateAsDurationString();
            }
        } else if ("timeestimate".equals(fieldId)) {
            if (null == issueInputParameters.getOriginalEstimateAsDurationString()) {
                issueInputParameters.setRemainingEstimate(getShortFormattedDuration(valuesMap));
            } else {
                originalEstimateDurationString = issueInputParameters.getOriginalEstimateAsDurationString();
                remainingEstimateDurationString = getShortFormattedDuration(valuesMap);
            }
        }
        if (null != originalEstimateDurationString && null != remainingEstimateDurationString) {
            // remove target field so no conflict appears if this is the second call
            issueInputParameters.getActionParameters().remove("timetracking_targetsubfield");
            issueInputParameters.setOriginalAndRemainingEstimate(originalEstimateDurationString, remainingEstimateDurationString);
        }
    }

    /**
     * Reads only the first element of the null-key array.
     */
    private static String getShortFormattedDuration(final Map<String, String[]> valuesMap) {
        final long duration = Long.parseLong(valuesMap.get(null)[0]);
        return ComponentAccessor.getJiraDurationUtils().getShortFormattedDuration(duration);
    }

    /**
     * Copies each entry of valuesMap under createFieldIdKey(fieldId, key), overwriting any
     * parameter already stored under that name.
     */
    private static void addValuesMapToValuesMap(final Map<String, String[]> newIssueValuesMap, final String fieldId,
            final Map<String, String[]> valuesMap) {
        // in case of timetracking extract separate values from builder
        if ("timetracking".equals(fieldId) && null != valuesMap.get(null) && valuesMap.get(null).length > 0
                && valuesMap.get(null)[0].contains("$Builder$")) {
            // The first value counts as a serialized builder only if it contains $Builder$. Its
            // two estimates go to timetracking_originalestimate and
            // timetracking_remainingestimate, and the timetracking parameter itself is set to
            // null.
            String builderString = valuesMap.get(null)[0];
            extractTimetrackingValueAddtoValuesMap("timetracking_originalestimate", newIssueValuesMap, builderString,
                    "originalEstimateDV");
            extractTimetrackingValueAddtoValuesMap("timetracking_remainingestimate", newIssueValuesMap, builderString, "remainingEstimateDV");
            newIssueValuesMap.put("timetracking", null);
        } else {
            for (String key : valuesMap.keySet()) {
                newIssueValuesMap.put(createFieldIdKey(fieldId, key), valuesMap.get(key));
            }
        }
    }

    /**
     * Finds valueToken in the builder string and takes the text that starts one separator
     * character after it and runs up to the next comma or, if there is none, the next ]. For
     * example with originalEstimateDV, the text originalEstimateDV=2h, gives 2h. A value of <null>
     * adds nothing; any other value is stored under the null key through addValuesMapToValuesMap,
     * which gives a parameter named just fieldId.
     */
    private static void extractTimetrackingValueAddtoValuesMap(String fieldId, final Map<String, String[]> newIssueValuesMap, String builderString,
            String valueToken) {
        int start = builderString.indexOf(valueToken);
        if (start > -1) {
            int end = builderString.indexOf(",", start);
            if (end < 0) {
                end = builderString.indexOf("]", start);
            }
            final String value = builderString.substring(start + valueToken.length() + 1, end);

            if (!"<null>".equals(value)) {
                final Map<String, String[]> addaptedValuesMap = new HashMap<>(1);
                addaptedValuesMap.put(null, new String[] { value });
                addValuesMapToValuesMap(newIssueValuesMap, fieldId, addaptedValuesMap);
            }

        }
    }

    /**
     * Builds an action-parameter name: fieldId alone for a null key, otherwise fieldId:key, so
     * customfield_10000 with key 1 gives customfield_10000:1.
     */
    public static String createFieldIdKey(final String fieldId, final String key) {
        final StringBuilder sb = new StringBuilder();
        sb.append(fieldId);
        if (key != null) {
            sb.append(":").append(key);
        }
        return sb.toString();
    }

    /**
     * Copies the action-parameter keys present at call time into the provided-fields list, so keys
     * added afterwards are not in it.
     */
    public static void setIssueInputParametersProvidedFields(final IssueInputParameters issueInputParameters) {
        issueInputParameters.setProvidedFields(new ArrayList<>(issueInputParameters.getActionParameters().keySet()));
    }
}
