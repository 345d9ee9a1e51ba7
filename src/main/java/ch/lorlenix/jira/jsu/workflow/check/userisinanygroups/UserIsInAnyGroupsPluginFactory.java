package ch.lorlenix.jira.jsu.workflow.check.userisinanygroups;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.workflow.check.AbstractNamesListPluginFactory;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Condition factory for the groups check. The selected group names are stored joined by "@@" in
 * the descriptor arg hidGroupsList.
 */
@Scanned
public class UserIsInAnyGroupsPluginFactory extends AbstractNamesListPluginFactory {
	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Condition", "User Is In Any Groups (JSU)");

	/**
	 * Descriptor arg and form param; the configuration manager integration reads it by this name.
	 */
	private static final String GROUPS_LIST = "hidGroupsList";

	private final GroupManager groupManager;

	@Inject
	public UserIsInAnyGroupsPluginFactory(@ComponentImport PluginAccessor pluginAccessor, LicenseService licenseService,
			@Qualifier("analyticsService") AnalyticsService analyticsService, @ComponentImport GroupManager groupManager) {
		super(licenseService, pluginAccessor, analyticsService, pluginInfo, GROUPS_LIST, "groups", "selectedGroups");

		this.groupManager = groupManager;
	}

	/**
	 * Returns the stored group names, which are separated by "@@". A blank value gives an empty
	 * list.
	 */
	public static List<String> getGroupNamesAsList(Map<String, String> args)
	{
		return splitNames(args.get(GROUPS_LIST));
	}

	@Override
	protected List<String> getAllNames()
	{
		return groupManager.getAllGroups().stream()
				.map(Group::getName)
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
	}
}
