/*
 * Named injectable service that, when constructed, sets the base logger and the
 * ch.lorlenix.jira.jsu loggers to WARN.
 */
package ch.lorlenix.jira.jsu.log;

import javax.inject.Named;

@Named("lorlenixTestingRegisterLoggerNameService")
public class LorlenixTestingRegisterLoggerNameService extends AbstractRegisterLoggerNameService {

    public LorlenixTestingRegisterLoggerNameService() {
        super(new String[] { "ch.lorlenix.jira.jsu" });
    }
}
