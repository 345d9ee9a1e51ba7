/*
 * Lists six assignment modes, each carrying a readable label that its toString gives back in place
 * of the constant name.
 */
package ch.lorlenix.jira.jsu.util;

public enum AssignmentMode {
    ASSIGN_TO_ASSIGNEE("origin issue's assignee"),
    ASSIGN_TO_REPORTER("origin issue's reporter"),
    ASSIGN_TO_PROJECTLEAD("target project lead"),
    ASSIGN_TO_COMPONENTLEAD("component lead of target project"),
    ASSIGN_TO_SOURCE_COMPONENTLEAD("component lead of origin project"),
    ASSIGN_TO_UNASSIGNED("unassigned");
   
    private final String userFriendlyName;

    AssignmentMode(String userFriendlyName) {
        this.userFriendlyName = userFriendlyName;
    }

    /**
     * Printing a mode shows its label, such as "unassigned"; name() still returns the constant's
     * identifier.
     */
    @Override
    public String toString() {
        return userFriendlyName;
    }
}
