/*
 * Adds conversion to String to the comparable factory, optionally shaped by converter-specific
 * options.
 */
package ch.lorlenix.jira.jsu.util.condition.checkers;

import javax.annotation.Nullable;

interface ValueConverter<OPTIONS> extends ValueComparableFactory<OPTIONS> {
  @Nullable
  String convert(@Nullable Object value);

  @Nullable
  String convert(@Nullable Object value, @Nullable OPTIONS options);
}
