/*
 * Stand-in for the host (UPM licensing): only what the plug-in calls. Not the real API.
 */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * Offers only some, none, isDefined, get and getOrElse, unlike UPM's Option, which also offers
 * map, fold and iteration.
 */
public class Option<T> {

    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new IllegalArgumentException("some() needs a value; use none()");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("the option is empty");
        }
        return value;
    }

    public T getOrElse(T other) {
        return value != null ? value : other;
    }
}
