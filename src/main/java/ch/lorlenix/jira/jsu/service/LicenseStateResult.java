/*
 * Immutable value holding a license state, an evaluation flag, a maintenance-expired flag and an
 * optional error key. The shorter constructors set both flags to false and the key to null.
 */
package ch.lorlenix.jira.jsu.service;

import ch.lorlenix.jira.jsu.util.LicenseHelper;

/**
 * A simple helper class to describe different license states.
 */
public class LicenseStateResult {

    private final LicenseState state;

    private final boolean evaluation;

    private final boolean maintenanceExpired;

    private final String licenseErrorKey;

    public LicenseStateResult(LicenseState state) {
        this(state, false, false);
    }

    public LicenseStateResult(LicenseState state, boolean evaluation, boolean maintenanceExpired) {
        this(state, evaluation, maintenanceExpired, null);
    }

    public LicenseStateResult(LicenseState state, boolean evaluation, boolean maintenanceExpired, String licenseErrorKey) {
        this.state = state;
        this.evaluation = evaluation;
        this.maintenanceExpired = maintenanceExpired;
        this.licenseErrorKey = licenseErrorKey;
    }

    public LicenseState getState() {
        return state;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public boolean isMaintenanceExpired() {
        return maintenanceExpired;
    }

    public String getLicenseErrorKey() {
        return licenseErrorKey;
    }

    /**
     * Only LICENSED counts as valid, and the flags play no part, so an evaluation license or
     * expired maintenance still yields true.
     */
    public boolean isValid() {
        return LicenseState.LICENSED == state;
    }

    /**
     * Error text describing this license state.
     */
    public String getErrorText() {
        // LicenseHelper builds the text from this whole object, not from the state alone.
        return LicenseHelper.getLicenseErrorText(this);
    }
}
