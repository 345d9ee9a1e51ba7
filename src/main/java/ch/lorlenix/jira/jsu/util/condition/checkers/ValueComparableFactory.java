/*
 * Turns raw values into Comparable forms, with or without converter-specific options; the result
 * may be null.
 */
package ch.lorlenix.jira.jsu.util.condition.checkers;

import javax.annotation.Nullable;

public interface ValueComparableFactory<OPTIONS> {
    @Nullable
    Comparable<?> getComparable(@Nullable Object object);

    @Nullable
    Comparable<?> getComparableWithOptions(@Nullable Object object, @Nullable OPTIONS options);
}
