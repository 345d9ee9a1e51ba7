/*
 * Equality test: two nulls are equal, a single null is unequal, otherwise compareTo must return
 * zero.
 */
package ch.lorlenix.jira.jsu.util.condition.checkers;

class SnipetE implements ComparingSnipet {
  @Override
  public boolean compareObjects(final Comparable<Comparable<?>> comp1, final Comparable<?> comp2) {
    if (comp1 == null) {
      return comp2 == null;
    }

    if (comp2 == null) {
      return false;
    }

    return comp1.compareTo(comp2) == 0;
  }
}
