/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.service;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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

    /**
     * The settings form of the service, read from its XML file on the service's class path: a root
     * element with a "description" and "properties/property" elements, each with "key", "name",
     * "type" and "description".
     */
    protected ObjectConfiguration getObjectConfiguration(String id, String xmlFile, Map<String, ?> params)
            throws ObjectConfigurationException {
        Element root;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(xmlFile)) {
            if (in == null) {
                throw new ObjectConfigurationException("No configuration file " + xmlFile);
            }
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ObjectConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ObjectConfigurationException("Cannot read " + xmlFile + ": " + e.getMessage());
        }
        ObjectConfiguration configuration = new ObjectConfiguration(id, text(root, "description"));
        NodeList fields = root.getElementsByTagName("property");
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            configuration.addField(text(field, "key"), text(field, "name"), text(field, "type"), text(field, "description"));
        }
        return configuration;
    }

    /** The text of the first child element of the name; null when there is none. */
    private static String text(Element parent, String name) {
        for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }
}
