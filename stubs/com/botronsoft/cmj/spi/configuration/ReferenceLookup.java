/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 * Finds, during an import, the host object that stands for an id of the imported configuration:
 * the one recorded for it in the given ReferenceCollector.
 */
package com.botronsoft.cmj.spi.configuration;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.Optional;

public class ReferenceLookup {

    private final ReferenceCollector references;

    public ReferenceLookup(ReferenceCollector references) {
        this.references = references;
    }

    public Optional<ApplicationUser> lookupUser(String id) {
        return references.find(ApplicationUser.class, id);
    }

    public Optional<Field> lookupField(String id) {
        return references.find(Field.class, id);
    }

    public Optional<IssueLinkType> lookupIssueLinkType(String id) {
        return references.find(IssueLinkType.class, id);
    }

    public Optional<Resolution> lookupResolution(String id) {
        return references.find(Resolution.class, id);
    }

    public Optional<IssueType> lookupIssueType(String id) {
        return references.find(IssueType.class, id);
    }

    public Optional<Project> lookupProject(String id) {
        return references.find(Project.class, id);
    }

    public Optional<Priority> lookupPriority(String id) {
        return references.find(Priority.class, id);
    }

    public Optional<Status> lookupStatus(String id) {
        return references.find(Status.class, id);
    }

    public Optional<Query> lookupQuery(String id) {
        return references.find(Query.class, id);
    }
}
