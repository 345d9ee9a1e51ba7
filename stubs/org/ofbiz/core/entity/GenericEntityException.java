/*
 * Stand-in for the host (OfBiz entity engine): only what the plug-in calls. Not the real API.
 */
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {

    public GenericEntityException(String message) {
        super(message);
    }
}
