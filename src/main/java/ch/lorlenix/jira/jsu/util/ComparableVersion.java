package ch.lorlenix.jira.jsu.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version such as "2.12.0", compared numerically segment by segment. Missing segments
 * count as 0, so "2.1" equals "2.1.0"; a segment that is not a number counts as 0 too.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {

    private final List<Integer> segments = new ArrayList<>();

    public ComparableVersion(final String version) {
        for (String segment : version.trim().split("\\.")) {
            int number = 0;
            try {
                number = Integer.parseInt(segment.replaceAll("\\D.*$", ""));
            } catch (NumberFormatException e) {
                // no leading digits: counts as 0
            }
            segments.add(number);
        }
    }

    @Override
    public int compareTo(final ComparableVersion other) {
        final int length = Math.max(segments.size(), other.segments.size());
        for (int i = 0; i < length; i++) {
            final int compared = Integer.compare(segment(i), other.segment(i));
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }

    private int segment(final int index) {
        return index < segments.size() ? segments.get(index) : 0;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ComparableVersion && compareTo((ComparableVersion) other) == 0;
    }

    @Override
    public int hashCode() {
        int last = segments.size();
        while (last > 0 && segments.get(last - 1) == 0) {
            last--;
        }
        return segments.subList(0, last).hashCode();
    }
}
