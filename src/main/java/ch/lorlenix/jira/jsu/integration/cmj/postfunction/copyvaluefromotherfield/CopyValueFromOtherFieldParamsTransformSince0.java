/*
 * Converts the arguments that the copy-value post function has handled since version "0".
 * sourceField and destinationField are copied into a fresh map together with the export or import
 * context, and copyType is copied as is. The fresh map is then merged with the original arguments
 * through ConfigurationUtil.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.copyvaluefromotherfield;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.HashMap;
import java.util.Map;

public class CopyValueFromOtherFieldParamsTransformSince0 implements PostFunctionParamConverter {

    private final ConfigurationUtil configurationUtil;

    public CopyValueFromOtherFieldParamsTransformSince0(ConfigurationUtil configurationUtil) {
        this.configurationUtil = configurationUtil;
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        // Collects only the three keys handled by this version, kept apart from args until the
        // merge.
        Map<String, String> copyFieldArgs = new HashMap<>();
        configurationUtil.copyValueAndCollectExportRefForField(args, copyFieldArgs, "sourceField", exportContext);
        configurationUtil.copyValueAndCollectExportRefForField(args, copyFieldArgs, "destinationField", exportContext);
        configurationUtil.copyValue(args, copyFieldArgs, "copyType");

        return configurationUtil.mergeArguments(
            args,
            copyFieldArgs
        );
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        Map<String, String> copyFieldArgs = new HashMap<>();
        configurationUtil.copyValueAndCollectImportRefForField(args, copyFieldArgs, "sourceField", importContext);
        configurationUtil.copyValueAndCollectImportRefForField(args, copyFieldArgs, "destinationField", importContext);
        // copyType goes through copyValue without the import context, unlike the two field keys
        // above it.
        configurationUtil.copyValue(args, copyFieldArgs, "copyType");

        return configurationUtil.mergeArguments(
            args,
            copyFieldArgs
        );
    }

    @Override
    public String getSinceVersion() {
        return "0";
    }
}
