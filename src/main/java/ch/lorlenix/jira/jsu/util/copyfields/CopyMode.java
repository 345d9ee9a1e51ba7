/*
 * The ways a copied value is combined with the destination value; OVERWRITE is the factory's
 * default.
 */
package ch.lorlenix.jira.jsu.util.copyfields;

public enum CopyMode {
    OVERWRITE,
    APPEND,
    PREPEND
}
