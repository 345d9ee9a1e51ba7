/*
 * Reads Jira configuration and returns it as lists sorted for display: projects, link ends, issue
 * types, priorities, resolutions, workflows, statuses and project component names. Each method
 * fetches its manager from ComponentAccessor on every call. The list methods copy the manager's
 * collection into a new ArrayList before sorting, so the collection the manager returned is not
 * reordered. Sort rules differ per method: some compare names ignoring case, resolutions and link
 * ends use case-sensitive String order, and priorities use their sequence.
 */
package ch.lorlenix.jira.jsu.config;

import ch.lorlenix.jira.jsu.service.LinkEnd;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class SortedConfigLists {

    /**
     * Sorts by name ignoring case; List.sort is stable, so projects whose names differ only in
     * case keep the order the manager returned.
     */
    public static List<Project> getProjectsSortedByName() {
        List<Project> projects = new ArrayList<>(getUnsortedProjects());
        projects.sort((p1, p2) -> p1.getName().compareToIgnoreCase(p2.getName()));
        return projects;
    }

    public static List<Project> getProjectsSortedByKey() {
        List<Project> projects = new ArrayList<>(getUnsortedProjects());
        projects.sort((p1, p2) -> p1.getKey().compareToIgnoreCase(p2.getKey()));
        return projects;
    }

    private static List<Project> getUnsortedProjects() {
        ProjectManager projectManager = ComponentAccessor.getProjectManager();
        return projectManager.getProjectObjects();
    }

    /**
     * @param includeAnyLinkEnd if true, then resulting list will also contain link-end "any"
     * @return the inward and outward link-ends of all link types, sorted by their user-friendly name
     */
    public static List<LinkEnd> getLinkEnds(boolean includeAnyLinkEnd) {
        IssueLinkTypeManager issueLinkTypeManager = ComponentAccessor.getComponent(IssueLinkTypeManager.class);

        Collection<IssueLinkType> issueLinkTypes = issueLinkTypeManager.getIssueLinkTypes(true);
        // The capacity covers two ends per type; the optional ANY entry needs one more slot, so
        // the list grows once for it.
        List<LinkEnd> linkEnds = new ArrayList<>(issueLinkTypes.size() * 2); // each linkType adds 2 linkEnds
        for (IssueLinkType issueLinkType : issueLinkTypes) {
            // Outward is added before inward, so after the stable sort below, two ends with the
            // same user-friendly name stay in that order.
            linkEnds.add(new LinkEnd(issueLinkType, LinkEnd.LinkDirection.OUTWARD));
            linkEnds.add(new LinkEnd(issueLinkType, LinkEnd.LinkDirection.INWARD));
        }
        if (includeAnyLinkEnd) {
            // ANY is added before sorting, so it lands at its alphabetical place among the ends
            // rather than at the top or bottom.
            linkEnds.add(LinkEnd.ANY);
        }

        // Natural String order is case-sensitive: a name starting with Z sorts before one starting
        // with a, unlike the ignore-case project sort.
        linkEnds.sort(Comparator.comparing(LinkEnd::getUserfriendlyName));
        return linkEnds;
    }

    public static List<IssueType> getIssueTypes() {
        ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
        List<IssueType> issueTypes = new ArrayList<>(constantsManager.getAllIssueTypeObjects());
        issueTypes.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return issueTypes;
    }

    public static List<Priority> getPriorities() {
        ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
        List<Priority> issuePriorities = new ArrayList<>(constantsManager.getPriorities());
        // Ordered by each priority's sequence value, not by name.
        issuePriorities.sort(Comparator.comparing(IssueConstant::getSequence));
        return issuePriorities;
    }

    public static List<Resolution> getResolutions() {
        ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
        List<Resolution> resolutions = new ArrayList<>(constantsManager.getResolutions());
        // Uses the case-sensitive natural order of names, unlike issue types and statuses, which
        // ignore case.
        resolutions.sort(Comparator.comparing(IssueConstant::getName));
        return resolutions;
    }

    public static List<JiraWorkflow> getWorkflows() {
        WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
        List<JiraWorkflow> workflows = new ArrayList<>(workflowManager.getWorkflows());
        workflows.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return workflows;
    }

    public static List<Status> getStatuses() {
        ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
        List<Status> statuses = new ArrayList<>(constantsManager.getStatuses());
        statuses.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return statuses;
    }

    /**
     * @return a sorted Set(!) of all (!) distinct project-component-names from any project (the same name may be used in
     *         different projects)
     */
    public static SortedSet<String> getAllProjectComponentNames() {
        // Starts as null, so the first project's component collection becomes the accumulator and
        // later projects are added to it with addAll; with no projects it stays null and the
        // result is an empty set.
        Collection<ProjectComponent> projectComponents = null;
        for (Project project : getUnsortedProjects()) {
            if (projectComponents == null) {
                projectComponents = getUnsortedProjectComponents(project.getId());
            } else {
                projectComponents.addAll(getUnsortedProjectComponents(project.getId()));
            }
        }
        return extractSortedUniqueName(projectComponents);
    }

    /**
     * @return a sorted Set(!) of all (!) distinct (!!) project-component-names from a single project
     */
    public static SortedSet<String> getProjectComponentNames(Long projectId) {
        return extractSortedUniqueName(getUnsortedProjectComponents(projectId));
    }

    private static Collection<ProjectComponent> getUnsortedProjectComponents(Long projectId) {
        ProjectComponentManager projectComponentManager = ComponentAccessor.getProjectComponentManager();
        return projectComponentManager.findAllForProject(projectId);
    }

    private static SortedSet<String> extractSortedUniqueName(Collection<ProjectComponent> projectComponents) {
        // TreeSet uses case-sensitive natural order, so Alpha and alpha are kept as two names,
        // while the same name from two projects is kept once.
        SortedSet<String> names = new TreeSet<>(); // a Set guarantees no duplicates!
        // Guards the null that getAllProjectComponentNames passes on when there are no projects.
        if (projectComponents != null) {
            for (ProjectComponent projectComponent : projectComponents) {
                names.add(projectComponent.getName());
            }
        }
        return names;
    }

}
