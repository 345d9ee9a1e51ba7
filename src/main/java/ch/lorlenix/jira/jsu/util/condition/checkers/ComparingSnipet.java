/*
 * Compares two comparable values and reports whether one fixed relation holds between them.
 */
package ch.lorlenix.jira.jsu.util.condition.checkers;

interface ComparingSnipet {
    boolean compareObjects(Comparable<Comparable<?>> comp1, Comparable<?> comp2);
}
