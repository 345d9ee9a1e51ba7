/*
 * Stand-in for the host (Jira): how its search runs a parsed JQL over the issues that the
 * IssueManager holds. Used by SearchService; not part of the host API.
 */
package standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Values are compared by their string forms, without regard to case: a project by key, name or id,
 * an issue type, status, priority or resolution by name or id, a user by name or key, an option by
 * its value or id, an issue by key or id. Numbers and dates (yyyy-MM-dd or yyyy/MM/dd, optionally
 * with HH:mm) are compared as such. Every user may see every issue.
 */
public class JqlMatcher {

    private static final List<String> SYSTEM_FIELDS = Arrays.asList("key", "issuekey", "issue", "id", "project",
            "issuetype", "type", "status", "priority", "resolution", "assignee", "reporter", "creator", "summary",
            "description", "environment", "text", "labels", "created", "createddate", "updated", "updateddate",
            "duedate", "due", "resolved", "resolutiondate", "parent", "component", "fixversion", "affectedversion");
    private static final List<String> DATE_FIELDS = Arrays.asList("created", "createddate", "updated",
            "updateddate", "duedate", "due", "resolved", "resolutiondate");
    private static final List<String> DATE_FORMATS = Arrays.asList("yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd");
    private static final Pattern CUSTOM_FIELD_ID = Pattern.compile("cf\\[(\\d+)\\]", Pattern.CASE_INSENSITIVE);

    private final ApplicationUser searcher;

    /** searcher: the user for whom currentUser() stands; may be null. */
    public JqlMatcher(ApplicationUser searcher) {
        this.searcher = searcher;
    }

    /** What keeps the clause from running: unknown fields or functions, bad dates. Empty when fine. */
    public List<String> problems(Clause clause) {
        List<String> problems = new ArrayList<>();
        if (clause instanceof TerminalClause) {
            TerminalClause terminal = (TerminalClause) clause;
            String field = terminal.getName();
            if (!SYSTEM_FIELDS.contains(lower(field)) && customFields(field).isEmpty()) {
                problems.add("Field '" + field + "' does not exist or you do not have permission to view it.");
            }
            for (Operand operand : flatten(terminal.getOperand())) {
                // Only currentUser() is known here, so JQL functions that Jira provides, such as
                // membersOf() or now(), are reported as unknown.
                if (operand instanceof FunctionOperand
                        && !((FunctionOperand) operand).getName().equalsIgnoreCase("currentUser")) {
                    problems.add("Unable to find JQL function '" + ((FunctionOperand) operand).getName() + "()'.");
                }
                // Only absolute dates in the formats of DATE_FORMATS parse. Jira also accepts
                // relative dates such as "-1d" or "-2w", which are reported as invalid here.
                if (operand instanceof SingleValueOperand && DATE_FIELDS.contains(lower(field))
                        && date(((SingleValueOperand) operand).getStringValue()) == null) {
                    problems.add("Date value '" + ((SingleValueOperand) operand).getStringValue() + "' for field '"
                            + field + "' is invalid; use yyyy-MM-dd or yyyy/MM/dd, optionally with HH:mm.");
                }
            }
        } else if (clause != null) {
            for (Clause child : clause.getClauses()) {
                problems.addAll(problems(child));
            }
        }
        return problems;
    }

    /** The stored issues that the clause matches (all of them for a null clause), in key order. */
    public List<Issue> search(Clause clause) {
        List<Issue> found = new ArrayList<>();
        for (Issue issue : storedIssues()) {
            if (clause == null || matches(clause, issue)) {
                found.add(issue);
            }
        }
        found.sort(JqlMatcher::compareKeys);
        return found;
    }

    private static List<Issue> storedIssues() {
        return new ArrayList<>(ComponentAccessor.getIssueManager().getIssueObjects());
    }

    private boolean matches(Clause clause, Issue issue) {
        if (clause instanceof AndClause) {
            for (Clause child : clause.getClauses()) {
                if (!matches(child, issue)) {
                    return false;
                }
            }
            return true;
        }
        if (clause instanceof OrClause) {
            for (Clause child : clause.getClauses()) {
                if (matches(child, issue)) {
                    return true;
                }
            }
            return false;
        }
        if (clause instanceof NotClause) {
            return !matches(((NotClause) clause).getSubClause(), issue);
        }
        TerminalClause terminal = (TerminalClause) clause;
        List<Object> have = values(terminal.getName(), issue);
        List<Object> wanted = wanted(terminal.getOperand(), terminal.getName());
        switch (terminal.getOperator()) {
            case EQUALS:
            case IN:
                return isIn(have, wanted);
            case NOT_EQUALS:
            case NOT_IN:
                return !have.isEmpty() && !isIn(have, wanted);
            case IS:
                return have.isEmpty();
            case IS_NOT:
                return !have.isEmpty();
            // Jira runs ~ through its text index, with word stemming and its own wildcard rules.
            // Here each word is looked for as a plain substring of the joined values, so "bug"
            // also matches "debugger".
            case LIKE:
                return !have.isEmpty() && contains(have, wanted);
            case NOT_LIKE:
                return !have.isEmpty() && !contains(have, wanted);
            default:
                for (Object item : have) {
                    for (Object want : wanted) {
                        // Where compare gives null (for text, users, options and the like), the
                        // comparison quietly fails to match. Jira rejects >, >=, < or <= on a
                        // field that does not support them with a query error.
                        Integer order = want instanceof String ? compare(item, (String) want) : null;
                        if (order != null && fits(terminal.getOperator().getDisplayString(), order)) {
                            return true;
                        }
                    }
                }
                return false;
        }
    }

