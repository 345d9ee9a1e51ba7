package ch.lorlenix.jira.jsu.service;

/**
 * Service to handle the general license situation.
 */
public interface LicenseService {
    /**
     * The result's isValid is true only for the LICENSED state.
     */
    public LicenseStateResult getLicenseState();
}
