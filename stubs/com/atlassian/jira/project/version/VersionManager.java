/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.project.version;

import com.atlassian.jira.exception.CreateException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the versions of all projects in memory, by id. */
public class VersionManager {

    private final Map<Long, Version> versionsById = new LinkedHashMap<>();
    private long nextId = 10000;

    /**
     * The new version is placed last in its project; scheduleAfterVersion is not used by the
     * stand-in. A blank name, a missing project or a name taken in the project fail.
     */
    public synchronized Version createVersion(String name, Date startDate, Date releaseDate, String description,
            Long projectId, Long scheduleAfterVersion, boolean released) throws CreateException {
        if (name == null || name.trim().isEmpty()) {
            throw new CreateException("A version needs a name.");
        }
        if (projectId == null) {
            throw new CreateException("A version needs a project.");
        }
        if (getVersion(projectId, name) != null) {
            throw new CreateException("Project " + projectId + " already has a version named '" + name + "'.");
        }
        long sequence = 1;
        for (Version version : versionsById.values()) {
            if (projectId.equals(version.getProjectId())) {
                sequence++;
            }
        }
        Version version = new Version(nextId++, projectId, name);
        version.setStartDate(startDate);
        version.setReleaseDate(releaseDate);
        version.setDescription(description);
        version.setReleased(released);
        version.setSequence(sequence);
        versionsById.put(version.getId(), version);
        return version;
    }

    public synchronized Version getVersion(Long id) {
        return id == null ? null : versionsById.get(id);
    }

    /** Names are matched without regard to case within the project. */
    public synchronized Version getVersion(Long projectId, String name) {
        for (Version version : versionsById.values()) {
            if (version.getProjectId() != null && version.getProjectId().equals(projectId)
                    && version.getName() != null && version.getName().equalsIgnoreCase(name)) {
                return version;
            }
        }
        return null;
    }

    /** Unknown ids are left out. */
    public synchronized List<Version> getVersions(List<Long> ids) {
        List<Version> versions = new ArrayList<>();
        for (Long id : ids) {
            Version version = versionsById.get(id);
            if (version != null) {
                versions.add(version);
            }
        }
        return versions;
    }
}
