package ch.lorlenix.jira.jsu.util.condition.checkers;

import java.util.Calendar;

import javax.annotation.Nullable;

class ConverterDateWithoutTime implements ValueComparableFactory<Void> {
  @Override
  public Comparable<?> getComparable(final Object object) {
    return getComparableWithOptions(object, null);
  }

  /**
   * Like ConverterDate, but the passed Calendar is set to the start of its day, so only the
   * calendar day in the Calendar's own time zone decides the result.
   */
  @Override
  public Comparable<?> getComparableWithOptions(@Nullable final Object object, @Nullable final Void options) {
    if (object == null || "".equals(object)) {
      return null;
    } else if (object instanceof Calendar) {
      Calendar cal = (Calendar) object;
      // set rather than clear: clearing HOUR_OF_DAY alone can leave HOUR and AM_PM in effect
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      return cal;
    } else {
      throw new UnsupportedOperationException("Unsupported value type " + object);
    }
  }
}
