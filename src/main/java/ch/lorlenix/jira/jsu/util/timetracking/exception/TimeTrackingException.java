/*
 * Checked exception for time-tracking failures, carrying a message and optionally its underlying
 * cause.
 */
package ch.lorlenix.jira.jsu.util.timetracking.exception;

public class TimeTrackingException extends Exception
{
    public TimeTrackingException( String msg )
    {
        super( msg );
    }

    public TimeTrackingException( String msg, Throwable throwable )
    {
        super( msg, throwable );
    }
}
