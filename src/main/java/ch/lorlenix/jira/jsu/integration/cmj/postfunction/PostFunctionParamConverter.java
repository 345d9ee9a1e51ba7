/*
 * Defines a version-gated rewrite of post function args, applied by
 * PostFunctionParamConverterEngine on export and import.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Map;

public interface PostFunctionParamConverter {
    Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext);
    Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext);
    /**
     * The engine sorts by this version and applies the converter only if it does not exceed the
     * stored version. An empty value always applies.
     */
    String getSinceVersion();
}
