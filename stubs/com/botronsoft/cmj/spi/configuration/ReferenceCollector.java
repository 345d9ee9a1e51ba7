/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 * Records, during an export, the host objects that the exported configuration refers to, by the
 * id the configuration uses for them.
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

public class ReferenceCollector {

    private final Map<Class<?>, Map<String, Object>> references = new ConcurrentHashMap<>();

    public void collectUser(String id, ApplicationUser user) {
        collect(ApplicationUser.class, id, user);
    }

    public void collectField(String id, Field field) {
        collect(Field.class, id, field);
    }

    public void collectIssueLinkType(String id, IssueLinkType issueLinkType) {
        collect(IssueLinkType.class, id, issueLinkType);
    }

    public void collectResolution(String id, Resolution resolution) {
        collect(Resolution.class, id, resolution);
    }

    public void collectIssueType(String id, IssueType issueType) {
        collect(IssueType.class, id, issueType);
    }

    public void collectProject(String id, Project project) {
        collect(Project.class, id, project);
    }

    public void collectPriority(String id, Priority priority) {
        collect(Priority.class, id, priority);
    }

    public void collectStatus(String id, Status status) {
        collect(Status.class, id, status);
    }

    public void collectQuery(String id, Query query) {
        collect(Query.class, id, query);
    }

    public void collectGroup(String id, Group group) {
        collect(Group.class, id, group);
    }

    public void collectProjectRole(String id, ProjectRole projectRole) {
        collect(ProjectRole.class, id, projectRole);
    }

    /** Null ids or objects are not recorded. */
    private void collect(Class<?> kind, String id, Object reference) {
        if (id != null && reference != null) {
            references.computeIfAbsent(kind, k -> new ConcurrentHashMap<>()).put(id, reference);
        }
    }

    /** The object recorded for this kind and id; ReferenceLookup reads through it. */
    <T> Optional<T> find(Class<T> kind, String id) {
        Map<String, Object> ofKind = references.get(kind);
        if (ofKind == null || id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(kind.cast(ofKind.get(id)));
    }
}
