/*
 * Stand-in for the host (the cloud migration assistant): only what the plug-in calls. Not the real API.
 */
package com.atlassian.migration.app.check;

public class CheckResult {

    private final CheckStatus status;
    private final String stepsToResolveKey;
    private final CsvFileContent csvFileContent;

    public CheckResult(CheckStatus status, String stepsToResolveKey, CsvFileContent csvFileContent) {
        this.status = status;
        this.stepsToResolveKey = stepsToResolveKey;
        this.csvFileContent = csvFileContent;
    }

    public CheckStatus getStatus() {
        return status;
    }

    public String getStepsToResolveKey() {
        return stepsToResolveKey;
    }

    public CsvFileContent getCsvFileContent() {
        return csvFileContent;
    }
}
