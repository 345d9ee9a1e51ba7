/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 */
package com.botronsoft.cmj.spi.configuration.global;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Optional;

public interface GlobalConfigurationHandler {

    Optional<String> exportConfiguration(ExportContext exportContext);

    void importConfiguration(String configuration, ImportContext importContext);

    void deleteConfiguration();
}
