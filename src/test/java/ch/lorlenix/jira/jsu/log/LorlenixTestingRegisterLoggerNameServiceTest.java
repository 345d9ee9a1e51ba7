/*
 * Checks that starting the plugin host sets the plugin's loggers, "ch.lorlenix.jira.jsu" and its
 * "lib" child, to WARN.
 */
package ch.lorlenix.jira.jsu.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.jupiter.api.Test;

import standin.HostStart;

class LorlenixTestingRegisterLoggerNameServiceTest {

    @Test
    void thePluginStartSetsItsLoggersToWarn() throws Exception {
        // Both loggers are forced to DEBUG first, so finding WARN afterwards shows that the start
        // changed them.
        LogManager.getLogger("ch.lorlenix.jira.jsu").setLevel(Level.DEBUG);
        LogManager.getLogger("ch.lorlenix.jira.jsu.lib").setLevel(Level.DEBUG);

        HostStart host = HostStart.start();
        host.stop();

        assertEquals(Level.WARN, LogManager.getLogger("ch.lorlenix.jira.jsu").getLevel());
        assertEquals(Level.WARN, LogManager.getLogger("ch.lorlenix.jira.jsu.lib").getLevel());
    }
}
