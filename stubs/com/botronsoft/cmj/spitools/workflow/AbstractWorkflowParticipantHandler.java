/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 * A handler that describes the arguments of its workflow rule classes once (describeArguments), and
 * then moves them on export and import: a described field or status id is recorded on export and
 * mapped through the lookup on import; any other argument goes to the transformUnhandled... hooks.
 */
package com.botronsoft.cmj.spitools.workflow;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.status.Status;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spitools.dsl.ArgumentContainerDescriptor;
import com.botronsoft.cmj.spitools.dsl.ArgumentType;
import com.botronsoft.cmj.spitools.dsl.MultiValueArgumentDescriptor;
import com.botronsoft.cmj.spitools.dsl.SingleValueArgumentDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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

    /** FIELD or STATUS when the argument holds ids of them, else null. */
    private static ArgumentType idType(Object argument) {
        ArgumentType type = null;
        boolean byId = false;
        if (argument instanceof SingleValueArgumentDescriptor) {
            type = ((SingleValueArgumentDescriptor) argument).getType();
            byId = ((SingleValueArgumentDescriptor) argument).isById();
        } else if (argument instanceof MultiValueArgumentDescriptor) {
            type = ((MultiValueArgumentDescriptor) argument).getType();
            byId = ((MultiValueArgumentDescriptor) argument).isById();
        }
        return byId && (type == ArgumentType.FIELD || type == ArgumentType.STATUS) ? type : null;
    }

    private static void collect(Object argument, String value, ExportContext exportContext) {
        ArgumentType type = idType(argument);
        if (type == ArgumentType.FIELD) {
            exportContext.getReferenceCollector().collectField(value, Host.get(FieldManager.class).getField(value));
        } else if (type == ArgumentType.STATUS) {
            exportContext.getReferenceCollector().collectStatus(value, Host.get(ConstantsManager.class).getStatus(value));
        }
    }

    /** The id that the imported object has here; the value itself when nothing stands for it. */
    private static String lookup(Object argument, String value, ImportContext importContext) {
        ArgumentType type = idType(argument);
        if (type == ArgumentType.FIELD) {
            Optional<Field> field = importContext.getReferenceLookup().lookupField(value);
            return field.map(Field::getId).orElse(value);
        }
        if (type == ArgumentType.STATUS) {
            Optional<Status> status = importContext.getReferenceLookup().lookupStatus(value);
            return status.map(Status::getId).orElse(value);
        }
        return value;
    }
}
