package ch.lorlenix.jira.jsu.integration.cmj;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Map;

/**
 * This interface is expected to be implemented to enrich workflow params by additional verification data or it can also be used to transform configuration during exports and imports.
 */
public interface WorkflowParamsTransform {

    /**
     * This method will be called during export and allows to transform the input arguments map.
     */
    Map<String, String> transformArgumentsForExport(Map<String, String> inputArgs, ExportContext context);

    /**
     * This method will be called during import and allows to transform the input arguments map.
     */
    Map<String, String> transformArgumentsForImport(Map<String, String> inputArgs, ImportContext context);

    /**
     * This member takes no context, so the returned key is the same for export and import.
     */
    String getConfigKey();
}
