/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 * Finds, during an import, the host object that stands for an id of the imported configuration:
 * the one recorded for it in the given ReferenceCollector, or, for a recorded one, the object given
 * with map(...), which stands for an import into a host where that object has another id or name.
 * What the export did not record is not found.
 */
package com.botronsoft.cmj.spi.configuration;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ReferenceLookup {

    private final ReferenceCollector references;
    private final Map<Class<?>, Map<String, Object>> mapped = new ConcurrentHashMap<>();

    public ReferenceLookup(ReferenceCollector references) {
        this.references = references;
    }

    /** Stand-in: the import finds target for the exported id of that kind, once the export recorded it. */
    public <T> ReferenceLookup map(Class<T> kind, String id, T target) {
        mapped.computeIfAbsent(kind, k -> new ConcurrentHashMap<>()).put(id, target);
        return this;
    }

    private <T> Optional<T> find(Class<T> kind, String id) {
        Optional<T> recorded = references.find(kind, id);
        Map<String, Object> ofKind = mapped.get(kind);
        if (recorded.isPresent() && ofKind != null && ofKind.containsKey(id)) {
            return Optional.of(kind.cast(ofKind.get(id)));
        }
        return recorded;
    }

    public Optional<ApplicationUser> lookupUser(String id) {
        return find(ApplicationUser.class, id);
    }

    public Optional<Field> lookupField(String id) {
        return find(Field.class, id);
    }

    public Optional<IssueLinkType> lookupIssueLinkType(String id) {
        return find(IssueLinkType.class, id);
    }

    public Optional<Resolution> lookupResolution(String id) {
        return find(Resolution.class, id);
    }

    public Optional<IssueType> lookupIssueType(String id) {
        return find(IssueType.class, id);
    }

    public Optional<Project> lookupProject(String id) {
        return find(Project.class, id);
    }

    public Optional<Priority> lookupPriority(String id) {
        return find(Priority.class, id);
    }

    public Optional<Status> lookupStatus(String id) {
        return find(Status.class, id);
    }

    public Optional<Query> lookupQuery(String id) {
        return find(Query.class, id);
    }

    public Optional<Group> lookupGroup(String id) {
        return find(Group.class, id);
    }

    public Optional<ProjectRole> lookupProjectRole(String id) {
        return find(ProjectRole.class, id);
    }
}
