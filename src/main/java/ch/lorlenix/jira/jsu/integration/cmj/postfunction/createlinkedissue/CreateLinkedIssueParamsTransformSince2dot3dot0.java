/*
 * Pass-through converter for the create-linked-issue post function: both directions hand back the
 * same args map they receive, with no copying and no reference collection.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.createlinkedissue;

import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Map;

class CreateLinkedIssueParamsTransformSince2dot3dot0 implements PostFunctionParamConverter {

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        return args;
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        return args;
    }


    /**
     * Reports version 2.3.0 for this step, which makes no changes.
     */
    @Override
    public String getSinceVersion() {
        return "2.3.0";
    }
}
