/*
 * Translates workflow parameter maps between Jira objects and an export/import run of a
 * configuration-migration SPI. On export, each copyValueAndCollectExportRefFor* method copies one
 * parameter unchanged and registers the object it names (user, field, link type, resolution, issue
 * type, project, priority, statuses or a JQL query) with the context's reference collector. Most
 * of these methods also write that object's name under a "verifier." key. On import, the matching
 * method looks the exported id up through the context, writes the target instance's id back under
 * the same key, and passes the target name to verifyValue. verifyValue compares that name with the
 * stored verifier entry, logs any mismatch and deletes the entry. Besides the injected managers,
 * the only state shared between the two sides is those verifier entries, which travel from the
 * export output to the import input.
 */
package ch.lorlenix.jira.jsu.integration.cmj;

import ch.lorlenix.jira.jsu.service.LinkEnd;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopyDestination;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopySource;
import ch.lorlenix.jira.jsu.util.jql.JqlFieldAlias;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.parser.DefaultJqlQueryParser;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.SingleValueOperand;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state of its own beyond the final collaborators set in the constructor, so each
 * call depends only on its arguments and those managers.
 */
public class ConfigurationUtil {

    /**
     * Prefix for the extra entries that export writes alongside a parameter, holding the readable
     * name of the referenced object; for key "resolution" the entry is "verifier.resolution",
     * which import reads and then removes.
     */
    public static final String VERIFIER_PREFIX = "verifier."; // NOSONAR
    /**
     * Used only to report verifier mismatches and JQL placeholders that cannot be rewritten on
     * import.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationUtil.class);
    private final FieldManager fieldManager;
    private final UserManager userManager;
    private final ConstantsManager constantsManager;
    private final ProjectManager projectManager;
    private final JqlFieldAlias jqlFieldAlias;

    public ConfigurationUtil(
            FieldManager fieldManager,
            UserManager userManager,
            ConstantsManager constantsManager,
            ProjectManager projectManager,
            JqlFieldAlias jqlFieldAlias) {
        this.fieldManager = fieldManager;
        this.userManager = userManager;
        this.constantsManager = constantsManager;
        this.projectManager = projectManager;
        this.jqlFieldAlias = jqlFieldAlias;
    }

    /**
     * Later maps win on duplicate keys because putAll overwrites: merging {a=1} and then {a=2}
     * yields {a=2}. With no arguments the result is an empty map. The inputs are never modified.
     */
    public Map<String, String> mergeArguments(Map<String, String>... args) {
        Map<String, String> result = new HashMap<>();
        for (Map<String, String> arg : args) {
            result.putAll(arg);
        }
        return result;
    }

    public void copyValueAndCollectExportRefForUser(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ExportContext exportContext) {
        // The raw username is copied first, so it still reaches the output when no user is found.
        this.copyValue(inputArgs, outputArgs, key);
        String username = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(username)) {
            return;
        }

