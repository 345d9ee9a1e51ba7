/*
 * Finds the epic link custom field by scanning all searchable fields for a custom field whose type
 * key equals EPIC_LINK_CUSTOM_FIELD_TYPE_KEY, then uses that field to read an issue's epic and to
 * search for the issues linked to an epic. Nothing is cached, so every public call except isEpic
 * repeats the field scan through the injected FieldManager. The field's absence is the signal that
 * the feature is off: isJiraSoftwareEnabled returns false, getEpic returns null and
 * getIssuesInEpic returns an empty list. isEpic does not use the field and only compares the issue
 * type name against a fixed list.
 */
package ch.lorlenix.jira.jsu.util.scope.epic;

import ch.lorlenix.jira.jsu.util.SearchResultsResolver;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EpicHelper
{
    public static final String  EPIC_LINK_CUSTOM_FIELD_TYPE_KEY     = "com.pyxis.greenhopper.jira:gh-epic-link";
    /**
     * Names accepted by isEpic; the match is an exact, case-sensitive string comparison against
     * the issue type name, so any other spelling is not treated as an epic.
     */
    public static final List<String>  EPIC_ISSUE_TYPE_NAME_VARIANCES  = Arrays.asList("에픽", "Эпик", "Eposz", "Episk", "Epika", "Epik", "Épico", "长篇故事", "エピック", "Eepos", "Epos", "Epic"); 
    public static final String  EPIC_NAME                   = "Epic Name";  

    @ComponentImport
    private final FieldManager fieldManager;
    @ComponentImport
    private final SearchService searchService;
    private final SearchResultsResolver searchResultsResolver;
      
    private final Logger log = LoggerFactory.getLogger(EpicHelper.class);

    @Autowired
    public EpicHelper(FieldManager fieldManager, SearchService searchService, SearchResultsResolver searchResultsResolver)     
    {
        this.fieldManager = fieldManager;
        this.searchService = searchService;
        this.searchResultsResolver = searchResultsResolver;
    }

    // Cycles through all searchable fields and returns the first custom field whose type
    // matches the Epic link field type ('com.pyxis.greenhopper.jira:gh-epic-link').
    private CustomField searchEpicLinkField()
    {
        for (Field field : fieldManager.getAllSearchableFields())
        {
            if (fieldManager.isCustomField(field))
            {
                CustomField cf = (CustomField) field;
                @SuppressWarnings("rawtypes") CustomFieldType cfType = cf.getCustomFieldType();
                String cfTypeKey = cfType.getKey();
                if (EPIC_LINK_CUSTOM_FIELD_TYPE_KEY.equals(cfTypeKey))
                    return (CustomField) field;
            }
        }
        // Reached when no custom field has the epic link type key; every caller treats this null
        // as the epic link feature being absent.
        return null;
    }

    /**
     * Scans the fields again on each call, so callers that need the field several times should
     * keep the result.
     */
    public CustomField getEpicLinkField()
    {
        return searchEpicLinkField();
    }

    public boolean isJiraSoftwareEnabled()
    {
        return getEpicLinkField() != null;
    }

    /**
     * Returns the epic only when the field value is an Issue; a missing field, an unset value or a
     * value of any other type all give null.
     */
    public Issue getEpic(Issue issueInEpic)
    {
        CustomField elf = getEpicLinkField();
        if (elf != null)
        {
            Object o = issueInEpic.getCustomFieldValue(getEpicLinkField());
            if (o instanceof Issue)
            {
                return (Issue)o;
            }
        }
        return null;
    }

    /**
     * Builds a JQL clause from the field's primary clause name and the epic key, e.g. a name Epic
     * Link and key ABC-1 give "Epic Link" = "ABC-1", and runs it as the given user.
     */
    public Collection<Issue> getIssuesInEpic(Issue epic, ApplicationUser searcher)
    {
        CustomField elf = getEpicLinkField();
        ClauseNames clauseNames = elf != null ? elf.getClauseNames() : null;
        // Without a usable clause name no query can be written, so the method falls through to the
        // empty list.
        if (clauseNames != null && StringUtils.isNotBlank(clauseNames.getPrimaryName()))
        {
            String jql = '"' + clauseNames.getPrimaryName() + "\" = \"" + epic.getKey() + '"';
            SearchService.ParseResult parseResult = searchService.parseQuery(searcher, jql);
            if (parseResult.isValid())
            {
                SearchRequest searchRequest = new SearchRequest(parseResult.getQuery());
                try {
                    // The unlimited pager filter returns every match in a single search rather
                    // than a first page.
                    SearchResults searchResults = searchService.search(searcher, searchRequest.getQuery(), PagerFilter.getUnlimitedFilter());
                    return searchResultsResolver.getIssues(searchResults);
                } catch (Exception e) {
                    // A failed search is logged and ends in the same empty list as an epic with no
                    // issues, so callers cannot tell the two cases apart.
                    log.warn("Failed to execute search '"+jql+"': "+e.getMessage(), e);
                }
            }
            else
            {
                log.warn("Invalid JQL query '"+jql+"'.");
            }
        }
        return Collections.emptyList();
    }

    public boolean isEpic(Issue issue)
    {
        // A null issue or a null issue type gives false instead of throwing.
        return issue != null && issue.getIssueType() != null && EPIC_ISSUE_TYPE_NAME_VARIANCES.contains(issue.getIssueType().getName());
    }

    public boolean isIssueInEpic(Issue issue)
    {
        return getEpic(issue) != null;
    }

}
