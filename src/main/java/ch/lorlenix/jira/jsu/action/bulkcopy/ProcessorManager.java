/*
 * Process-wide singleton registry that hands out integer ids for Processors so they can be looked
 * up later. put caps how many are registered, keys each one by its hash code and subscribes as its
 * listener. When a processor finishes, a background thread removes it after 60 seconds, so its
 * results stay available through get until then. Registry access is synchronized on the instance.
 */
package ch.lorlenix.jira.jsu.action.bulkcopy;

import java.util.HashMap;
import java.util.Map;

public class ProcessorManager implements ProcessorListener {

    private static final long PROCESSOR_TIMEOUT = 60000;

    /**
     * Read once when the class is loaded and defaults to 10; a non-numeric value makes class
     * initialization fail.
     */
    private static final int MAX_CONCURRENT_PROCESSORS = Integer
            .parseInt(System
                    .getProperty(
                            "ch.lorlenix.jira.jsu.action.bulkcopy.processormanager.maxconcurrentprocessors",
                            "10"));

    private static ProcessorManager instance = new ProcessorManager();

    private Map<Integer, Processor> processors;

    private ProcessorManager() {
        processors = new HashMap<Integer, Processor>(MAX_CONCURRENT_PROCESSORS + 2);
    }

    public static ProcessorManager getInstance() {
        return instance;
    }

    public synchronized Processor get(Integer procId) {
        return processors.get(procId);
    }

    public synchronized Integer put(Processor processor) throws TooManyProcessorsException {
        // The cap also counts finished processors still waiting out their 60-second removal delay.
        if (processors.size() >= MAX_CONCURRENT_PROCESSORS) {
            throw new TooManyProcessorsException(
                    "Currently there are too many bulk copy operations running. Pleas try again later.");
        }

        // The processor's hash code serves as its id; an id already in use is rejected rather than
        // overwritten.
        int hc = processor.hashCode();
        if (processors.containsKey(hc)) {
            throw new IllegalStateException("Hash collision.");
        }
        processors.put(hc, processor);
        processor.addProcessorListener(this);
        return hc;
    }

    public synchronized Processor remove(Integer procId) {
        return processors.remove(procId);
    }

    @Override
    public void finished(Processor processor) {
        final Processor finishedProcessor = processor;
        // Unsubscribes first so the manager is not notified again for this processor.
        processor.removeProcessorListener(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The removal happens after 60000 ms; if the thread is interrupted, the entry
                    // is not removed.
                    sleep(PROCESSOR_TIMEOUT);
                    remove(finishedProcessor.hashCode());
                } catch (InterruptedException e) {
                    // do nothing
                }
            };
        }.start();
    }
}
