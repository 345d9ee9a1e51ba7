/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 */
package com.botronsoft.cmj.spi.configuration.workflow;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Map;

public interface WorkflowParticipantHandler {

    /** The arguments of a workflow rule of class className as they are to be exported. */
    Map<String, String> transformArgumentsForExport(String className, Map<String, String> args, ExportContext exportContext);

    /** The arguments of a workflow rule of class className as they are to be imported. */
    Map<String, String> transformArgumentsForImport(String className, Map<String, String> args, ImportContext importContext);
}
