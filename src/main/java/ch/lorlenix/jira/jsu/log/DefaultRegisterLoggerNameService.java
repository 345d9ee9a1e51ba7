/*
 * Builds the base logger plus the wider ch.lorlenix.jira namespace, both set to WARN.
 */
package ch.lorlenix.jira.jsu.log;

public class DefaultRegisterLoggerNameService extends AbstractRegisterLoggerNameService {

    public DefaultRegisterLoggerNameService () {
        super(new String[] { "ch.lorlenix.jira" });
    }
}