    private static boolean fits(String operator, int order) {
        switch (operator) {
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            default:
                return order <= 0;
        }
    }

    /** The values of a field on the issue, collections flattened; empty when the field has no value. */
    private static List<Object> values(String field, Issue issue) {
        switch (lower(field)) {
            case "key":
            case "issuekey":
            case "issue":
            case "id":
                return list(issue);
            case "project":
                return list(issue.getProjectObject() != null ? issue.getProjectObject() : issue.getProjectId());
            case "issuetype":
            case "type":
                return list(issue.getIssueType());
            case "status":
                return list(issue.getStatus());
            case "priority":
                return list(issue.getPriority());
            case "resolution":
                return list(issue.getResolution());
            case "assignee":
                return list(issue.getAssigneeUser());
            case "reporter":
                return list(issue.getReporterUser());
            case "creator":
                return list(issue.getCreator());
            case "summary":
                return list(issue.getSummary());
            case "description":
                return list(issue.getDescription());
            case "environment":
                return list(issue.getEnvironment());
            case "text":
                // Jira's text field also searches comments and text custom fields. Here it covers
                // only the summary, description and environment.
                return list(issue.getSummary(), issue.getDescription(), issue.getEnvironment());
            case "labels":
                return list(issue.getLabels());
            case "created":
            case "createddate":
                return list(issue.getCreated());
            case "updated":
            case "updateddate":
                return list(issue.getUpdated());
            case "duedate":
            case "due":
                return list(issue.getDueDate());
            case "resolved":
            case "resolutiondate":
                return list(issue.getResolutionDate());
            case "parent":
                return list(issue.getParentObject());
            case "component":
                return list(issue.getComponents());
            case "fixversion":
                return list(issue.getFixVersions());
            case "affectedversion":
                return list(issue.getAffectedVersions());
            default:
                List<Object> values = new ArrayList<>();
                for (CustomField customField : customFields(field)) {
                    values.addAll(list(issue.getCustomFieldValue(customField)));
                }
                return values;
        }
    }

    /** The custom fields named "cf[N]" (by id) or by their name. */
    private static List<CustomField> customFields(String field) {
        Matcher byId = CUSTOM_FIELD_ID.matcher(field);
        if (byId.matches()) {
            CustomField customField = ComponentAccessor.getCustomFieldManager()
                    .getCustomFieldObject("customfield_" + byId.group(1));
            return customField == null ? Collections.emptyList() : Collections.singletonList(customField);
        }
        List<CustomField> found = new ArrayList<>();
        for (CustomField customField : ComponentAccessor.getCustomFieldManager().getCustomFieldObjects()) {
            if (field.equalsIgnoreCase(customField.getName())) {
                found.add(customField);
            }
        }
        return found;
    }

