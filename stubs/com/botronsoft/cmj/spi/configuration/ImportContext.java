/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 * One import. To import what an export made: new ImportContext(mode, new
 * ReferenceLookup(exportContext.getReferenceCollector())).
 */
package com.botronsoft.cmj.spi.configuration;

public class ImportContext {

    private final ImportMode importMode;
    private final ReferenceLookup referenceLookup;

    public ImportContext(ImportMode importMode, ReferenceLookup referenceLookup) {
        this.importMode = importMode;
        this.referenceLookup = referenceLookup;
    }

    public ImportMode getImportMode() {
        return importMode;
    }

    public ReferenceLookup getReferenceLookup() {
        return referenceLookup;
    }
}
