/*
 * Checks that versions order segment by segment as numbers and that a missing trailing segment
 * counts as zero.
 */
package ch.lorlenix.jira.jsu.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ComparableVersionTest {

    @Test
    void comparesEachSegmentAsANumber() {
        // Compared as text, "2.12.0" would come before "2.3.0"; as numbers 3 comes before 12. Each
        // neighbouring pair is checked in both directions.
        String[] ordered = {"0", "2.1.0", "2.3.0", "2.12.0", "2.22.0"};
        for (int i = 1; i < ordered.length; i++) {
            assertTrue(new ComparableVersion(ordered[i - 1]).compareTo(new ComparableVersion(ordered[i])) < 0,
                    ordered[i - 1] + " < " + ordered[i]);
            assertTrue(new ComparableVersion(ordered[i]).compareTo(new ComparableVersion(ordered[i - 1])) > 0);
        }
        // "2.1" and "2.1.0" are the same version both for compareTo and for equals.
        assertEquals(0, new ComparableVersion("2.1").compareTo(new ComparableVersion("2.1.0")));
        assertEquals(new ComparableVersion("2.1"), new ComparableVersion("2.1.0"));
    }
}
