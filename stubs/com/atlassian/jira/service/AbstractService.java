/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.service;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of a service the host runs on a schedule, configured through a property set. */
public abstract class AbstractService {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private PropertySet properties;

    /** Called by the host with the service's saved settings before it first runs. */
    public void init(PropertySet props) throws ObjectConfigurationException {
        this.properties = props;
    }

    public abstract void run();

    public abstract ObjectConfiguration getObjectConfiguration() throws ObjectConfigurationException;

    /** The setting saved under the key, or null when there is none. */
    public String getProperty(String propertyKey) throws ObjectConfigurationException {
        if (properties == null || !properties.exists(propertyKey)) {
            return null;
        }
        return properties.getString(propertyKey);
    }

    /** Reading a service's settings form from its XML file is not there yet in the stand-in host. */
    protected ObjectConfiguration getObjectConfiguration(String id, String xmlFile, Map<String, ?> params)
            throws ObjectConfigurationException {
        throw new UnsupportedOperationException("service configuration forms are not there yet in the stand-in host");
    }
}
