/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 * A handler that describes the arguments of its workflow rule classes once (describeArguments), and
 * then moves them on export and import: each value of a described argument (a field, status, user,
 * group or project role, by id or by name) is recorded on export and mapped through the lookup on
 * import; any other argument goes to the transformUnhandled... hooks.
 */
package com.botronsoft.cmj.spitools.workflow;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.ReferenceCollector;
import com.botronsoft.cmj.spi.configuration.ReferenceLookup;
import com.botronsoft.cmj.spitools.dsl.ArgumentContainerDescriptor;
import com.botronsoft.cmj.spitools.dsl.ArgumentType;
import com.botronsoft.cmj.spitools.dsl.MultiValueArgumentDescriptor;
import com.botronsoft.cmj.spitools.dsl.SingleValueArgumentDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import standin.Host;

public abstract class AbstractWorkflowParticipantHandler implements com.botronsoft.cmj.spi.configuration.workflow.WorkflowParticipantHandler {

    private final Map<String, ArgumentContainerDescriptor> containers = new LinkedHashMap<>();
    private boolean described;

    /** Describes the arguments of each handled class through condition(className). */
    protected abstract void describeArguments();

    /** The argument descriptions of a workflow rule class, made on first use. */
    protected ArgumentContainerDescriptor condition(String className) {
        synchronized (containers) {
            return containers.computeIfAbsent(className, name -> new ArgumentContainerDescriptor());
        }
    }

    protected String transformUnhandledArgumentForExport(String className, String argName, String argValue,
            ExportContext exportContext) {
        return argValue;
    }

    protected String transformUnhandledArgumentForImport(String className, String argName, String argValue,
            ImportContext importContext) {
        return argValue;
    }

    @Override
    public Map<String, String> transformArgumentsForExport(String className, Map<String, String> args,
            ExportContext exportContext) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> arg : args.entrySet()) {
            Object argument = describedArgument(className, arg.getKey());
            if (argument == null) {
                result.put(arg.getKey(),
                        transformUnhandledArgumentForExport(className, arg.getKey(), arg.getValue(), exportContext));
            } else {
                for (String value : values(argument, arg.getValue())) {
                    collect(argument, value, exportContext);
                }
                result.put(arg.getKey(), arg.getValue());
            }
        }
        return result;
    }

    @Override
    public Map<String, String> transformArgumentsForImport(String className, Map<String, String> args,
            ImportContext importContext) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> arg : args.entrySet()) {
            Object argument = describedArgument(className, arg.getKey());
            if (argument == null) {
                result.put(arg.getKey(),
                        transformUnhandledArgumentForImport(className, arg.getKey(), arg.getValue(), importContext));
            } else if (arg.getValue() == null) {
                result.put(arg.getKey(), null);
            } else {
                List<String> mapped = new ArrayList<>();
                for (String value : values(argument, arg.getValue())) {
                    mapped.add(lookup(argument, value, importContext));
                }
                result.put(arg.getKey(), argument instanceof MultiValueArgumentDescriptor
                        ? String.join(((MultiValueArgumentDescriptor) argument).getSeparator(), mapped)
                        : mapped.get(0));
            }
        }
        return result;
    }

    /** The description of the argument, or null when it is not described. */
    private Object describedArgument(String className, String argName) {
        synchronized (containers) {
            if (!described) {
                described = true;
                describeArguments();
            }
            ArgumentContainerDescriptor container = containers.get(className);
            return container == null ? null : container.getArgument(argName);
        }
    }

    private static List<String> values(Object argument, String value) {
        List<String> values = new ArrayList<>();
        if (value == null) {
            return values;
        }
        if (argument instanceof MultiValueArgumentDescriptor) {
            String separator = ((MultiValueArgumentDescriptor) argument).getSeparator();
            for (String part : value.split(Pattern.quote(separator), -1)) {
                values.add(part);
            }
        } else {
            values.add(value);
        }
        return values;
    }

    private static ArgumentType type(Object argument) {
        if (argument instanceof SingleValueArgumentDescriptor) {
            return ((SingleValueArgumentDescriptor) argument).getType();
        }
        return ((MultiValueArgumentDescriptor) argument).getType();
    }

    private static boolean byId(Object argument) {
        if (argument instanceof SingleValueArgumentDescriptor) {
            return ((SingleValueArgumentDescriptor) argument).isById();
        }
        return ((MultiValueArgumentDescriptor) argument).isById();
    }

    /** Records the host object that the value names, by the value. */
    private static void collect(Object argument, String value, ExportContext exportContext) {
        ReferenceCollector references = exportContext.getReferenceCollector();
        boolean byId = byId(argument);
        switch (type(argument)) {
            case FIELD:
                references.collectField(value, byId ? Host.get(FieldManager.class).getField(value) : null);
                break;
            case STATUS:
                ConstantsManager constants = Host.get(ConstantsManager.class);
                references.collectStatus(value, byId ? constants.getStatus(value) : constants.getStatusByName(value));
                break;
            case USER:
                UserManager users = Host.get(UserManager.class);
                references.collectUser(value, byId ? users.getUserByKey(value) : users.getUserByName(value));
                break;
            case GROUP:
                references.collectGroup(value, Host.get(UserManager.class).getGroup(value));
                break;
            case PROJECT_ROLE:
                references.collectProjectRole(value, projectRole(value, byId));
                break;
            default:
        }
    }

    private static ProjectRole projectRole(String value, boolean byId) {
        for (ProjectRole role : Host.get(ProjectRoleManager.class).getProjectRoles()) {
            if (value.equals(byId ? String.valueOf(role.getId()) : role.getName())) {
                return role;
            }
        }
        return null;
    }

    /** The id (or name) that the imported object has here; the value itself when nothing stands for it. */
    private static String lookup(Object argument, String value, ImportContext importContext) {
        ReferenceLookup references = importContext.getReferenceLookup();
        boolean byId = byId(argument);
        switch (type(argument)) {
            case FIELD:
                return references.lookupField(value).map(f -> byId ? f.getId() : f.getName()).orElse(value);
            case STATUS:
                return references.lookupStatus(value).map(s -> byId ? s.getId() : s.getName()).orElse(value);
            case USER:
                return references.lookupUser(value).map(u -> byId ? u.getKey() : u.getUsername()).orElse(value);
            case GROUP:
                return references.lookupGroup(value).map(Group::getName).orElse(value);
            case PROJECT_ROLE:
                return references.lookupProjectRole(value).map(r -> byId ? String.valueOf(r.getId()) : r.getName()).orElse(value);
            default:
                return value;
        }
    }
}
