/*
 * Callback that a Processor calls once its copy run has reached FINISHED.
 */
package ch.lorlenix.jira.jsu.action.bulkcopy;

import java.util.EventListener;

public interface ProcessorListener extends EventListener {

    public void finished(Processor processor);
}
