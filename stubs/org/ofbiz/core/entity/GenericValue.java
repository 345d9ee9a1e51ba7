/*
 * Stand-in for the host (OfBiz entity engine): only what the plug-in calls. Not the real API.
 */
package org.ofbiz.core.entity;

import java.util.Map;

public class GenericValue extends GenericEntity {

    public GenericValue(Map<String, Object> fields) {
        super(fields);
    }
}
