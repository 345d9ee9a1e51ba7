/*
 * Constructing any subclass adds one fixed base logger name to the subclass's extra names and sets
 * each of those log4j loggers to WARN right away.
 */
package ch.lorlenix.jira.jsu.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

public abstract class AbstractRegisterLoggerNameService implements RegisterLoggerNameService {
	private List<String> fLoggerNames = new ArrayList<>(0);

	public AbstractRegisterLoggerNameService(String[] pAdditionalLoggerNames) {
		fLoggerNames.add("ch.lorlenix.jira.jsu.lib");

		// A null or empty array adds nothing, and duplicate names are kept, so such a name is just
		// set to WARN twice.
		if (null != pAdditionalLoggerNames && 0 < pAdditionalLoggerNames.length) {
			fLoggerNames.addAll(Arrays.asList(pAdditionalLoggerNames));
		}

		// every registered logger gets level WARN
		LoggerRepository lr = LogManager.getLoggerRepository();
		for (String loggerName : fLoggerNames) {
			// getLogger returns the existing logger or creates it, so a name need not have been
			// used before.
			Logger imopRootLogger = lr.getLogger(loggerName);
			imopRootLogger.setLevel(Level.WARN);
		}

	}
}
