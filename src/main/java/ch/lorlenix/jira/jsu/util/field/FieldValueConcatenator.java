package ch.lorlenix.jira.jsu.util.field;

import ch.lorlenix.jira.jsu.util.condition.checkers.ConverterString;
import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldConfig;
import ch.lorlenix.jira.jsu.util.copyfields.CopyMode;
import ch.lorlenix.jira.jsu.util.field.exception.TypeMismatchException;
import ch.lorlenix.jira.jsu.util.field.exception.ValueLookupException;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Contains several {@link #concatenate(Object, Object, Issue, Field, CopyFieldConfig)}
 * methods for combining a source value with an existing destination value, e.g.
 * Collection + Collection, String + String or Double + Double, in some cases converting the
 * source value to the type of the destination first. Some variants take a boolean createTargetValue,
 * which allows destination values (e.g. labels) to be created if they don't exist yet.
 */
@Component
public class FieldValueConcatenator {

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    private final FieldCollectionsUtils fieldCollectionUtils;
    private final FieldTypeConverter fieldTypeConverter;

    @Autowired
    public FieldValueConcatenator(FieldCollectionsUtils fieldCollectionUtils, FieldTypeConverter fieldTypeConverter) {
        this.fieldCollectionUtils = fieldCollectionUtils;
        this.fieldTypeConverter = fieldTypeConverter;
    }


    /**
     * Convenience overloads each fill in defaults and delegate to the eight-argument variant,
     * which does all the work. This one takes mode, separator and createTargetValue from the
     * config and uses the default string options.
     */
    public Object concatenate(@Nullable Object sourceValue,
                              @Nullable Object destinationValue,
                              @Nonnull Issue destinationIssue,
                              @Nonnull Field destinationField,
                              @Nonnull CopyFieldConfig copyFieldConfig)
            throws TypeMismatchException, ValueLookupException {
        return concatenate(sourceValue, destinationValue, destinationIssue, destinationField, copyFieldConfig.getMode(), copyFieldConfig.getSeparator(),
                ConverterString.DEFAULT_CONVERTER_STRING_OPTIONS, copyFieldConfig.isCreateTargetValue());
    }

    public Object concatenate(@Nullable Object sourceValue,
                              @Nullable Object destinationValue,
                              @Nonnull Issue destinationIssue,
                              @Nonnull Field destinationField,
                              @Nonnull CopyFieldConfig copyFieldConfig,
                              @Nullable ConverterString.ConverterStringOptions options)
            throws TypeMismatchException, ValueLookupException {
        return concatenate(sourceValue, destinationValue, destinationIssue, destinationField, copyFieldConfig.getMode(), copyFieldConfig.getSeparator(),
                options, copyFieldConfig.isCreateTargetValue());
    }

    public Object concatenate(@Nullable Object sourceValue,
                              @Nullable Object destinationValue,
                              @Nonnull Issue destinationIssue,
                              @Nonnull Field destinationField,
                              @Nonnull CopyMode copyMode,
                              @Nonnull String separator)
            throws TypeMismatchException, ValueLookupException {
        return concatenate(sourceValue, destinationValue, destinationIssue, destinationField, copyMode, separator,
                ConverterString.DEFAULT_CONVERTER_STRING_OPTIONS);
    }

    public Object concatenate(@Nullable Object sourceValue,
                              @Nullable Object destinationValue,
                              @Nonnull Issue destinationIssue,
                              @Nonnull Field destinationField,
                              @Nonnull CopyMode copyMode,
                              @Nonnull String separator,
                              @Nullable ConverterString.ConverterStringOptions options)
            throws TypeMismatchException, ValueLookupException {
        // Without an explicit flag, missing target values are never created.
        return concatenate(sourceValue, destinationValue, destinationIssue, destinationField,
                copyMode, separator, options, false);
    }

    public Object concatenate(@Nullable Object sourceValue,
                              @Nullable Object destinationValue,
                              @Nonnull Issue destinationIssue,
                              @Nonnull Field destinationField,
                              @Nonnull CopyMode copyMode,
                              @Nonnull String separator,
                              boolean createTargetValue)
            throws TypeMismatchException, ValueLookupException {
        return concatenate(sourceValue, destinationValue, destinationIssue, destinationField,
                copyMode, separator, ConverterString.DEFAULT_CONVERTER_STRING_OPTIONS, createTargetValue);
    }

    /**
     * @param sourceValue source value to copy (can be null)
     * @param destinationValue current value of the destination field (can be null)
     * @param destinationIssue issue containing the destination field
     * @param destinationField field in which to insert the value
     * @param copyMode how to handle src and dest values once both exist; see {@link CopyMode}
     * @param separator separator string which is used for separating single values when converting to/from String,
     *                  e.g. [a,b] to "a,b"
     * @param options options for converting values to String
     * @param createTargetValue if true, a destination value will be created if not found, e.g. when adding a Label or Component
     */
    public Object concatenate(@Nullable Object sourceValue,
                              @Nullable Object destinationValue,
                              @Nonnull Issue destinationIssue,
                              @Nonnull Field destinationField,
                              @Nonnull CopyMode copyMode,
                              @Nonnull String separator,
                              @Nullable ConverterString.ConverterStringOptions options,
                              boolean createTargetValue)
            throws TypeMismatchException, ValueLookupException {

        boolean isStringDestination = fieldCollectionUtils.isStringFieldType(destinationField);
        // Recorded before any conversion, because once joined, a source that was exactly "" can no
        // longer be told apart from one that converts to blank. The later branches let "" through
        // but drop other blank sources.
        boolean sourceValueWasEmptyString = sourceValue instanceof String && sourceValue.equals("");

        // no source value: overwriting clears the field, otherwise the destination value is kept
        if (sourceValue == null) {
            // Only OVERWRITE clears the field. APPEND, PREPEND and any other mode keep whatever
            // the destination holds, including null.
            if (copyMode == CopyMode.OVERWRITE) {
                return null;
            } else {
                return destinationValue;
            }
        }

        // in all following cases, sourceValue is not null
        if (destinationValue == null) {
            if (isStringDestination) {
                // String-type destinations always receive text. The source is wrapped as a
                // collection and joined, so ["a", "b"] with separator "," gives "a,b".
                String convertedSourceValue = StringUtils.join(
                        fieldTypeConverter.convertToStringList(FieldTypeConverter.toSafeCollection(sourceValue), options),
                        separator);
                if (StringUtils.isNotBlank(convertedSourceValue)) {
                    return convertedSourceValue;
                } else {
                    // An exactly empty source string still yields a string result instead of null.
                    // Any other blank source yields null.
                    if (sourceValueWasEmptyString) {
                        return "";
                    } else {
                        return null;
                    }
                }
            } else {
                // Other empty destinations take the source unconverted, whatever the copy mode.
                return sourceValue;
            }
        }

        // in following cases, both sides are not null
        if (destinationValue instanceof Collection) {
            if (sourceValue instanceof Collection) {
                return concatenateCollections((Collection) sourceValue, (Collection) destinationValue, copyMode);
            } else {
                // dest is collection, src is not

                if (CollectionUtils.isEmpty((Collection) destinationValue)) {
                    // if dest is empty, the element class of dest is not relevant -> just wrap src
                    return FieldTypeConverter.toSafeCollection(sourceValue);
                }

                // check class of first element of dest (e.g. Version)
                Class<?> sampleDestinationElementClass = ((Collection) destinationValue).iterator().next().getClass();

                Collection<Object> newValue;
                // Only the first destination element is sampled, and the remaining elements are
                // assumed to share its class.
                if (sampleDestinationElementClass.isAssignableFrom(sourceValue.getClass())) {
                    // dest collection contains class e.g. Version and src value is of that class or a subclass thereof
                    // -> wrap that src value in a singleton collection
                    newValue = Collections.singletonList(sourceValue);
                } else {
                    // Otherwise the source goes through its string form and is resolved for the
                    // destination field. createTargetValue decides whether missing values such as
                    // labels may be created during that lookup.
                    Object converted = fieldTypeConverter.convertToRightObject(destinationField,
                            fieldTypeConverter.convertToString(sourceValue, options), destinationIssue, createTargetValue);

                    // The conversion may yield a collection, which is used as is, or a single
                    // object, which must match the sampled element class.
                    if (Collection.class.isAssignableFrom(converted.getClass())) {
                        // converted value is a collection -> great!
                        newValue = (Collection) converted;
                    } else {
                        // the conversion may return a single object -> wrap it if it matches the element class
                        if (sampleDestinationElementClass.isAssignableFrom(converted.getClass())) {
                            newValue = Collections.singletonList(converted);
                        } else {
                            throw new TypeMismatchException("Cannot copy " + sourceValue.getClass() +
                                    " to Collection of " + sampleDestinationElementClass);
                        }
                    }
                }

                return concatenateCollections(newValue, (Collection) destinationValue, copyMode);
            }
        } else if (destinationValue instanceof String) {

            if (isStringDestination) {
                // if destination field is actually a String type like summary, do a join(source collection)
                // instead of casting to collection and back to string
                String convertedSourceValue = StringUtils.join(
                        fieldTypeConverter.convertToStringList(FieldTypeConverter.toSafeCollection(sourceValue), options),
                        separator);

                // A blank converted source leaves the destination untouched, except when the
                // source was exactly "". In that case it is concatenated, so with OVERWRITE an
                // empty string clears the text, while a source of "  " leaves the text as it was.
                if (!(sourceValueWasEmptyString || StringUtils.isNotBlank(convertedSourceValue))) {
                    // if the converted src is blank (and src was not exactly ""), just keep old destinationValue
                    return destinationValue;
                }
                return concatenateStrings(convertedSourceValue, (String) destinationValue, copyMode, separator);
            } else {
                // src can be Collection or something not Collection -> convert both sides to Collection
                return concatenateCollections(
                        FieldTypeConverter.toSafeCollection(sourceValue), FieldTypeConverter.toSafeCollection(destinationValue),
                        copyMode);
            }
        } else if (destinationValue instanceof Double) {
            // The source is converted to Double and passed together with the destination as a
            // two-element list, destination first. The copy mode is not consulted here, and the
            // same holds for the Long branch below.
            return fieldTypeConverter.convertValueToDouble(Arrays.asList(destinationValue,
                    fieldTypeConverter.convertValueToDouble(sourceValue)));
        } else if (destinationValue instanceof Long) {
            return fieldTypeConverter.convertValueToLong(Arrays.asList(destinationValue,
                    fieldTypeConverter.convertValueToLong(sourceValue)));
        } else {
            // Any other destination type is replaced by the source whatever the copy mode, and the
            // warning records that the mode was ignored.
            LOG.warn("Copy mode " + copyMode + " is not supported for destination field of type "
                    + destinationValue.getClass().getName() + ". Field will be overwritten.");
            return sourceValue;
        }
    }

    /**
     * Builds a new list and never alters its inputs. APPEND gives destination then source, PREPEND
     * gives source then destination, and any other mode gives the source alone. Duplicates are
     * kept, so destination [a, b] and source [b] with APPEND give [a, b, b].
     */
    private Object concatenateCollections(@Nonnull Collection<?> sourceValue,
                                          @Nonnull Collection<?> destinationValue,
                                          @Nonnull CopyMode mode) {
        List<Object> newList = new ArrayList<Object>(sourceValue.size() + destinationValue.size());
        if (CopyMode.APPEND == mode) {
            newList.addAll(destinationValue);
            newList.addAll(sourceValue);
        } else {
            newList.addAll(sourceValue);
            if (CopyMode.PREPEND == mode) {
                newList.addAll(destinationValue);
            }
        }
        return newList;
    }

    /**
     * The separator is always inserted, even when one side is empty. With destination "x", source
     * "y" and separator ", ", APPEND gives "x, y", PREPEND gives "y, x" and any other mode gives
     * "y". An empty destination with APPEND gives ", y".
     */
    private Object concatenateStrings(@Nonnull String sourceValue,
                                      @Nonnull String destinationValue,
                                      @Nonnull CopyMode mode,
                                      @Nonnull String separator) {
        if (CopyMode.APPEND == mode) {
            return destinationValue + separator + sourceValue;
        } else if (CopyMode.PREPEND == mode) {
            return sourceValue + separator + destinationValue;
        } else {
            return sourceValue;
        }
    }

}
