/*
 * Collects the outcome of one migration check run and turns it into the migration library's
 * CheckResult. A checker creates it with a check id, and per-rule checks fill in the status, CSV
 * rows and steps key through the setters. The checker then calls build. The three rule lists are
 * kept here as well, but build does not pass them on.
 */
package ch.lorlenix.jira.jsu.integration.jcma;

import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.CsvFileContent;

import java.util.ArrayList;
import java.util.List;

public class JsuCheckResult {

    private final String checkId;
    /**
     * Set to SUCCESS in the constructor, so a run that records nothing builds a successful result.
     */
    private CheckStatus status;
    private CsvFileContent csvFile;
    /**
     * Null until it is set, and build passes it through as is.
     */
    private String stepsToResolveKey;

    /**
     * Each list starts empty and the getter returns the list itself, so callers can add to it
     * directly; a setter replaces the reference.
     */
    private List<String> unsupportedRules;
    private List<String> nativelyIntegratedRules;
    private List<String> invalidConfigRules;

    public JsuCheckResult(String checkId) {
        this.checkId = checkId;
        this.status = CheckStatus.SUCCESS;
        this.unsupportedRules = new ArrayList<>();
        this.nativelyIntegratedRules = new ArrayList<>();
        this.invalidConfigRules = new ArrayList<>();
    }

    /**
     * Reads the fields at call time, so a later setter call does not change a result already
     * built.
     */
    public CheckResult build() {
        return new CheckResult(status, stepsToResolveKey, csvFile);
    }

    public String getCheckId() {
        return checkId;
    }

    public CheckStatus getStatus() {
        return status;
    }

    public void setStatus(CheckStatus status) {
        this.status = status;
    }

    public CsvFileContent getCsvFile() {
        return csvFile;
    }

    public void setCsvFile(CsvFileContent csvFile) {
        this.csvFile = csvFile;
    }

    public List<String> getUnsupportedRules() {
        return unsupportedRules;
    }

    public void setUnsupportedRules(List<String> unsupportedRules) {
        this.unsupportedRules = unsupportedRules;
    }

    public List<String> getNativelyIntegratedRules() {
        return nativelyIntegratedRules;
    }

    public void setNativelyIntegratedRules(List<String> nativelyIntegratedRules) {
        this.nativelyIntegratedRules = nativelyIntegratedRules;
    }

    public List<String> getInvalidConfigRules() {
        return invalidConfigRules;
    }

    public void setInvalidConfigRules(List<String> invalidConfigRules) {
        this.invalidConfigRules = invalidConfigRules;
    }

    public String getStepsToResolveKey() {
        return stepsToResolveKey;
    }

    public void setStepsToResolveKey(String stepsToResolveKey) {
        this.stepsToResolveKey = stepsToResolveKey;
    }
}
