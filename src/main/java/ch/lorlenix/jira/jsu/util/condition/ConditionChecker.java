package ch.lorlenix.jira.jsu.util.condition;

/**
 * Interface for classes that implement comparison of values
 *
 */
public interface ConditionChecker {
    /**
     * Returns true when indexValue and comparand satisfy the comparison this implementation
     * performs.
     */
    public boolean checkValues(Object indexValue, Object comparand);
}
