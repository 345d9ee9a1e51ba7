/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 */
package com.botronsoft.cmj.spi.configuration.project;

import com.atlassian.jira.project.Project;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Optional;

public interface ProjectConfigurationHandler {

    Optional<String> exportConfiguration(Project project, ExportContext exportContext);

    void importConfiguration(String configuration, Project project, ImportContext importContext);

    void deleteConfiguration(Project project);
}
