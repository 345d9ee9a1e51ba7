/*
 * Stand-in for the host (the cloud migration assistant): only what the plug-in calls. Not the real API.
 */
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.List;

public class CsvFileContent {

    private final List<String> headers;
    private final List<List<String>> rows = new ArrayList<>();

    public CsvFileContent(List<String> headers) {
        this.headers = new ArrayList<>(headers);
    }

    public List<List<String>> getRows() {
        return rows;
    }

    public void addRow(List<String> row) {
        rows.add(new ArrayList<>(row));
    }
}
