package ch.lorlenix.jira.jsu.util.field.converter;

import ch.lorlenix.jira.jsu.service.PriorityService;
import ch.lorlenix.jira.jsu.util.field.converter.impl.ComponentConverter;
import ch.lorlenix.jira.jsu.util.field.converter.impl.CustomCascadingSelectConverter;
import ch.lorlenix.jira.jsu.util.field.converter.impl.DefaultConverter;
import ch.lorlenix.jira.jsu.util.field.converter.impl.OptionConverter;
import ch.lorlenix.jira.jsu.util.field.converter.impl.ProjectConverter;
import ch.lorlenix.jira.jsu.util.field.converter.impl.SystemIssueTypeConverter;
import ch.lorlenix.jira.jsu.util.field.converter.impl.SystemPriorityConverter;
import ch.lorlenix.jira.jsu.util.field.converter.impl.SystemResolutionConverter;
import ch.lorlenix.jira.jsu.util.field.converter.impl.SystemStatusConverter;
import ch.lorlenix.jira.jsu.util.field.converter.impl.VersionConverter;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;

/**
 * Default {@link ConverterService} to convert the value of a source field to
 * the value of a destination field.
 * <p>
 * The {@link Converter} to use is taken from the registered converters whose
 * {@link ConverterDescriptor} matches the field.
 * </p>
 */
@Named("converterService")
public class DefaultConverterService implements ConverterService {

	private static final Logger LOG = Logger.getLogger(DefaultConverterService.class);

	/**
	 * Keyed by converter name. Re-registering a name replaces the map entry, while both
	 * descriptors stay in the list.
	 */
	private final Map<String, Converter> converters = new HashMap<String, Converter>();
	/**
	 * Kept in registration order. findConverter takes the first matching descriptor, so the order
	 * of registerConverter calls sets the priority.
	 */
	private final List<ConverterDescriptor> descriptors = new ArrayList<ConverterDescriptor>();

	private final FieldManager fieldManager;

	@Inject
	public DefaultConverterService(@ComponentImport FieldManager fieldManager, @ComponentImport ConstantsManager constantsManager, @ComponentImport OptionsManager optionsManager,
			@ComponentImport ProjectManager projectManager, @ComponentImport ProjectComponentManager projectComponentManager, @ComponentImport VersionManager versionManager,
			PriorityService priorityService) {

		this.fieldManager = fieldManager;

		registerConverter(new SystemIssueTypeConverter(constantsManager));
		registerConverter(new SystemPriorityConverter(constantsManager, priorityService));
		registerConverter(new SystemResolutionConverter(constantsManager));
		registerConverter(new SystemStatusConverter(constantsManager));
		registerConverter(new ProjectConverter(projectManager));
		registerConverter(new ComponentConverter(projectComponentManager));
		registerConverter(new VersionConverter(versionManager));

		// the custom converter must be registered before DefaultConverter
		registerConverter(new CustomCascadingSelectConverter(optionsManager));
		// Registered after the cascading-select converter, so if both descriptors match a field
		// the cascading one wins.
		registerConverter(new OptionConverter(optionsManager));
		// findConverter falls back to whatever converter is registered under the name "default".
		// If nothing is under that name, the fallback is null.
		registerConverter(new DefaultConverter());
	}

	private void registerConverter(Converter converter) {
		this.converters.put(converter.getName(), converter);

		// A converter without a descriptor is reachable only by name, that is, as the "default"
		// fallback.
		final ConverterDescriptor descriptor = converter.getDescriptor();
		if (descriptor != null) {
			this.descriptors.add(descriptor);
		}
	}

	public Map<String, String[]> convert(String sourceFieldId, String destFieldId, Issue sourceIssue, long destProjectId, String destIssueTypeId, Map<String, String[]> sourceValuesMap)
			throws ConverterException {

		final FieldContext context = new FieldContext(fieldManager, sourceFieldId, destFieldId, sourceIssue, destProjectId, destIssueTypeId, false);
		return convert(context, sourceValuesMap);
	}

