/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 * One export: it records the references of everything exported.
 */
package com.botronsoft.cmj.spi.configuration;

public class ExportContext {

    private final ReferenceCollector referenceCollector = new ReferenceCollector();

    public ReferenceCollector getReferenceCollector() {
        return referenceCollector;
    }
}
