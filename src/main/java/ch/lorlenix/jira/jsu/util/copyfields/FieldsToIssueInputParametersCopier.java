package ch.lorlenix.jira.jsu.util.copyfields;

import ch.lorlenix.jira.jsu.util.IssueServiceHelper;
import ch.lorlenix.jira.jsu.util.field.FieldHelper;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterService;
import ch.lorlenix.jira.jsu.util.field.converter.FieldContext;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.util.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This helper class can be used to copy field values from one JIRA issue to another one. The destination issue is
 * represented either by a MutableIssue or by an IssueInputParameters object, which is used to construct an issue via
 * IssueService.
 */
@Scanned
public class FieldsToIssueInputParametersCopier
{
    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FieldsToIssueInputParametersCopier.class);

    /**
     * The FieldHelper instance.
     */
    private final FieldHelper fieldHelper;

    /**
     * The FieldManager instance.
     */
    @ComponentImport
    private final FieldManager fieldManager;

    /**
     * The CommentManager instance.
     */
    @ComponentImport
    private final CommentManager commentManager;

    /**
     * The ConverterService instance.
     */
    private final ConverterService converterService;

    /**
     * The constructor.
     *
     * @param fieldManager the fieldManager
     * @param commentManager the commentManager
     * @param fieldHelper the fieldHelper
     * @param converterService the converterService
     */
    public FieldsToIssueInputParametersCopier(
            final FieldManager fieldManager,
            final CommentManager commentManager,
            final FieldHelper fieldHelper,
            final ConverterService converterService)
    {
        this.fieldManager = fieldManager;
        this.commentManager = commentManager;
        this.fieldHelper = fieldHelper;
        this.converterService = converterService;
    }

    /**
     * <p>Copies field values from the specified source issue to the specified destination issue.</p>
     *
     * @param sourceIssue the source issue
     * @param destIssueInputParameters the IssueInputParameters from the destination issue
     * @param copyFields the copyFields definition
     * @param transientVars the transientVars
     */
    public void copyFields(
            final Issue sourceIssue,
            final IssueInputParameters destIssueInputParameters,
            final List<CopyFieldConfig> copyFields,
            final Map<String, Object> transientVars)
    {
        // An empty args map is passed, so this overload behaves as a transition without screen
        // arguments.
        copyFields(sourceIssue, destIssueInputParameters, copyFields, transientVars, Collections.emptyMap());
    }

    /**
     * <p>Copies field values from the specified source issue to the specified destination issue.</p>
     *
     * @param sourceIssue the source issue
     * @param destIssueInputParameters the IssueInputParameters from the destination issue
     * @param copyFields the copyFields definition
     * @param transientVars the transientVars
     * @param args the args from this transition's screen
     */
    public void copyFields(
            final Issue sourceIssue,
            final IssueInputParameters destIssueInputParameters,
            final List<CopyFieldConfig> copyFields,
            final Map<String, Object> transientVars,
            final Map<String, String> args)
    {
        // Configs are applied in list order, and an empty list changes nothing.
        for (final CopyFieldConfig copyFieldConfig : copyFields)
        {
            copyField(sourceIssue, destIssueInputParameters, copyFieldConfig, transientVars, args);
        }
    }

    /**
     * <p>Copies a field value from the specified source issue to the specified destination issue.</p>
     *
     * @param sourceIssue the source issue
     * @param destIssueInputParameters the IssueInputParameters from the destination issue
     * @param copyFieldConfig the single copy configuration
     * @param transientVars the transientVars
     * @param args the args from this transition's screen
     */
    private void copyField(
            final Issue sourceIssue,
            final IssueInputParameters destIssueInputParameters,
            final CopyFieldConfig copyFieldConfig,
            final Map<String, Object> transientVars,
            final Map<String, String> args)
    {
        // The destination project and issue type ids go into the context so that conversion works
        // against the destination field's configuration, not the source issue's.
        final FieldContext fieldContext = new FieldContext(
                fieldManager,
                copyFieldConfig.getSourceFieldId(),
                copyFieldConfig.getDestFieldId(),
                sourceIssue,
                destIssueInputParameters.getProjectId(),
                destIssueInputParameters.getIssueTypeId(),
                copyFieldConfig.isCreateTargetValue());

        if (Log.isInfoEnabled())
        {
            Log.info("copy field '" + fieldContext.getSourceFieldId() + "' to field '" + fieldContext.getDestFieldId() + "'.");
        }

        // any failure is logged and the field is skipped
        try
        {
            // get valuesMap of the source
            final Map<String,String[]> sourceValuesMap = getSourceValuesMap(fieldContext, sourceIssue, transientVars, args);

            // get the destination values map
            final Map<String, String[]> newDestValuesMap = getNewDestValuesMap(
                    fieldContext, copyFieldConfig.getMode(), copyFieldConfig.getSeparator(),
                    sourceIssue, destIssueInputParameters, sourceValuesMap);

            // add field values to issue input params
            IssueServiceHelper.addValuesMapToIssueInputParameters(
                    destIssueInputParameters, copyFieldConfig.getDestFieldId(), newDestValuesMap);
        }
        catch (Exception e)
        {
            // Every failure, whether a conversion failure or anything else, is logged only at
            // debug level. The field keeps its previous input value, and the remaining configs are
            // still processed.
            if (e instanceof ConverterException)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Cannot copy " + copyFieldConfig.getSourceFieldId() + " to "
                            + copyFieldConfig.getDestFieldId() + ". Cannot convert source value to destination field: "
                            + e.getMessage() + ". Skipping this field.", e);
                }
            }
            else
            {
                LOG.debug("Cannot copy " + copyFieldConfig.getSourceFieldId()
                        + " to " + copyFieldConfig.getDestFieldId() + ". Reason is : "
                        + e.getMessage(), e);
            }
        }


    }

    /**
     * Copies field values from the specified source issue to the specified destination issue.
     *
     * @param issue the issue
     * @param copyFields the copyFields definition
     * @param transientVars the transientVars
     */
    public void copyFields(
            final MutableIssue issue,
            final List<CopyFieldConfig> copyFields,
            final Map<String, Object> transientVars)
    {
        // Source and destination are the same issue, so in the non-OVERWRITE modes the field being
        // written is first read from that same issue.
        copyFields(issue, issue, copyFields, transientVars);
    }

    /**
     * Copies field values from the specified source issue to the specified destination issue.
     *
     * @param sourceIssue the source issue
     * @param destIssue the destination issue
     * @param copyFields the copyFields definition
     * @param transientVars the transientVars
     */
    public void copyFields(
            final Issue sourceIssue,
            final MutableIssue destIssue,
            final List<CopyFieldConfig> copyFields,
            final Map<String, Object> transientVars)
    {
        // An empty args map is passed, so this overload behaves as a transition without screen
        // arguments.
        copyFields(sourceIssue, destIssue, copyFields, transientVars, Collections.emptyMap());
    }

    /**
     * <p>Copies field values from the specified source issue to the specified destination issue.</p>
     *
     * @param sourceIssue the source issue
     * @param destIssue the destination issue
     * @param copyFields the copyFields definition
     * @param transientVars the transientVars
     * @param args the args from this transition's screen
     */
    public void copyFields(
            final Issue sourceIssue,
            final MutableIssue destIssue,
            final List<CopyFieldConfig> copyFields,
            final Map<String, Object> transientVars,
            final Map<String, String> args)
    {
        for (final CopyFieldConfig copyFieldConfig : copyFields)
        {
            // Unlike the IssueInputParameters variant, this path has no catch, so any exception
            // from converting or setting a field stops the remaining copies and reaches the
            // caller.
            copyField(sourceIssue, destIssue, copyFieldConfig, transientVars, args);
        }
    }

    /**
     * <p>Copies a field value from the specified source issue to the specified destination issue.</p>
     *
     * @param sourceIssue the source issue
     * @param destIssue the destination issue
     * @param copyFieldConfig the field reference
     * @param transientVars the transientVars
     * @param args the args from this transition's screen
     */
    private void copyField(
            final Issue sourceIssue,
            final MutableIssue destIssue,
            final CopyFieldConfig copyFieldConfig,
            final Map<String, Object> transientVars,
            final Map<String, String> args)
    {
        // These checks run only when assertions are enabled. The project and issue type ids are
        // needed below to build the field context.
        assert destIssue.getProjectObject() != null;
        assert destIssue.getIssueType() != null;

        final FieldContext fieldContext = new FieldContext(fieldManager,
                copyFieldConfig.getSourceFieldId(),
                copyFieldConfig.getDestFieldId(),
                sourceIssue, destIssue.getProjectId(),
                destIssue.getIssueTypeId(),
                copyFieldConfig.isCreateTargetValue());

        if (Log.isInfoEnabled())
        {
            Log.info("copy field '" + fieldContext.getSourceFieldId() + "' to field '" + fieldContext.getDestFieldId() + "'.");
        }

        // get valuesMap of the source
        final Map<String,String[]> sourceValuesMap = getSourceValuesMap(fieldContext, sourceIssue, transientVars, args);

        // get the destination values map
        final Map<String, String[]> newDestValuesMap = getNewDestValuesMap(
                fieldContext, copyFieldConfig.getMode(), copyFieldConfig.getSeparator(),
                sourceIssue, destIssue, sourceValuesMap);

        // set new value into the new issue
        fieldHelper.setFieldValuesMap(fieldContext.getDestField(), destIssue, newDestValuesMap);
    }

    /**
     * <p>Get's the field values params (as map) from the specified field and issue.</p>
     * @param field this field
     * @param sourceIssue this issue
     * @return the field values params as map
     */
    private Map<String, String[]> getIssueFieldValuesMap(final Field field, final Issue sourceIssue)
    {
        return fieldHelper.getFieldValueParams(field, sourceIssue);
    }

    /**
     * <p>Get's the field values params as map. The values returned depend on the source field id.</p>
     *
     * <p>If the source field id names a SpecialCopySource, the values are taken from that special source
     * (default value of the destination field, transition comment, last comment or empty).</p>
     *
     * <p>Otherwise the source field id describes a real field and the returned values map is directly this
     * field's values. It's a one-to-one copy, so the destFieldId is not analyzed.</p>
     *
     * @param fieldContext this field context
     * @param sourceIssue the source issue
     * @param transientVars the transientVars
     * @param args the args from the screen
     * @return the values as map
     */
    private Map<String, String[]> getSourceValuesMap(final FieldContext fieldContext,
                                                     final Issue sourceIssue,
                                                     final Map<String, Object> transientVars,
                                                     final Map<String, String> args
    )
    {
        final String sourceFieldId = fieldContext.getSourceFieldId();

        Map<String, String[]> valuesMap;

        try
        {
            // Enum.valueOf matches constant names exactly and case-sensitively, and throws
            // IllegalArgumentException for any other id, which sends it to the real-field branch
            // below. A real field id spelled like a constant is always treated as a special
            // source. A null id throws NullPointerException, which this method does not catch.
            final SpecialCopySource specialCopySource = SpecialCopySource.valueOf(sourceFieldId);

            switch (specialCopySource)
            {
                case DEFAULT_VALUE:
                    // get default params from field, an empty result is replaced by a nullValuesMap
                    valuesMap = fieldHelper.getFieldDefaultParams(fieldContext.getDestField(), sourceIssue);
                    // An unset default is turned into the null values map, so the converter and
                    // concatenation always receive the same shape as for the other empty sources.
                    valuesMap = valuesMap.isEmpty() ? FieldHelper.createNullValuesMap() : valuesMap;
                    break;
                case TRANSITION_COMMENT:
                    // Only the key's presence is checked, so a key mapped to null yields an array
                    // holding one null element rather than the null values map.
                    if (transientVars.containsKey("comment"))
                    {
                        valuesMap = new HashMap<>();
                        // The null key is the main value entry of a values map, and a comment is
                        // stored as its single value.
                        valuesMap.put(null, new String[]{(String) transientVars.get("comment")});
                    }
                    else
                    {
                        valuesMap = FieldHelper.createNullValuesMap();
                    }
                    break;
                case LAST_COMMENT:
                    // An issue without comments yields null, which is mapped to the empty null
                    // values map.
                    final Comment lastComment = commentManager.getLastComment(sourceIssue);
                    if (lastComment == null)
                    {
                        valuesMap = FieldHelper.createNullValuesMap();
                    }
                    else
                    {
                        valuesMap = new HashMap<>();
                        valuesMap.put(null, new String[]{lastComment.getBody()});
                    }
                    break;
                // EMPTY, and any constant added later without its own case, yield the null values
                // map.
                case EMPTY:
                default:
                    valuesMap = FieldHelper.createNullValuesMap();
                    break;
            }
        }
        catch (IllegalArgumentException e)
        {
            // not a special source, so it is a real field
            valuesMap = getIssueFieldValuesMap(fieldContext.getSourceField(), sourceIssue);
        }

        return valuesMap;
    }

    /**
     * This method returns the destination values map. It removes all fieldId_ urlParam entries
     * from the valuesMap that belong to other field ids.
     * @param fieldId this fieldId
     * @param valuesMap the values map
     * @return the destination values map
     */
    private Map<String, String[]> getDestValuesMap(final String fieldId, final Map<String, String[]> valuesMap)
    {
        // Only keys of the destination field are kept. Keys of other fields are dropped, and the
        // map grows past its initial capacity as needed.
        final Map<String, String[]> result = new HashMap<>(1);

        for(final String key : valuesMap.keySet())
        {
            // Action parameter keys carry the field id followed by a one-character separator and a
            // sub key. For fieldId "customfield_10000", the key "customfield_10000" maps to the
            // null entry and "customfield_10000:1" maps to "1".
            if (key.equals(fieldId)
                    || (key.startsWith(fieldId) && !Character.isLetterOrDigit(key.charAt(fieldId.length()))))
            {
                if (key.equals(fieldId))
                {
                    result.put(null, valuesMap.get(key));
                }
                else
                {
                    result.put(key.substring(fieldId.length() + 1), valuesMap.get(key));
                }
            }
        }

        return result;
    }

    /**
     * Get's new destination values map.
     *
     * @param fieldContext the fieldContext
     * @param copyMode the copy mode
     * @param separator the separator
     * @param sourceIssue the source issue
     * @param destIssueInputParameters the destination issue input parameters
     * @param sourceValuesMap the source values map
     * @return the new destination values map.
     */
    private Map<String, String[]> getNewDestValuesMap(
            final FieldContext fieldContext,
            final CopyMode copyMode,
            final String separator,
            final Issue sourceIssue,
            final IssueInputParameters destIssueInputParameters,
            final Map<String, String[]> sourceValuesMap)
    {
        // convert the sourceValuesMap to the destinations values map
        final Map<String, String[]> convertedSourceValuesMap = converterService.convert(fieldContext, sourceValuesMap);

        // if the copy mode is OVERWRITE we directly return the source value map
        if (CopyMode.OVERWRITE == copyMode)
        {
            // OVERWRITE never reads the destination, so any value already present for the
            // destination field is replaced wholesale.
            return convertedSourceValuesMap;
        }

        // get destination values map from issue input params
        final Map<String, String[]> destValuesMap = getDestValuesMap(
                fieldContext.getDestFieldId(), destIssueInputParameters.getActionParameters());

        // now return the new dest values map (concatenated)
        return concatNewDestValuesMap(fieldContext, copyMode, separator, convertedSourceValuesMap, destValuesMap);
    }

    /**
     * Get's new destination values map.
     *
     * @param fieldContext the fieldContext
     * @param copyMode the copy mode
     * @param separator the separator
     * @param sourceIssue the source issue
     * @param destIssue the destination issue
     * @param sourceValuesMap the source values map
     * @return the new destination values map.
     */
    private Map<String, String[]> getNewDestValuesMap(
            final FieldContext fieldContext,
            final CopyMode copyMode,
            final String separator,
            final Issue sourceIssue,
            final Issue destIssue,
            final Map<String, String[]> sourceValuesMap)
    {
        // convert the sourceValuesMap to the destinations values map
        final Map<String, String[]> convertedSourceValuesMap = converterService.convert(fieldContext, sourceValuesMap);

        // if the copy mode is OVERWRITE we directly return the source value map
        if (CopyMode.OVERWRITE == copyMode)
        {
            // OVERWRITE returns before the destination issue is read. The other modes read the
            // destination field's current value from the issue itself.
            return convertedSourceValuesMap;
        }

        // get the issue's field values map
        final Map<String, String[]> destValuesMap = getIssueFieldValuesMap(fieldContext.getDestField(), destIssue);

        // now return the new dest values map (concatenated)
        return concatNewDestValuesMap(fieldContext, copyMode, separator, convertedSourceValuesMap, destValuesMap);
    }

    /**
     * General function for method getNewDestValuesMap. It allows it to concatenate source and dest value maps
     * either in mode append or prepend.
     *
     * @param fieldContext the fieldContext
     * @param copyMode the copy mode
     * @param separator the separator
     * @param convertedSourceValuesMap the converted source values map
     * @param destValuesMap the dest values map
     * @return the new value map
     */
    private Map<String, String[]> concatNewDestValuesMap(final FieldContext fieldContext, final CopyMode copyMode,
                                                         final String separator,
                                                         final Map<String, String[]> convertedSourceValuesMap,
                                                         final Map<String, String[]> destValuesMap)
    {
        // we concatenate the new value entirely differently to the destination field. Depending on the field
        // type. Here we check if the field is single or multiple valued. If it's a single valued field we
        // concatenate it with a simple string containing the destination field. Otherwise we add the
        // converted source values and the dest values to a new array. Now we have the new values array
        // this array can be set to the destination field values map.

        if (fieldContext.isDestFieldMultiple())
        {
            // Source values always come first and destination values follow, whatever the mode.
            // The separator is ignored, only the null-keyed entries survive, and duplicates are
            // kept.
            return concatenateToMulti(convertedSourceValuesMap, destValuesMap);
        }
        else
        {
            // to a single concatenate flatten everything into a single string, then
            // concatenate with separator, and transform result again into a multiple values map
            return concatenateToSingle(copyMode, separator, convertedSourceValuesMap, destValuesMap);
        }
    }

    /**
     * <p>Concatenates the destination values map and the source values map.</p>
     * <p>This kind of concatenation is used to copy to a multiple valued dest field. The source values
     * come first, followed by the destination values.</p>
     *
     * @param sourceValuesMap the source values
     * @param destValuesMap the destination values
     * @return the concatenated values map
     */
    private Map<String, String[]> concatenateToMulti(final Map<String, String[]> sourceValuesMap,
                                                     final Map<String, String[]> destValuesMap)
    {
        final List<String> values = new ArrayList<>();

        final String[] sourceValues = sourceValuesMap.get(null);
        if (sourceValues != null && sourceValues.length > 0)
        {
            values.addAll(Arrays.asList(sourceValues));
        }

        final String[] destValues = destValuesMap.get(null);
        if (destValues != null && destValues.length > 0)
        {
            values.addAll(Arrays.asList(destValues));
        }

        final Map<String, String[]> valuesMap = new HashMap<>(1);
        valuesMap.put(null, values.toArray(new String[values.size()]));

        return valuesMap;
    }

    /**
     * <p>Concatenates the destination values map and the source values map.</p>
     * <p>The final result describes the concatenated values map where the default values entry is a single value.
     * The other values entries are removed.</p>
     *
     * @param copyMode the copy mode
     * @param separator the separator
     * @param sourceValuesMap the source values
     * @param destValuesMap the destination values
     * @return the concatenated values map
     */
    private Map<String, String[]> concatenateToSingle(
            final CopyMode copyMode,
            final String separator,
            final Map<String, String[]> sourceValuesMap,
            final Map<String, String[]> destValuesMap)
    {
        // convert source values map to single
        final String sourceValue = multipleToSingle(sourceValuesMap);
        final String destValue = multipleToSingle(destValuesMap);

        // concat with separator
        final String value;
        if (CopyMode.APPEND == copyMode)
        {
            // Worked example: dest "a", source "b" and separator "; " give "a; b" for APPEND.
            // Every other mode that reaches this point gives "b; a". An empty side still gets the
            // separator, so an empty dest with APPEND gives "; b".
            value = destValue + separator + sourceValue;
        }
        else
        {
            value = sourceValue + separator + destValue;
        }

        // convert single to multiple again
        final Map<String, String[]> valuesMap = new HashMap<>(1);
        valuesMap.put(null, new String[]{value});

        return valuesMap;
    }

    /**
     * <p>Converts the values array to a single string.</p>
     * <p>Here the implementation depends on the field's structure: cascading selects and other multiple
     * fields are handled separately.</p>
     *
     * @param valuesMap this map
     * @return single multiple string
     */
    private String multipleToSingle(final Map<String, String[]> valuesMap)
    {
        // A map with several entries is flattened by a heuristic. A "1" key marks a cascading
        // select, and any other extra keys are treated as a generic multi-part value.
        if (valuesMap.size() > 1)
        {
            // if the keys contain "1" it's a cascading select field
            if (valuesMap.containsKey("1"))
            {
                return cascadingSelectMultipleToSingle(valuesMap, " - ");
            }
            // if it contains another we assume it's some other multiple field (this may not be always true)
            else
            {
                return otherMultipleToString(valuesMap, ", ");
            }
        }
        else
        {
            // With at most one entry, only the null key is read. A lone non-null key, or an empty
            // map, flattens to "".
            return multipleToSingle(valuesMap.get(null), ", ");
        }
    }

    /**
     * Converts the values array to a single string.
     *
     * @param values the values array
     * @param separator the separator
     * @return the single multiple string
     */
    private String multipleToSingle(final String[] values, final String separator)
    {
        // A missing entry becomes "" so that concatenation never sees null here. Otherwise the
        // result would contain the text "null".
        if (values == null)
        {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            sb.append(values[i]);
            if (i + 1 < values.length)
            {
                sb.append(separator);
            }
        }

        return sb.toString();
    }

    /**
     * <p>Converts the cascading select multiple values array to a single string.</p>
     * <p>The first value of the select list is concatenated without any separator to the result. The other levels
     * are concatenated with the given separator. If one of the levels has no selection, it is ignored.</p>
     *
     * @param valuesMap this values map
     * @param separator the separator
     * @return the single multiple string
     */
    private String cascadingSelectMultipleToSingle(final Map<String, String[]> valuesMap, final String separator)
    {
        final StringBuilder sb = new StringBuilder();
        // The parent values are joined with an empty separator, so several parent values run
        // together without a gap.
        sb.append(multipleToSingle(valuesMap.get(null), ""));

        // Level keys are looked up as "1" to size()-1, so this assumes the map holds the null
        // entry plus consecutively numbered levels. A level with no values is skipped, and only
        // the first value of each level is used. For example, {null:["Europe"], "1":["Zurich"]}
        // gives "Europe - Zurich".
        for (int i = 1; i < valuesMap.size(); i++)
        {
            final String[] values = valuesMap.get(Integer.toString(i));
            if (values != null && values.length > 0)
            {
                sb.append(separator).append(values[0]);
            }
        }

        return sb.toString();
    }

    /**
     * Converts a values map of some other multiple field to a single string. The first value of each
     * non-default entry is appended with the separator.
     *
     * @param valuesMap this values map
     * @param separator the separator
     * @return the single value converted string
     */
    private String otherMultipleToString(final Map<String, String[]> valuesMap, final String separator)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(multipleToSingle(valuesMap.get(null), ""));

        // Non-default entries follow the map's own iteration order. Only the first value of each
        // entry is used.
        for (final Map.Entry<String, String[]> entry : valuesMap.entrySet())
        {

            if (entry.getKey() == null)
            {
                continue;
            }

            final String[] values = entry.getValue();
            if (values != null && values.length > 0)
            {
                sb.append(separator).append(values[0]);
            }
        }

        return sb.toString();
    }
}