    private static List<Object> list(Object... values) {
        List<Object> found = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Collection) {
                for (Object element : (Collection<?>) value) {
                    found.addAll(list(element));
                }
            } else if (value != null && !(value instanceof String && ((String) value).trim().isEmpty())) {
                found.add(value);
            }
        }
        return found;
    }

    /** The values asked for: strings, the searcher for currentUser(), null for EMPTY. */
    private List<Object> wanted(Operand operand, String field) {
        List<Object> wanted = new ArrayList<>();
        for (Operand single : flatten(operand)) {
            if (single instanceof EmptyOperand) {
                wanted.add(null);
            } else if (single instanceof FunctionOperand) {
                if (searcher != null) {
                    wanted.add(searcher);
                }
            } else {
                String value = ((SingleValueOperand) single).getStringValue();
                boolean unresolved = lower(field).equals("resolution") && value.equalsIgnoreCase("unresolved");
                wanted.add(unresolved ? null : value);
            }
        }
        return wanted;
    }

    private static List<Operand> flatten(Operand operand) {
        List<Operand> found = new ArrayList<>();
        if (operand instanceof MultiValueOperand) {
            for (Operand value : ((MultiValueOperand) operand).getValues()) {
                found.addAll(flatten(value));
            }
        } else if (operand != null) {
            found.add(operand);
        }
        return found;
    }

    private static boolean isIn(List<Object> have, List<Object> wanted) {
        if (have.isEmpty()) {
            return wanted.contains(null);
        }
        for (Object item : have) {
            for (Object want : wanted) {
                if (want != null && same(item, want)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean same(Object item, Object wanted) {
        if (wanted instanceof String) {
            Integer order = compare(item, (String) wanted);
            if (order != null) {
                return order == 0;
            }
        }
        for (String have : forms(item)) {
            for (String want : forms(wanted)) {
                if (have.equalsIgnoreCase(want)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Text search: every word of a wanted value is somewhere in the field's text; * and ? are dropped. */
    private static boolean contains(List<Object> have, List<Object> wanted) {
        StringBuilder text = new StringBuilder();
        for (Object item : have) {
            text.append(String.join(" ", forms(item))).append(' ');
        }
        String haystack = lower(text.toString());
        for (Object want : wanted) {
            if (want == null) {
                continue;
            }
            boolean all = true;
            for (String form : forms(want)) {
                for (String word : lower(form).replace("*", "").replace("?", "").trim().split("\\s+")) {
                    all &= haystack.contains(word);
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** How a number, date or issue compares with a value; null when the value is not of that kind. */
    private static Integer compare(Object item, String text) {
        if (item instanceof Number) {
            BigDecimal wanted = number(text);
            BigDecimal have = number(item.toString());
            return wanted == null || have == null ? null : have.compareTo(wanted);
        }
        if (item instanceof Date) {
            Date wanted = date(text);
            return wanted == null ? null : Long.compare(((Date) item).getTime(), wanted.getTime());
        }
        if (item instanceof Issue) {
            Issue issue = (Issue) item;
            BigDecimal wanted = number(text);
            if (wanted != null) {
                return issue.getId() == null ? null : BigDecimal.valueOf(issue.getId()).compareTo(wanted);
            }
            if (issue.getKey() != null && keyProject(issue.getKey()).equalsIgnoreCase(keyProject(text))
                    && keyNumber(text) != null && keyNumber(issue.getKey()) != null) {
                return keyNumber(issue.getKey()).compareTo(keyNumber(text));
            }
        }
        return null;
    }

    /** The strings by which a value can be named in a query. */
    private static List<String> forms(Object value) {
        List<Object> forms;
        if (value instanceof Issue) {
            forms = Arrays.asList(((Issue) value).getKey(), ((Issue) value).getId());
        } else if (value instanceof Project) {
            Project project = (Project) value;
            forms = Arrays.asList(project.getKey(), project.getName(), project.getId());
        } else if (value instanceof IssueConstant) {
            forms = Arrays.asList(((IssueConstant) value).getName(), ((IssueConstant) value).getId());
        } else if (value instanceof ApplicationUser) {
            forms = Arrays.asList(((ApplicationUser) value).getName(), ((ApplicationUser) value).getKey());
        } else if (value instanceof Option) {
            forms = Arrays.asList(((Option) value).getValue(), ((Option) value).getOptionId());
        } else if (value instanceof Label) {
            forms = Collections.singletonList(((Label) value).getLabel());
        } else if (value instanceof Version) {
            forms = Arrays.asList(((Version) value).getName(), ((Version) value).getId());
        } else if (value instanceof ProjectComponent) {
            forms = Arrays.asList(((ProjectComponent) value).getName(), ((ProjectComponent) value).getId());
        } else {
            forms = Collections.singletonList(value);
        }
        List<String> strings = new ArrayList<>();
        for (Object form : forms) {
            if (form != null) {
                strings.add(form.toString());
            }
        }
        return strings;
    }

    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(String text) {
        for (String format : DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text.trim(), position);
            if (date != null && position.getIndex() == text.trim().length()) {
                return date;
            }
        }
        return null;
    }

    /** Issues in key order: by project key, then by number within the project. */
    private static int compareKeys(Issue a, Issue b) {
        if (a.getKey() == null || b.getKey() == null) {
            return a.getKey() != null ? -1 : b.getKey() != null ? 1 : 0;
        }
        int byProject = keyProject(a.getKey()).compareTo(keyProject(b.getKey()));
        if (byProject != 0) {
            return byProject;
        }
        Long numberA = keyNumber(a.getKey());
        Long numberB = keyNumber(b.getKey());
        return numberA != null && numberB != null ? numberA.compareTo(numberB) : a.getKey().compareTo(b.getKey());
    }

    private static String keyProject(String key) {
        int dash = key.lastIndexOf('-');
        return dash < 0 ? key : key.substring(0, dash);
    }

    private static Long keyNumber(String key) {
        try {
            return Long.valueOf(key.substring(key.lastIndexOf('-') + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }
}
