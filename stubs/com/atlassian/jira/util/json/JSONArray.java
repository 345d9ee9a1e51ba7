/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util.json;

import java.util.ArrayList;
import java.util.List;

/** Values in order; toString() gives the JSON text. */
public class JSONArray {

    private final List<Object> values = new ArrayList<>();

    public JSONArray put(Object value) {
        values.add(value);
        return this;
    }

    public int length() {
        return values.size();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        Object value = index >= 0 && index < values.size() ? values.get(index) : null;
        if (!(value instanceof JSONObject)) {
            throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
        }
        return (JSONObject) value;
    }

    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append(JSONObject.valueToString(values.get(i)));
        }
        return json.append(']').toString();
    }
}