	@Override
	public Map<String, String[]> convert(FieldContext context, Map<String, String[]> sourceValues) throws ConverterException {
		if (LOG.isInfoEnabled()) {
			// Resolving the fields here can throw a RuntimeException for an id that is neither a
			// known field nor a special copy value.
			LOG.info("convert values from source field '" + context.getSourceField().getName() + "' to dest field '" + context.getDestField().getName() + "'.");
		}
		final Converter sourceConverter;
		final Converter destConverter;

		sourceConverter = findConverter(context.getSourceField());
		destConverter = findConverter(context.getDestField());

		// Runs before either conversion step and is given the raw source values, not their string
		// representation.
		if (context.isCreateDestValue()) {

			/*
			 * TODO Provide a better solution to extract and create values (yeah
			 * ... we can create a field value converter like the other but it
			 * still don't handle the source retrieve very well
			 */
			destConverter.createDestValue(context.getDestField(), context.getDestProjectId(), sourceValues);
		}

		// The direct path needs the same converter, the same field id and the same field
		// configuration. Anything else goes through the string representation.
		if ((sourceConverter.equals(destConverter)) && context.getSourceFieldId().equals(context.getDestFieldId()) && !hasDifferentFieldConfiguration(context)) {
			return sourceConverter.convertSame(context, sourceValues);
		} else {

			// The source converter receives the source project id and the source issue type id.
			final Map<String, String[]> valuesMap = sourceConverter.convertToStringRepresentation(context.getSourceField(), context.getSourceProjectId(), context.getSourceIssue().getIssueTypeId(),
					sourceValues);

			return destConverter.convertFromStringRepresentation(context.getDestField(), context.getDestProjectId(), context.getDestIssueTypeId(), valuesMap);
		}
	}

	/**
	 * Take a look at project- and issueType-specific {@link FieldConfig}
	 * instances.
	 * <p>
	 * Note: it is not enough just checking for the existence of one or both
	 * {@link FieldConfig} instances. If two projects use the same
	 * customfield-configuration, the both instances may have the same id.
	 * 
	 * @return true, if the source and destination {@link CustomField}
	 *         instances use different field configurations
	 */
	private boolean hasDifferentFieldConfiguration(FieldContext context) {
		// Only pairs of custom fields can differ in configuration. Any system field on either side
		// gives false.
		if ((context.getSourceField() instanceof CustomField) && (context.getDestField() instanceof CustomField)) {
			if ((context.isSourceAndDestProjectTheSame()) && (context.isSourceAndDestIssueTypeTheSame())) {
				// same project and same issue type -> no different field config
				return false;
			}

			final FieldConfig sourceFieldConfig = ((CustomField) context.getSourceField()).getRelevantConfig(context.getSourceIssue());
			// No destination issue exists, so the destination config is resolved from the
			// destination project and issue type.
			final IssueContext destIssueContext = new IssueContextImpl(Long.valueOf(context.getDestProjectId()), context.getDestIssueTypeId());
			final FieldConfig destFieldConfig = ((CustomField) context.getDestField()).getRelevantConfig(destIssueContext);
			if ((sourceFieldConfig == null) && (destFieldConfig == null)) {
				// both custom fields does not specify a configuration!
				return false;
			}
			// Source null with destination non-null counts as different. Source non-null with
			// destination null also counts as different, because equals(null) is false.
			if ((sourceFieldConfig == null) || (!sourceFieldConfig.equals(destFieldConfig))) {
				return true;
			}
		}
		return false;
	}

	public Map<String, String[]> convertToStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> sourceValuesMap) throws ConverterException {
		if (LOG.isInfoEnabled()) {
			LOG.info("Convert values to string representation for field '" + field.getName() + "'");
		}
		final Converter converter = this.findConverter(field);

		return converter.convertToStringRepresentation(field, projectId, issueTypeId, sourceValuesMap);
	}

	public Map<String, String[]> convertFromStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> sourceValuesMap) throws ConverterException {
		if (LOG.isInfoEnabled()) {
			LOG.info("Convert values from string representation for field '" + field.getName() + "'");
		}
		final Converter converter = this.findConverter(field);

		return converter.convertFromStringRepresentation(field, projectId, issueTypeId, sourceValuesMap);
	}

	/**
	 * Tries to find a matching {@link Converter} to the given {@link Field}.
	 * 
	 * @param field
	 *            to find a {@link Converter} instance for
	 * @return the first {@link Converter} instance found or the default
	 *         converter if no specific converter could be found
	 */
	private Converter findConverter(Field field) {
		Converter converter = null;
		for (ConverterDescriptor descriptor : this.descriptors) {
			// The first match stops the search. If its name is not registered, converter stays
			// null and the default is used.
			if (descriptor.match(field)) {
				converter = this.converters.get(descriptor.getConverterName());
				break;
			}
		}

		if (converter == null) {
			// use default converter (and possibly throw exceptions)
			return this.converters.get("default");
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Using converter '" + converter.getName() + "' for field: " + field.getName());
			}
			return converter;
		}
	}
}
