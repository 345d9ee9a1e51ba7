/*
 * Converts project component values and matches only the field id "components". Stored values are
 * component id strings, and the text form is the component name, looked up within a project.
 * convertSame maps component ids from the source project to the destination project's components
 * of the same name. createDestValue creates missing components in the destination by copying name,
 * description, lead and assignee type. Lookup failures are reported as ConverterException.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;
import ch.lorlenix.jira.jsu.util.field.converter.FieldContext;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.fields.Field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentConverter extends AbstractSimpleConverter {
	
	public static final String NAME = "component";

    private final ProjectComponentManager projectComponentManager;

    public ComponentConverter(ProjectComponentManager projectComponentManager) {
	    super(NAME);
	    this.projectComponentManager = projectComponentManager;
    }

	@Override
	public ConverterDescriptor getDescriptor() {
		// A new descriptor is built on each call.
		return new FieldnamesConverterDescriptor(NAME, "components");
	}

	@Override
	public Map<String, String[]> convertSame(FieldContext context, Map<String, String[]> source) {
        // Within one project the component ids stay valid as they are.
        if(context.isSourceAndDestProjectTheSame()) {
            return source;
		}
        final Map<String, String[]> destValues = new HashMap<String, String []>(source.size());
        for(String key : source.keySet()) {
            final String[] sourceValue = source.get(key);
            final String[] destValue = new String[sourceValue.length];
            try {
                // Loads all components of this key's ids in one call; a non-numeric id fails in
                // stringArrayToLongList, and an unknown id arrives as EntityNotFoundException and
                // is wrapped.
                List<ProjectComponent> sourceComponents = projectComponentManager.getComponents(stringArrayToLongList(context, sourceValue));
                for(int i = 0; i < sourceComponents.size(); i++) {
                    ProjectComponent sourceComponent = sourceComponents.get(i);
                    // Components are matched across projects by name, e.g. a source component
                    // named "Backend" maps to the id of the destination's "Backend"; if the
                    // destination has none, conversion stops with an exception.
                    ProjectComponent destComponent = projectComponentManager.findByComponentName(context.getDestProjectId(), sourceComponent.getName());
                    if(destComponent == null) {
                        throw new ConverterException(context, "Project Component '" + sourceComponent.getName() + "' does not exists for project id = " + context.getDestProjectId());
                    }
                    // Positions follow the order of the loaded components in an array sized to the
                    // source values.
                    destValue[i] = destComponent.getId().toString();
                }
            } catch (EntityNotFoundException enfe) {
                throw new ConverterException(context, enfe);
            }
            destValues.put(key, destValue);
        }
	    return destValues;
	}

    @Override
    protected String convertFromTextToId(Field field, long projectId, String issueTypeId, String value) {
        // The name lookup is scoped to projectId; no FieldContext exists here, so the exception
        // gets null as its context.
        ProjectComponent projectComponent = projectComponentManager.findByComponentName(projectId, value);
        if(projectComponent == null) {
            throw new ConverterException(null, "Unable to retrieve Project Component '" + value + "' for project id=" + projectId);
        }
	    return projectComponent.getId().toString();
    }

    @Override
    protected String convertFromIdToText(Field field, long projectId, String issueTypeId, String value) {
        try {
            // The value must parse as a long; an unknown id arrives as EntityNotFoundException,
            // and both cases become ConverterException.
            return projectComponentManager.find(Long.parseLong(value)).getName();
		} catch (NumberFormatException nfe) {
            throw new ConverterException(field, projectId, "Component '" + value + "' is not a valid number!", nfe);
        } catch (EntityNotFoundException enfe) {
            throw new ConverterException(field, projectId, "Unable to find a Component with id=" + value, enfe);
        }
	}
	
	
	@Override
    public void createDestValue(Field field, long destProjectId, Map<String, String[]> source) {
        for(Map.Entry<String, String[]> entry : source.entrySet()) {
        	String[] sourceValues = entry.getValue();
        	for(int i = 0; i < sourceValues.length; i++) {
        		
        		// Values must be numeric ids; getProjectComponent yields null for an unknown id,
        		// which is checked next.
        		ProjectComponent projectComponent = projectComponentManager.getProjectComponent(Long.parseLong(sourceValues[i]));
        		if(projectComponent == null) {
        			throw new ConverterException(field, destProjectId, "Component '" + sourceValues[i] + "' not found!");
        		}
        		
        		ProjectComponent existingComponent = projectComponentManager.findByComponentName(destProjectId, projectComponent.getName());
        		if(existingComponent == null) {
        			try {
        				createCopy(projectComponent, destProjectId);
        			} catch(IllegalArgumentException e) {
        				throw new ConverterException(field, destProjectId, "Component '" + projectComponent.getName() + "' could not be created in destination project " + destProjectId); 
        			}
        		}
        	}
        }
    }
	
	/**
	 * The copy keeps name, description, lead and assignee type, but belongs to destProjectId and
	 * gets its own id.
	 */
	private ProjectComponent createCopy(ProjectComponent component, long destProjectId) throws IllegalArgumentException {
		ProjectComponent newComponent = projectComponentManager.create(component.getName(), component.getDescription(), 
									component.getLead(), component.getAssigneeType(), destProjectId);
		return newComponent;
	}
}
