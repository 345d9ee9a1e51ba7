/*
 * Inequality test: exactly one null passes, two nulls fail, otherwise compareTo must return a
 * non-zero value.
 */
package ch.lorlenix.jira.jsu.util.condition.checkers;

class SnipetNE implements ComparingSnipet {
  @Override
  public boolean compareObjects(final Comparable<Comparable<?>> comp1, final Comparable<?> comp2) {
    if (comp1 == null) {
      return comp2 != null;
    }

    if (comp2 == null) {
      return true;
    }

    return comp1.compareTo(comp2) != 0;
  }
}
