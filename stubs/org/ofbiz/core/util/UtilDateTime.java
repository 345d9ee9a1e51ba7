/*
 * Stand-in for the host (OfBiz entity engine): only what the plug-in calls. Not the real API.
 */
package org.ofbiz.core.util;

import java.sql.Timestamp;

public class UtilDateTime {

    public static Timestamp nowTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }
}
