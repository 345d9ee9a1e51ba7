package ch.lorlenix.jira.jsu.util.condition.checkers;

class SnipetG implements ComparingSnipet {
  /**
   * A null never satisfies, not even against another null, since two nulls count as equal.
   */
  @Override
  public boolean compareObjects(final Comparable<Comparable<?>> comp1, final Comparable<?> comp2) {
    if (comp1 == null || comp2 == null) {
      return false;
    }

    return comp1.compareTo(comp2) > 0;
  }
}
