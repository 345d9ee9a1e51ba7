package ch.lorlenix.jira.jsu.log;

/**
 * Marker interface to tag services that register logger names.
 */
public interface RegisterLoggerNameService {}
