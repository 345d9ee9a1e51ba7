/*
 * Builds the precondition post-function form of the value field condition by handing Jira's field,
 * user and constants managers, a new ValueFieldPluginFactory, the analytics service and its own
 * analytics label to AbstractPreconditionPluginFactory. The inner factory carries the field,
 * condition id, comparison type id and compare value between form, descriptor and Velocity pages.
 */
package ch.lorlenix.jira.jsu.workflow.check.valuefield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.precondition.AbstractPreconditionPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Precondition post-function variant of the value field condition. It wraps a
 * ValueFieldPluginFactory for its configuration screens.
 */
@Scanned
public class ValueFieldPreconditionPluginFactory extends AbstractPreconditionPluginFactory<ValueFieldPluginFactory> {

	/**
	 * Analytics label passed to the superclass, naming this as a post function; the inner factory
	 * passes its own condition label to its superclass.
	 */
	public static final AnalyticsPluginInfo pluginInfo =
			new AnalyticsPluginInfo("Post function", "Precondition: Value Field (JSU)");

	@Inject
	public ValueFieldPreconditionPluginFactory(
			@ComponentImport final FieldManager fieldManager,
			@ComponentImport final UserManager userManager,
			@ComponentImport final ConstantsManager constantsManager,
			@ComponentImport final PluginAccessor pluginAccessor,
			final ConditionCheckerFactory conditionCheckerFactory,
			final FieldCollectionsUtils fieldCollectionsUtils,
			final WorkflowUtils workflowUtils,
			final LicenseService licenseService,
			@Qualifier("analyticsService") final AnalyticsService analyticsService) {

		// The inner factory is built here rather than injected and gets null as its analytics
		// service, so the injected service reaches only this superclass call.
		super(fieldManager, userManager, constantsManager,
				new ValueFieldPluginFactory(pluginAccessor, conditionCheckerFactory, fieldCollectionsUtils, workflowUtils, licenseService, null),
				analyticsService,
				pluginInfo);
	}
}
