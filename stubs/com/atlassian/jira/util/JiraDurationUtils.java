/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util;

import com.atlassian.core.util.InvalidDurationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations in seconds, written as weeks, days, hours and minutes ("1w 2d 3h 4m"). A day has 8
 * hours and a week 5 days, the host defaults; a bare number means minutes.
 */
public class JiraDurationUtils {

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 8 * HOUR;
    private static final long WEEK = 5 * DAY;
    private static final long[] UNITS = {WEEK, DAY, HOUR, MINUTE};
    private static final String[] SHORT_NAMES = {"w", "d", "h", "m"};
    private static final String[] LONG_NAMES = {"week", "day", "hour", "minute"};
    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhms]?)");

    /** For example 95400 seconds gives "3d 2h 30m"; zero gives "0m". */
    public String getShortFormattedDuration(Long duration) {
        return getShortFormattedDuration(duration, Locale.getDefault());
    }

    public String getShortFormattedDuration(Long duration, Locale locale) {
        List<String> parts = new ArrayList<>();
        long rest = duration == null ? 0 : duration;
        for (int i = 0; i < UNITS.length; i++) {
            if (rest >= UNITS[i]) {
                parts.add(rest / UNITS[i] + SHORT_NAMES[i]);
                rest %= UNITS[i];
            }
        }
        return parts.isEmpty() ? "0m" : String.join(" ", parts);
    }

    /** For example 95400 seconds gives "3 days, 2 hours, 30 minutes"; zero gives "0 minutes". */
    public String getFormattedDuration(Long duration, Locale locale) {
        List<String> parts = new ArrayList<>();
        long rest = duration == null ? 0 : duration;
        for (int i = 0; i < UNITS.length; i++) {
            if (rest >= UNITS[i]) {
                long count = rest / UNITS[i];
                parts.add(count + " " + LONG_NAMES[i] + (count == 1 ? "" : "s"));
                rest %= UNITS[i];
            }
        }
        return parts.isEmpty() ? "0 minutes" : String.join(", ", parts);
    }

    /** Parses "1w 2d 3h 4m", "1.5h" or "90" (minutes) into seconds. */
    public Long parseDuration(String text, Locale locale) throws InvalidDurationException {
        String input = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (input.isEmpty()) {
            throw new InvalidDurationException("No duration given.");
        }
        Matcher matcher = PART.matcher(input);
        double seconds = 0;
        int end = 0;
        while (matcher.find()) {
            if (!input.substring(end, matcher.start()).trim().isEmpty()) {
                throw new InvalidDurationException("Invalid duration: " + text);
            }
            double amount = Double.parseDouble(matcher.group(1));
            switch (matcher.group(2)) {
                case "w":
                    seconds += amount * WEEK;
                    break;
                case "d":
                    seconds += amount * DAY;
                    break;
                case "h":
                    seconds += amount * HOUR;
                    break;
                case "s":
                    seconds += amount;
                    break;
                default:
                    seconds += amount * MINUTE;
                    break;
            }
            end = matcher.end();
        }
        if (end == 0 || !input.substring(end).trim().isEmpty()) {
            throw new InvalidDurationException("Invalid duration: " + text);
        }
        return Math.round(seconds);
    }
}
