/*
 * Turns Jira values into strings that can be compared or displayed. Both getComparable paths end
 * in the two-argument convert, which picks a branch by the value's runtime type: keys for issues
 * and projects, names for constants and users, the configured format for dates, and so on.
 * Single-element collections and custom field parameters recurse through convert, and parameters
 * are joined with a comma. Generic entities and unrecognised objects are resolved through the name
 * and id properties, by map key or by reflection. The options, built by OptionsBuilder or taken
 * from the shared defaults, choose the fallback converter, the property to prefer, and whether
 * results are trimmed to null.
 */
package ch.lorlenix.jira.jsu.util.condition.checkers;

import ch.lorlenix.jira.jsu.util.ReflectionUtil;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.GenericEntity;
import org.springframework.stereotype.Component;

@Component
public class ConverterString implements ValueConverter<ConverterString.ConverterStringOptions> {
    /**
     * Joins the non-blank converted values of custom field parameters into one string.
     */
    public static final String STRING_MULTI_VALUE_DELIMITER = ",";

    /**
     * Allows up to sixteen fraction digits and drops trailing zeros, so 2.50 becomes "2.5" and 3.0
     * becomes "3".
     */
    private static DecimalFormat createTrimTrailingDecimalZerosFormat() {
        return new DecimalFormat("#.################");
    }

    /**
     * The application properties are fetched through the static accessor on every call; the date
     * branch reads its format from them.
     */
    private ApplicationProperties getApplicationProperties() {
        return ComponentAccessor.getApplicationProperties();
    }

    /**
     * Builds immutable option sets, optionally starting from the values of existing options.
     */
    public static final class OptionsBuilder {
        @Nullable
        private Function<Object, String> defaultConverter = null;
        @Nullable
        private ValueProperty preferredProperty = null;
        private boolean trimConvertedToNull = false;

        /**
         * With null, every setting starts empty: no fallback converter, no preferred property and
         * no trimming. This is unlike DEFAULT_CONVERTER_STRING_OPTIONS, which uses toString and
         * trims.
         */
        public OptionsBuilder(@Nullable final ConverterStringOptions copyFrom) {
            if (copyFrom != null) {
                this.defaultConverter = copyFrom.getDefaultConverter();
                this.preferredProperty = copyFrom.getPreferredProperty();
                this.trimConvertedToNull = copyFrom.isTrimConvertedToNull();
            }
        }

        public OptionsBuilder setDefaultConverter(@Nullable final Function<Object, String> defaultConverter) {
            this.defaultConverter = defaultConverter;
            return this;
        }

        public OptionsBuilder setPreferredProperty(@Nullable final ValueProperty preferredProperty) {
            this.preferredProperty = preferredProperty;
            return this;
        }

        public OptionsBuilder setTrimConvertedToNull(final boolean trimConvertedToNull) {
            this.trimConvertedToNull = trimConvertedToNull;
            return this;
        }

        /**
         * The current fields are copied into locals, so later setter calls on this builder do not
         * change options that have already been built.
         */
        public ConverterStringOptions build() {
            final Function<Object, String> closureDefaultConverter = defaultConverter;
            final ValueProperty closurePreferredProperty = preferredProperty;
            final boolean trimConvertedToNull = this.trimConvertedToNull;
            return new ConverterStringOptions() {
                @Nullable
                @Override
                public final Function<Object, String> getDefaultConverter() {
                    return closureDefaultConverter;
                }

                @Nullable
                @Override
                public final ValueProperty getPreferredProperty() {
                    return closurePreferredProperty;
                }

                @Override
                public final boolean isTrimConvertedToNull() {
                    return trimConvertedToNull;
                }
            };
        }
    }

    /**
     * These are the options used by the one-argument getComparable and convert: toString as the
     * fallback, no preferred property (so name is tried before id), and trimming to null.
     */
    public static final ConverterStringOptions DEFAULT_CONVERTER_STRING_OPTIONS = new ConverterStringOptions() {
        private final Function<Object, String> DEFAULT_CONVERT_TRANSFORMER = (o) -> o != null ? o.toString() : null;

        @Nullable
        @Override
        public final Function<Object, String> getDefaultConverter() {
            return DEFAULT_CONVERT_TRANSFORMER;
        }

        @Nullable
        @Override
        public final ValueProperty getPreferredProperty() {
            return null;
        }

        @Override
        public final boolean isTrimConvertedToNull() {
            return true;
        }
    };