        // When no user has this name, no reference and no verifier entry are produced; only the
        // copied value remains.
        ApplicationUser user = this.userManager.getUserByName(username);
        if (user != null) {
            exportContext.getReferenceCollector().collectUser(user.getUsername(), user);
            // The verifier holds the username from the user object, which the import side compares
            // with the username of the looked-up user.
            outputArgs.put(VERIFIER_PREFIX + key, user.getUsername());
        }
    }

    public void copyValueAndCollectImportRefForUser(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ImportContext importContext) {
        // The plain copy is overwritten below with the mapped username whenever the key holds a
        // non-empty value.
        this.copyValue(inputArgs, outputArgs, key);
        String username = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(username)) {
            return;
        }

        Optional<ApplicationUser> user = importContext.getReferenceLookup().lookupUser(username);
        // A found user supplies its username and is verified against it. Otherwise the exported
        // name is kept and verification runs with null, which logs only if a verifier entry
        // exists.
        String mappedUsername = user.map(u -> {
                    verifyValue(inputArgs, key, u.getUsername());
                    return u.getUsername();
                })
                .orElseGet(() -> {
                    verifyValue(inputArgs, key, null);
                    return username;
                });

        outputArgs.put(key, mappedUsername);
    }

    public void copyValueAndCollectExportRefForField(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ExportContext exportContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String fieldId = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(fieldId)) {
            return;
        }

        // Names of SpecialCopySource or SpecialCopyDestination constants are pseudo-fields rather
        // than Jira fields, so they get neither a reference nor a verifier entry.
        if (!EnumUtils.isValidEnum(SpecialCopySource.class, fieldId)
                && !EnumUtils.isValidEnum(SpecialCopyDestination.class, fieldId)) {
            Field field = this.fieldManager.getField(fieldId);
            if (field != null) {
                exportContext.getReferenceCollector().collectField(fieldId, field);
                outputArgs.put(VERIFIER_PREFIX + key, field.getName());
            } else {
                // An id that resolves to no field still gets a verifier entry equal to the id
                // itself. This matches the import fallback, which verifies against fieldId when
                // its lookup fails.
                outputArgs.put(VERIFIER_PREFIX + key, fieldId);
            }
        }
    }

    public void copyValueAndCollectImportRefForField(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ImportContext importContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String fieldId = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(fieldId)) {
            return;
        }

        // Special pseudo-field names pass through unchanged and skip verification, matching
        // export, which never wrote a verifier entry for them.
        if (EnumUtils.isValidEnum(SpecialCopySource.class, fieldId)
                || EnumUtils.isValidEnum(SpecialCopyDestination.class, fieldId)) {
            outputArgs.put(key, fieldId);
            return;
        }

        Optional<Field> field = importContext.getReferenceLookup().lookupField(fieldId);
        // Verification uses the target field's name, but the stored value is the target field's
        // id.
        String mappedFieldId = field.map(f -> {
                    verifyValue(inputArgs, key, f.getName());
                    return f.getId();
                })
                .orElseGet(() -> {
                    verifyValue(inputArgs, key, fieldId);
                    return fieldId;
                });

        outputArgs.put(key, mappedFieldId);
    }

    public void copyValueAndCollectExportRefForLinkEnd(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ExportContext exportContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String linkEndString = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(linkEndString)) {
            return;
        }

        // The return value is ignored, so the output keeps the exported link end string unchanged;
        // only the link type reference is collected.
        this.prepareLinkEndForExport(linkEndString, exportContext);
    }

    /**
     * Resolves the string to a LinkEnd; when both it and its link type exist, the type is
     * registered under its numeric id as a string and the link end's config id is returned.
     * Otherwise the input comes back unchanged.
     */
    public String prepareLinkEndForExport(String linkEndString, ExportContext exportContext) {
        LinkEnd linkEnd = WorkflowParamsUtil.getLinkEnd(linkEndString);
        if (null != linkEnd && null != linkEnd.getLinkType()) {
            exportContext
                    .getReferenceCollector()
                    .collectIssueLinkType(String.valueOf(linkEnd.getLinkType().getId()), linkEnd.getLinkType());
            return linkEnd.getConfigId();
        }
        return linkEndString;
    }

    /**
     * Unlike the other import methods, there is no copyValue and no empty check: key is always
     * written, and a missing input passes through as null because prepareLinkEndForImport returns
     * null for null.
     */
    public void copyValueAndCollectImportRefForLinkEnd(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ImportContext importContext) {

        String linkEndString = ConfigurationUtil.getNullSafeString(inputArgs, key);
        String mappedLinkedEnd = this.prepareLinkEndForImport(linkEndString, importContext);
        outputArgs.put(key, mappedLinkedEnd);
    }

    public String prepareLinkEndForImport(String linkEndString, ImportContext importContext) {
        // The exported string holds the source's link type id and the direction ("10003:OUTWARD").
        int separator = linkEndString != null ? linkEndString.indexOf(':') : -1;
        // separator > 0 requires a non-empty id before the colon. For "10003:OUTWARD", separator
        // is 5, the lookup uses "10003" and the direction is "OUTWARD". Strings matching
        // LinkEnd.ANY are never remapped.
        if (separator > 0 && !LinkEnd.ANY.matches(linkEndString)) {
            Optional<IssueLinkType> issueLinkType = importContext
                    .getReferenceLookup()
                    .lookupIssueLinkType(linkEndString.substring(0, separator));
            if (issueLinkType.isPresent()) {
                // The direction text must be a LinkDirection constant name, since valueOf throws
                // IllegalArgumentException otherwise. If no target link type is found, the input
                // string is returned unchanged.
                LinkEnd mappedLinkEnd = new LinkEnd(issueLinkType.get(),
                        LinkEnd.LinkDirection.valueOf(linkEndString.substring(separator + 1)));
                return mappedLinkEnd.getConfigId();
            }
        }
        return linkEndString;
    }

    public void copyValueAndCollectExportRefForResolution(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ExportContext exportContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String resolutionId = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(resolutionId)) {
            return;
        }

        // Only a resolution found by id gets a reference and a verifier entry holding its name;
        // for unknown ids only the copied id remains.
        Resolution resolution = this.constantsManager.getResolution(resolutionId);
        if (resolution != null) {
            exportContext.getReferenceCollector().collectResolution(resolutionId, resolution);
            outputArgs.put(VERIFIER_PREFIX + key, resolution.getName());
        }
    }

    public void copyValueAndCollectImportRefForResolution(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ImportContext importContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String resolutionId = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(resolutionId)) {
            return;
        }

        Optional<Resolution> resolution =
                importContext.getReferenceLookup().lookupResolution(resolutionId);
        // Verification compares by name, but the target's id is stored, so the same resolution
        // name can map to a different id on the importing instance.
        String mappedResolutionId = resolution.map(f -> {
                    verifyValue(inputArgs, key, f.getName());
                    return f.getId();
                })
                .orElseGet(() -> {
                    verifyValue(inputArgs, key, null);
                    return resolutionId;
                });

        outputArgs.put(key, mappedResolutionId);
    }

    public void copyValueAndCollectExportRefForIssueType(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ExportContext exportContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String issueTypeId = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(issueTypeId)) {
            return;
        }

        // Works like the resolution case: a known issue type yields a reference under its id and a
        // verifier entry with its name.
        IssueType issueType = this.constantsManager.getIssueType(issueTypeId);
        if (issueType != null) {
            exportContext.getReferenceCollector().collectIssueType(issueTypeId, issueType);
            outputArgs.put(VERIFIER_PREFIX + key, issueType.getName());
        }
    }

    public void copyValueAndCollectImportRefForIssueType(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ImportContext importContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String issueTypeId = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(issueTypeId)) {
            return;
        }

        Optional<IssueType> issueType =
                importContext.getReferenceLookup().lookupIssueType(issueTypeId);
        // Names are verified and ids are remapped; when the lookup finds nothing, the exported id
        // is kept and verification runs against null.
        String mappedIssueTypeId = issueType.map(f -> {
                    verifyValue(inputArgs, key, f.getName());
                    return f.getId();
                })
                .orElseGet(() -> {
                    verifyValue(inputArgs, key, null);
                    return issueTypeId;
                });

        outputArgs.put(key, mappedIssueTypeId);
    }

    public void copyValueAndCollectExportRefForProject(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ExportContext exportContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String projectId = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(projectId)) {
            return;
        }

        // The id must parse as a long; a non-numeric value makes parseLong throw
        // NumberFormatException, which this method does not catch.
        Project project = this.projectManager.getProjectObj(Long.parseLong(projectId));
        if (project != null) {
            exportContext.getReferenceCollector().collectProject(projectId, project);
            outputArgs.put(VERIFIER_PREFIX + key, project.getName());
        }
    }

    public void copyValueAndCollectImportRefForProject(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ImportContext importContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String projectId = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(projectId)) {
            return;
        }

        Optional<Project> project =
                importContext.getReferenceLookup().lookupProject(projectId);
        String mappedProjectId = project.map(f -> {
                    verifyValue(inputArgs, key, f.getName());
                    // Project ids are numeric, so they are turned into a string before being
                    // stored in the parameter map.
                    return String.valueOf(f.getId());
                })
                .orElseGet(() -> {
                    verifyValue(inputArgs, key, null);
                    return projectId;
                });

        outputArgs.put(key, mappedProjectId);
    }

    public void copyValueAndCollectExportRefForPriority(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ExportContext exportContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String priorityId = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(priorityId)) {
            return;
        }

        // Priorities are fetched through getPriorityObject, with the same reference-and-verifier
        // steps as the other constants.
        Priority priority = this.constantsManager.getPriorityObject(priorityId);
        if (priority != null) {
            exportContext.getReferenceCollector().collectPriority(priorityId, priority);
            outputArgs.put(VERIFIER_PREFIX + key, priority.getName());
        }
    }

    public void copyValueAndCollectImportRefForPriority(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ImportContext importContext) {
        this.copyValue(inputArgs, outputArgs, key);
        String priorityId = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(priorityId)) {
            return;
        }

        Optional<Priority> priority =
                importContext.getReferenceLookup().lookupPriority(priorityId);
        String mappedPriorityId = priority.map(f -> {
                    verifyValue(inputArgs, key, f.getName());
                    // The priority id is passed through String.valueOf before being stored, like
                    // the project case.
                    return String.valueOf(f.getId());
                })
                .orElseGet(() -> {
                    verifyValue(inputArgs, key, null);
                    return priorityId;
                });

        outputArgs.put(key, mappedPriorityId);
    }

    /**
     * Skips pseudo-fields, then registers the field under fieldName when one is given and under
     * fieldId otherwise. The JQL export uses this to register placeholder aliases such as
     * "summary" instead of the field id.
     */
    public void prepareFieldForExport(String fieldId, String fieldName, ExportContext exportContext) {
        if (!EnumUtils.isValidEnum(SpecialCopySource.class, fieldId)
                && !EnumUtils.isValidEnum(SpecialCopyDestination.class, fieldId)) {
            Field field = this.fieldManager.getField(fieldId);
            exportContext.getReferenceCollector().collectField(fieldName != null ? fieldName : fieldId, field);
        }
    }

    public void prepareFieldForExport(String fieldId, ExportContext exportContext) {
        this.prepareFieldForExport(fieldId, null, exportContext);
    }

    /**
     * Remaps a single field id without any verification: pseudo-field names and ids with no match
     * on the target come back unchanged.
     */
    public String prepareFieldForImport(String fieldId, ImportContext importContext) {
        if (EnumUtils.isValidEnum(SpecialCopySource.class, fieldId)
                || EnumUtils.isValidEnum(SpecialCopyDestination.class, fieldId)) {
            return fieldId;
        }

        Optional<Field> field = importContext.getReferenceLookup().lookupField(fieldId);
        return field.map(Field::getId).orElseGet(() -> fieldId);
    }

    public void copyValueAndCollectExportRefForStatuses(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ExportContext exportContext) {
        this.copyValue(inputArgs, outputArgs, key);

        String statusIdStr = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(statusIdStr)) {
            return;
        }

        // The value holds several status ids joined by "@@", so "1@@3" becomes ["1","3"]. Verifier
        // keys append the index, so key "statuses" yields "verifier.statuses0" and
        // "verifier.statuses1". Only statuses that are found get an entry, but indices always
        // follow the split array.
        String[] statusIds = statusIdStr.split("@@");

        for (int i = 0; i < statusIds.length; i++) {
            Status status = this.constantsManager.getStatus(statusIds[i]);
            if (status != null) {
                exportContext.getReferenceCollector().collectStatus(statusIds[i], status);
                outputArgs.put(VERIFIER_PREFIX + key + i, status.getName());
            }
        }
    }

    public void copyValueAndCollectImportRefForStatuses(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ImportContext importContext) {
        this.copyValue(inputArgs, outputArgs, key);

        String statusIdStr = ConfigurationUtil.getNullSafeString(inputArgs, key);
        if (Strings.isNullOrEmpty(statusIdStr)) {
            return;
        }

        // This split matches the export one, so key + i here addresses the same verifier entry
        // written for that position.
        String[] statusIds = statusIdStr.split("@@");
        List<String> ret = new ArrayList<>();

        for (int i = 0; i < statusIds.length; i++) {
            Optional<Status> status =
                    importContext.getReferenceLookup().lookupStatus(statusIds[i]);
            // The lambdas need an effectively final copy of the loop index.
            int finalI = i;
            String mappedStatusId = status.map(f -> {
                        verifyValue(inputArgs, key + finalI, f.getName());
                        return f.getId();
                    })
                    .orElseGet(() -> {
                        verifyValue(inputArgs, key + finalI, null);
                        return statusIds[finalI];
                    });

            ret.add(mappedStatusId);
        }

        // Mapped ids keep the original order and replace the copied value, joined back with the
        // same "@@" separator.
        outputArgs.put(key, String.join("@@", ret));
    }

    public void copyValueAndCollectExportRefForJql(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ExportContext exportContext)
            throws JqlParseException {
        this.copyValue(inputArgs, outputArgs, key);

        String jql = inputArgs.get(key);
        if (Strings.isNullOrEmpty(jql)) {
            return;
        }

        // Parsing can throw JqlParseException, which propagates after the raw value has already
        // been copied into outputArgs.
        this.prepareJqlStringForExport(jql, exportContext);
    }

    public void prepareJqlStringForExport(String jqlString, ExportContext exportContext) throws JqlParseException {
        // Use a JQL parser to parse the JQL expression
        JqlQueryParser parser = new DefaultJqlQueryParser();
        // Convert the key placeholder {} to "{}" in order to pass JQL syntax check
        String placeHolderRegex = "\\{([^}]*)\\}";
        // Each {…} placeholder is wrapped in quotes so the parser sees a string literal: "project
        // = {issue.project}" becomes "project = \"{issue.project}\"".
        String transformedJql = jqlString.replaceAll(placeHolderRegex, "\"{$1}\"");
        Query query = parser.parseQuery(transformedJql);

        // Associate input JQL string with the parsed query
        exportContext.getReferenceCollector().collectQuery(jqlString, query);

        // Get all JQL clauses of the processed / parsed JQL string
        List<Clause> clauses = new ArrayList<>(query.getWhereClause().getClauses());
        // Add the root terminal criteria, when the whole JQL expression contains only one clause
        if (query.getWhereClause() instanceof TerminalClause) {
            clauses.add(query.getWhereClause());
        }
        // A TreeSet drops duplicate aliases and sorts them, so each field is registered once even
        // if several clauses use it.
        Set<String> placeHolders = new TreeSet<>();
        // Collect all key placeholders of key = "{foo.bar}" like JQL expressions
        while (!clauses.isEmpty()) {
            // Taking from the front and appending children at the end walks the whole clause tree
            // breadth-first until the list is empty.
            Clause clause = clauses.remove(0);
            if (clause instanceof TerminalClause
                    && ((TerminalClause) clause).getOperand() instanceof SingleValueOperand) {
                String value = ((SingleValueOperand) ((TerminalClause) clause).getOperand()).getStringValue();
                // skip "IS EMPTY/ IS NOT EMPTY" clauses, where no value is provided
                if (Strings.isNullOrEmpty(value)) {
                    continue;
                }
                Matcher matcher = Pattern.compile(placeHolderRegex).matcher(value);
                // Only the first placeholder in a value is used. The text inside the braces needs
                // a dot: "issue.project" yields "project", while "{foo}" has no second element and
                // the index access throws.
                if (matcher.find()) {
                    String[] keySplitted = matcher.group(1).split("\\.");
                    placeHolders.add(keySplitted[1]);
                }
            }
            clauses.addAll(clause.getClauses());
        }

        // Associate all key placeholders with the according field ids for export
        for (String field : placeHolders) {
            // jqlFieldAlias turns the alias into a field id, while the reference stays keyed by
            // the alias; import relies on that when it calls lookupField with the alias.
            this.prepareFieldForExport(this.jqlFieldAlias.getFieldId(field), field, exportContext);
        }
    }

    public void copyValueAndCollectImportRefForJql(
            Map<String, String> inputArgs,
            Map<String, String> outputArgs,
            String key,
            ImportContext importContext)
            throws JqlParseException {

        String jqlString = inputArgs.get(key);
        // Whatever prepareJqlStringForImport returns, rewritten or unchanged, is always written
        // under key, because there is no copyValue here.
        String mappedJqlString = this.prepareJqlStringForImport(jqlString, importContext);
        outputArgs.put(key, mappedJqlString);
    }

    public String prepareJqlStringForImport(String jqlString, ImportContext importContext) {
        // Get all imported field ids by referenced query
        Optional<Query> lookupQuery = importContext.getReferenceLookup().lookupQuery(jqlString);
        if (lookupQuery.isPresent()) {
            // Use exported query to rebuild JQL string
            Query query = lookupQuery.get();
            String placeHolderRegex = "\\{([^}]*)\\}";
            List<Clause> clauses = new ArrayList<>(query.getWhereClause().getClauses());
            // Add the root terminal criteria, when the whole JQL expression contains only one clause
            if (query.getWhereClause() instanceof TerminalClause) {
                clauses.add(query.getWhereClause());
            }
            while (!clauses.isEmpty()) {
                Clause clause = clauses.remove(0);
                if (clause instanceof TerminalClause
                        && ((TerminalClause) clause).getOperand() instanceof SingleValueOperand) {
                    String value = ((SingleValueOperand) ((TerminalClause) clause).getOperand()).getStringValue();
                    // skip "IS EMPTY/ IS NOT EMPTY" clauses, where no value is provided
                    if (Strings.isNullOrEmpty(value)) {
                        continue;
                    }
                    Matcher matcher = Pattern.compile(placeHolderRegex).matcher(value);
                    if (matcher.find()) {
                        // A dotless placeholder such as "{foo}" throws on keySplitted[1]. The
                        // catch logs it and leaves that text unchanged, and the walk continues
                        // with the next clause.
                        try {
                            String[] keySplitted = matcher.group(1).split("\\.");
                            String fieldName = keySplitted[1];
                            // When we have a custom field use the imported field name, which can be different to that
                            // one from import
                            if (!this.jqlFieldAlias.isSystemField(fieldName)) {
                                Optional<Field> field =
                                        importContext.getReferenceLookup().lookupField(fieldName);
                                if (field.isPresent()) {
                                    fieldName = field.get().getName();
                                }
                            }
                            // String.replace rewrites every occurrence of the placeholder text in
                            // the whole string. With a target name "Squad" for alias "Team",
                            // "{issue.Team}" becomes "{issue.Squad}".
                            jqlString = jqlString.replace(value, "{issue." + fieldName + "}");
                        } catch (Exception e) {
                            LOG.error("Can't parse field " + matcher.group(1) + "  in JQL query " + jqlString);
                        }
                    }
                }
                clauses.addAll(clause.getClauses());
            }
        }
        return jqlString;
    }

    /**
     * Returns null both for an absent key and for a null value; any other value is converted with
     * toString. The asserts run only when assertions are enabled.
     */
    public static String getNullSafeString(Map<String, ?> args, String paramName) {
        assert args != null;
        assert paramName != null;

        Object o = args.get(paramName);

        return Objects.toString(o, null);
    }

    public void copyValue(Map<String, String> source, Map<String, String> target, String key) {
        // A key that is present with a null value is copied as null. An absent key leaves target
        // untouched, so no empty entry is created.
        if (source.containsKey(key)) {
            target.put(key, source.get(key));
        }
    }

    /**
     * StringUtils.equals treats two nulls as equal, so a missing verifier entry combined with a
     * null actual value stays silent.
     */
    public void verifyValue(Map<String, String> inputArgs, String lookupKey, String actualValue) {
        String lookupValue = inputArgs.get(VERIFIER_PREFIX + lookupKey);
        if (!StringUtils.equals(lookupValue, actualValue)) {
            LOG.error(
                    "Restored value doesn't match for key " + lookupKey + ". Expected: " + lookupValue + " / Actual: "
                            + actualValue);
        }
        // The entry is removed whether or not it matched, so each checked verifier key disappears
        // from the caller's inputArgs. Verifying the same key twice compares the second time
        // against null.
        inputArgs.remove(VERIFIER_PREFIX + lookupKey);
    }
}
