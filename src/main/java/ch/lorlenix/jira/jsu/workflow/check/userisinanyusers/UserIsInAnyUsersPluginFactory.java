/*
 * Configures the User Is In Any Users condition by turning a comma-separated list of usernames
 * from a form into user keys joined by "@@" for the workflow descriptor. It also turns those
 * stored keys back into users for the view and edit pages. Usernames and keys are resolved through
 * the injected UserManager, and lookups that throw or find nobody are silently dropped. The static
 * getUserKeysAsList is what the check reads at run time, so its "@@" splitting must stay in step
 * with the joining done in toUserKeys.
 */
package ch.lorlenix.jira.jsu.workflow.check.userisinanyusers;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class UserIsInAnyUsersPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements WorkflowPluginConditionFactory {
	/**
	 * Analytics label handed to the superclass; the precondition variant of this condition carries
	 * its own label.
	 */
	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Condition", "User Is In Any Users (JSU)");
	
	private static final String USERS = "users";
	/**
	 * Descriptor argument holding the "@@"-joined keys, read back both by this factory and by the
	 * check.
	 */
	private static final String USER_KEYS = "userKeys";
	
	private final UserManager userManager;
	
	@Inject
	public UserIsInAnyUsersPluginFactory(@ComponentImport PluginAccessor pluginAccessor, LicenseService licenseService,
			@Qualifier("analyticsService") AnalyticsService analyticsService, UserManager userManager) {
		super(licenseService, pluginAccessor, analyticsService, pluginInfo);
		
		this.userManager = userManager;
	}

	@Override
	public void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		super.getVelocityParamsForInput(velocityParams);
	}
	
	@Override
	public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		super.getVelocityParamsForEdit(velocityParams, descriptor);
		// Unlike the view page, the edit page gets the users as a single username string rather
		// than a list of users.
		getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor), true);
	}
	
	@Override
	public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		super.getVelocityParamsForView(velocityParams, descriptor);
		getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor), false);
	}
	
	private void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args, boolean isEdit)
	{
		// Both branches resolve the stored keys to users and drop any that cannot be found; only
		// the value put under "users" differs.
		if(!isEdit)
		{
			final List<ApplicationUser> applicationUsers = getUserKeysAsApplicationUserList(args);
			velocityParams.put(USERS, applicationUsers);
		}
		else {
			final List<ApplicationUser> applicationUsers = getUserKeysAsApplicationUserList(args);
			velocityParams.put(USERS, toCommaSeparatedString(applicationUsers));
		}
	}
	
	@Override
	public Map<String, ?> getDescriptorParams(Map<String, Object> formParams)
	{
		// Copies the superclass parameters into a mutable map before userKeys is added.
		Map<String, Object> params = new HashMap<String, Object>(super.getDescriptorParams(formParams));
		try
		{
			// Usernames typed on the form are converted to keys here, so the descriptor never
			// stores usernames.
			final String selectedUsernames = extractSingleParam(formParams, USERS);
			final List<ApplicationUser> selectedApplicationUsers = getCommaSeparatedUsernamesAsApplicationUserList(selectedUsernames);
			
			params.put(USER_KEYS, toUserKeys(selectedApplicationUsers));
		} catch (IllegalArgumentException iae)
		{
			postInvalidInputAnalyticsEvent(formParams);
		}
		return params;
	}

	private List<ApplicationUser> getCommaSeparatedUsernamesAsApplicationUserList(String usernames)
	{
		if (StringUtils.isBlank(usernames))
		{
			return new ArrayList<ApplicationUser>();
		}

		// Blank pieces are skipped and the rest trimmed before lookup; e.g. " alice, ,bob" leads
		// to lookups for "alice" and "bob" only.
		return Arrays.stream(usernames.split(","))
				.filter(StringUtils::isNotBlank)
				.map(String::trim)
				.map(username ->
				{
					try
					{
						return userManager.getUserByName(username);
					}
					catch (Exception ex)
					{
						return null;
					}
				})
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	private List<ApplicationUser> getUserKeysAsApplicationUserList(Map<String, String> args)
	{
		final String userKeys = args.get(USER_KEYS);
		if (StringUtils.isBlank(userKeys))
		{
			return new ArrayList<ApplicationUser>();
		}

		// Keys are used untrimmed, split on the same "@@" that toUserKeys joins with.
		return Arrays.stream(userKeys.split("@@"))
				.map(userKey ->
				{
					try
					{
						return userManager.getUserByKey(userKey);
					}
					catch (Exception ex)
					{
						return null;
					}
				})
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * Returns the stored user keys, which are separated by "@@".
	 */
	public static List<String> getUserKeysAsList(Map<String, String> args)
	{
		final String userKeys = args.get(USER_KEYS);
		if (StringUtils.isBlank(userKeys))
		{
			return new ArrayList<String>();
		}

		// Arrays.asList gives a fixed-size list backed by the split array, so callers cannot add
		// to or remove from it.
		return Arrays.asList(userKeys.split("@@"));
	}

	private String toUserKeys(List<ApplicationUser> applicationUsers)
	{
		if (applicationUsers == null || applicationUsers.isEmpty())
		{
			return "";
		}

		// E.g. users with keys k1 and k2 give "k1@@k2"; an empty selection stores "", which
		// getUserKeysAsList reads back as an empty list.
		return applicationUsers.stream()
				.map(ApplicationUser::getKey)
				.collect(Collectors.joining("@@"));
	}

	private String toCommaSeparatedString(List<ApplicationUser> applicationUsers)
	{
		if (applicationUsers == null || applicationUsers.isEmpty())
		{
			return "";
		}

		// Every username is followed by ", ", including the last: alice and bob give "alice, bob,
		// ". The trailing blank piece is harmless because the comma parser skips blank entries.
		return applicationUsers.stream()
				.map(ApplicationUser::getUsername)
				.collect(Collectors.joining(", "))
				+ ", ";
	}
}