    /**
     * Insertion order is kept, so NAME is always tried before ID.
     */
    private static final Set<ValueProperty> DEFAULT_VALUE_PROPS = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList(ValueProperty.NAME, ValueProperty.ID)));

    /**
     * Returns the single preferred property when one is set, otherwise the shared default pair.
     */
    @Nullable
    private Set<ValueProperty> filterValueProperties(@Nullable final ConverterStringOptions options) {
        final ValueProperty preferredProperty = options != null ? options.getPreferredProperty() : null;
        if (preferredProperty == null) {
            return DEFAULT_VALUE_PROPS;
        }

        return Collections.singleton(preferredProperty);
    }

    /**
     * Gives null when the options or their fallback converter are absent.
     */
    @Nullable
    private String performDefaultConvert(@Nullable final Object value, @Nullable final ConverterStringOptions options) {
        final Function<Object, String> defaultConverter = options != null ? options.getDefaultConverter() : null;
        return defaultConverter != null ? defaultConverter.apply(value) : null;
    }

    @Nullable
    private String performPreferredGenericEntityPropsLookup(@Nullable final GenericEntity value,
            @Nullable final ConverterStringOptions options) {
        // A null entity is passed to the fallback converter, and the default converter turns null
        // into null.
        if (value == null) {
            return performDefaultConvert(null, options);
        }

        // Trimming is off when no options are given.
        final boolean trimConvertedToNull = options != null && options.isTrimConvertedToNull();
        final Set<ValueProperty> valueProperties = filterValueProperties(options);
        if (CollectionUtils.isNotEmpty(valueProperties)) {
            for (ValueProperty property : valueProperties) {
                if (property != null) {
                    // Only keys that the entity actually contains are read. When trimming, a blank
                    // value skips to the next property, so a name of "  " with an id of "10000"
                    // yields "10000". Without trimming, the first present key is returned as it
                    // is, even if blank.
                    if (value.containsKey(property.getProp())) {
                        final String propertyValue = value.getString(property.getProp());
                        if (trimConvertedToNull && !StringUtils.isNotBlank(propertyValue)) {
                            continue;
                        }

                        return trimConvertedToNull ? StringUtils.trimToNull(propertyValue) : propertyValue;
                    }
                }
            }
        }

        // Unlike the object lookup, no fallback converter is applied here: an entity with no
        // usable property gives null.
        return null;
    }

    @Nullable
    private String performPreferredObjectMethodLookup(@Nullable final Object value,
            @Nullable final ConverterStringOptions options) {
        if (value == null) {
            return performDefaultConvert(null, options);
        }

        final boolean trimConvertedToNull = options != null && options.isTrimConvertedToNull();
        final Set<ValueProperty> valueProperties = filterValueProperties(options);
        if (CollectionUtils.isNotEmpty(valueProperties)) {
            for (ValueProperty property : valueProperties) {
                if (property != null) {
                    try {
                        // Calls the no-argument method with the given name. Any exception, such as
                        // a missing method, moves on to the next property.
                        final Object objectProp = ReflectionUtil.invokeMethod(value, property.getMethod());
                        final String objectValue = objectProp != null ? objectProp.toString() : null;
                        if (trimConvertedToNull && !StringUtils.isNotBlank(objectValue)) {
                            continue;
                        }

                        return trimConvertedToNull ? StringUtils.trimToNull(objectValue) : objectValue;
                    } catch (Exception ex) {
                        // method not available, try the next property
                    }
                }
            }
        }

        // Used when no property gave a value; with the default options, an object that has neither
        // getName nor getId becomes its toString.
        return performDefaultConvert(value, options);
    }

    /**
     * Produces a function that converts every parameter value with the same options and joins the
     * non-blank results, e.g. {null: ["a"], "1": ["b"]} becomes "a,b".
     */
    @SuppressWarnings("unchecked")
    private Function<CustomFieldParams, String> createCustomFieldParamsToStringProducer(
            @Nullable final ConverterStringOptions options) {
        return (params) -> {
            if (params == null) {
                return null;
            }

            final Map<String, ?> keysAndValues = params.getKeysAndValues();
            if (MapUtils.isEmpty(keysAndValues)) {
                return null;
            }

            final List<String> convertedValues = new ArrayList<>();
            // The value under the null key is converted first so that it leads the joined output;
            // the loop below skips the null key so it is not added twice.
            if (keysAndValues.containsKey(null)) {
                final String converted = convert(keysAndValues.get(null), options);
                if (StringUtils.isNotBlank(converted)) {
                    convertedValues.add(converted);
                }
            }

            final Set<? extends Map.Entry<String, ?>> entries = keysAndValues.entrySet();
            for (Map.Entry<String, ?> entry : entries) {
                if (entry != null && entry.getKey() != null) {
                    final String converted = convert(entry.getValue(), options);
                    if (StringUtils.isNotBlank(converted)) {
                        convertedValues.add(converted);
                    }
                }
            }

            // Null when no value converted to a non-blank string.
            return !convertedValues.isEmpty() ? StringUtils.join(convertedValues, STRING_MULTI_VALUE_DELIMITER) : null;
        };
    }

    @Nullable
    @Override
    public Comparable<?> getComparable(@Nullable final Object object) {
        return getComparableWithOptions(object, DEFAULT_CONVERTER_STRING_OPTIONS);
    }

    @Nullable
    @Override
    public Comparable<?> getComparableWithOptions(@Nullable final Object object,
            @Nullable final ConverterStringOptions options) {
        // Null returns at once, before the options are consulted.
        if (object == null) {
            return null;
        }

        return convert(object, options);
    }

    @Nullable
    @Override
    public String convert(@Nullable final Object value) {
        return convert(value, DEFAULT_CONVERTER_STRING_OPTIONS);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public String convert(@Nullable final Object value, @Nullable final ConverterStringOptions options) {
        final String converted;

        // The first matching branch wins, so the order matters; for example, ApplicationUser is
        // tested before the crowd User. A collection of exactly one element is unwrapped with the
        // same options, while empty or larger collections fall through to the reflective lookup in
        // the last branch.
        if (value == null || value instanceof String) {
            converted = (String) value;
        } else if (value instanceof Collection && ((Collection) value).size() == 1) {
            converted = convert(((Collection) value).iterator().next(), options);
        } else if (value instanceof Issue) {
            converted = ((Issue) value).getKey();
        } else if (value instanceof Project) {
            converted = ((Project) value).getKey();
        } else if (value instanceof IssueConstant) {
            converted = ((IssueConstant) value).getName();
        } else if (value instanceof ApplicationUser) {
            converted = ((ApplicationUser) value).getName();
        } else if (value instanceof User) {
            converted = ((User) value).getName();
        } else if (value instanceof Option) {
            converted = ((Option) value).getValue();
        } else if (value instanceof com.atlassian.jira.issue.fields.option.Option) {
            converted = ((com.atlassian.jira.issue.fields.option.Option) value).getName();
        } else if (value instanceof Label) {
            converted = ((Label) value).getLabel();
        } else if (value instanceof Date) {
            // Uses the date-time picker format from the application properties; when that is
            // blank, a SimpleDateFormat with the default locale's pattern is used.
            final String format = getApplicationProperties().getDefaultBackedString("jira.date.time.picker.java.format");
            final DateFormat dateFormat = StringUtils.isNotBlank(format) ? new SimpleDateFormat(format) : new SimpleDateFormat();
            converted = dateFormat.format(value);
        } else if (value instanceof Worklog) {
            final Long timeSpent = ((Worklog) value).getTimeSpent();
            // Time spent is rendered as a plain whole number, e.g. 3600 becomes "3600".
            converted = timeSpent != null ? timeSpent.toString() : null;
        } else if (value instanceof GenericEntity) {
            converted = performPreferredGenericEntityPropsLookup((GenericEntity) value, options);
        } else if (value instanceof CustomFieldParams) {
            converted = createCustomFieldParamsToStringProducer(options).apply((CustomFieldParams) value);
        } else if (value instanceof BigDecimal || value instanceof Double) {
            // A BigDecimal goes through doubleValue, so 1.500 becomes "1.5"; digits beyond double
            // precision are not kept.
            converted = createTrimTrailingDecimalZerosFormat().format(((Number) value).doubleValue());
        } else if (value instanceof Float) {
            // Parsing the Float's text avoids widening artefacts: 0.1f gives "0.1", while widening
            // it directly to double would print 0.1000000014901161.
            converted = createTrimTrailingDecimalZerosFormat().format(Double.parseDouble(value.toString()));
        } else {
            converted = performPreferredObjectMethodLookup(value, options);
        }

        // Trimming applies to every branch, including strings passed in, so " abc " becomes "abc"
        // and "   " becomes null.
        final boolean trimConvertedToNull = options != null && options.isTrimConvertedToNull();
        return trimConvertedToNull ? StringUtils.trimToNull(converted) : converted;
    }

    /**
     * Pairs each property with the getter used for reflection on plain objects and the key used to
     * read generic entities.
     */
    public static enum ValueProperty {
        NAME("getName", "name"),
        ID("getId", "id");

        private final String method;
        private final String prop;

        ValueProperty(final String method, final String prop) {
            this.method = method;
            this.prop = prop;
        }

        protected String getMethod() {
            return method;
        }

        protected String getProp() {
            return prop;
        }
    }

    /**
     * Settings read by convert and by the property lookups; any of them may be null, and null
     * options behave like empty settings with trimming off.
     */
    public static interface ConverterStringOptions {
        @Nullable
        Function<Object, String> getDefaultConverter();
        
        @Nullable
        ValueProperty getPreferredProperty();

        boolean isTrimConvertedToNull();
    }
}
