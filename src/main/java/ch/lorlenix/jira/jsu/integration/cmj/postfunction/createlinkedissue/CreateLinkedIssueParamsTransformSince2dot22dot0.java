/*
 * Converts the subFunctions argument of the create-linked-issue post function when a configuration
 * is exported or imported. The argument holds a JSON array of objects, and each object carries a
 * "type" and a "config". Export leaves the JSON text untouched and only registers the field ids
 * named in each entry with the export context. Import parses each entry's config, replaces its
 * field ids with the values returned by prepareFieldForImport, writes the config back into the
 * entry and stores the re-serialised array under subFunctions. Both paths merge their result with
 * the incoming args through the shared ConfigurationUtil.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.createlinkedissue;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;
import ch.lorlenix.jira.jsu.util.subfunctions.SubFunctionType;
import ch.lorlenix.jira.jsu.util.subfunctions.config.CopyFieldSubFunctionConfig;
import ch.lorlenix.jira.jsu.util.subfunctions.config.SetFieldSubFunctionConfig;
import ch.lorlenix.jira.jsu.util.subfunctions.config.SubFunctionConfig;
import ch.lorlenix.jira.jsu.util.subfunctions.parser.CopyFieldSubFunctionConfigJsonParser;
import ch.lorlenix.jira.jsu.util.subfunctions.parser.SetFieldSubFunctionConfigJsonParser;
import ch.lorlenix.jira.jsu.util.subfunctions.parser.SubFunctionConfigJsonParser;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class CreateLinkedIssueParamsTransformSince2dot22dot0 implements PostFunctionParamConverter {

    /**
     * Key of the argument that holds the JSON array; both directions read it from args and write
     * it into their result map.
     */
    private static final String SUB_FUNCTIONS = "subFunctions";

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public CreateLinkedIssueParamsTransformSince2dot22dot0(ConfigurationUtil conf) {
        configurationUtil = conf;
        workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    /**
     * Returns args merged with a map that holds only a copy of subFunctions, because the loop adds
     * nothing to that map and runs only for its prepareFieldForExport calls. For example, an array
     * with one copy entry and one SET_FIELD entry leads to three calls: source and destination for
     * the first entry, and destination for the second.
     */
    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        Map<String, String> postFunctionArgs = new HashMap<>();
        configurationUtil.copyValue(args, postFunctionArgs, SUB_FUNCTIONS);

        List<JSONObject> jsonList;

        // A blank or absent value skips parsing, so the result is just args merged with the copied
        // value.
        if (StringUtils.isNotBlank(args.get(SUB_FUNCTIONS))) {
            JSONParser jsonParser = new JSONParser();
            try {
                // The top-level JSON must be an array of objects for this cast and the loop to
                // work; malformed text leaves this method as a RuntimeException wrapping the
                // ParseException.
                jsonList = (List<JSONObject>) jsonParser.parse(args.get(SUB_FUNCTIONS));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

            for (JSONObject jsonObject : jsonList) {
                SubFunctionType subFunctionType = SubFunctionType.valueOfSubFunction((String) jsonObject.get("type"));
                JSONObject configObject = (JSONObject) jsonObject.get("config");
                SubFunctionConfigJsonParser subFunctionConfigJsonParser;
                SubFunctionConfig subFunctionConfig = null;

                // Both copy types share one parser and register their source and destination
                // fields, while SET_FIELD registers only its destination; there is no default
                // branch, so entries of any other type get no handling here.
                switch (subFunctionType) {
                    case COPY_FIELD_FROM_ORIGIN_TO_NEW:
                    case COPY_FIELD_FROM_ORIGIN_TO_ORIGIN:
                        subFunctionConfigJsonParser = new CopyFieldSubFunctionConfigJsonParser();
                        subFunctionConfig = subFunctionConfigJsonParser.parse(configObject);
                        configurationUtil.prepareFieldForExport(((CopyFieldSubFunctionConfig) subFunctionConfig).getSourceFieldId(), exportContext);
                        configurationUtil.prepareFieldForExport(subFunctionConfig.getDestinationFieldId(), exportContext);
                        break;
                    case SET_FIELD:
                        subFunctionConfigJsonParser = new SetFieldSubFunctionConfigJsonParser();
                        subFunctionConfig = subFunctionConfigJsonParser.parse(configObject);
                        configurationUtil.prepareFieldForExport(subFunctionConfig.getDestinationFieldId(), exportContext);
                }
            }
        }

        return configurationUtil.mergeArguments(args, postFunctionArgs);
    }

    /**
     * Unlike export, each recognised entry is rewritten in place inside jsonList, and the list is
     * then serialised over the subFunctions value copied at the start.
     */
    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        Map<String, String> postFunctionArgs = new HashMap<>();
        configurationUtil.copyValue(args, postFunctionArgs, SUB_FUNCTIONS);

        List<JSONObject> jsonList;
        if (StringUtils.isNotBlank(args.get(SUB_FUNCTIONS))) {
            JSONParser jsonParser = new JSONParser();
            try {
                jsonList = (List<JSONObject>) jsonParser.parse(args.get(SUB_FUNCTIONS));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

            for (JSONObject jsonObject : jsonList) {
                SubFunctionType subFunctionType = SubFunctionType.valueOfSubFunction((String) jsonObject.get("type"));
                JSONObject configObject = (JSONObject) jsonObject.get("config");
                SubFunctionConfigJsonParser subFunctionConfigJsonParser;
                SubFunctionConfig subFunctionConfig = null;

                switch (subFunctionType) {
                    case COPY_FIELD_FROM_ORIGIN_TO_NEW:
                    case COPY_FIELD_FROM_ORIGIN_TO_ORIGIN:
                        subFunctionConfigJsonParser = new CopyFieldSubFunctionConfigJsonParser();
                        // The source and destination ids are each replaced by what
                        // prepareFieldForImport returns for them. The config object is then
                        // rebuilt from the updated config and put back under "config", replacing
                        // the parsed one.
                        subFunctionConfig = subFunctionConfigJsonParser.parse(configObject);
                        ((CopyFieldSubFunctionConfig) subFunctionConfig).setSourceFieldId(configurationUtil.prepareFieldForImport(((CopyFieldSubFunctionConfig) subFunctionConfig).getSourceFieldId(), importContext));
                        subFunctionConfig.setDestinationFieldId(configurationUtil.prepareFieldForImport(subFunctionConfig.getDestinationFieldId(), importContext));
                        jsonObject.put("config", ((CopyFieldSubFunctionConfig) subFunctionConfig).toJSONObject());
                        break;
                    case SET_FIELD:
                        subFunctionConfigJsonParser = new SetFieldSubFunctionConfigJsonParser();
                        subFunctionConfig = subFunctionConfigJsonParser.parse(configObject);
                        subFunctionConfig.setDestinationFieldId(configurationUtil.prepareFieldForImport(subFunctionConfig.getDestinationFieldId(), importContext));
                        jsonObject.put("config", ((SetFieldSubFunctionConfig) subFunctionConfig).toJSONObject());
                }
            }

            // Runs only when the value was non-blank and overwrites the earlier plain copy with
            // the rewritten array; entries of other types keep their original config.
            postFunctionArgs.put(SUB_FUNCTIONS, jsonList.toString());
        }

        return configurationUtil.mergeArguments(args, postFunctionArgs);
    }

    /**
     * Version this converter reports through the PostFunctionParamConverter contract.
     */
    @Override
    public String getSinceVersion() {
        return "2.22.0";
    }
}
