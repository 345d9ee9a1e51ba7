package ch.lorlenix.jira.jsu.service;

/**
 * A simple helper enum to describe different license states.
 */
public enum LicenseState {
    /** we don't have a license at all. the funny case :-) */
    NO_LICENSE,

    /** license is valid */
    LICENSED,

    /** eval licens has expired */
    EVAL_LICENSE_EXPIRED,

    /** license has expired */
    LICENSE_EXPIRED,

    /** something else is going wrong when looking at the license state */
    OTHER_ERROR
}
