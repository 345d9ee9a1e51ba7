package ch.lorlenix.jira.jsu.util.field;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.ofbiz.core.entity.GenericValue;

/**
 * Class for swapping project components and versions to the ones with the same name
 * in a target project.
 */
@Scanned
public class ProjectSpecificsConverter {

    /**
     * Looked up once per class and shared by every instance, whatever its target project.
     */
    @ComponentImport
    private static final ProjectComponentManager projectComponentManager = ComponentAccessor.getProjectComponentManager();
    @ComponentImport
    private static final VersionManager versionManager = ComponentAccessor.getVersionManager();

    private final Project targetProject;

    /**
     * All lookups and created versions of this instance refer to this project's id.
     */
    public ProjectSpecificsConverter(@Nonnull Project targetProject) {
        this.targetProject = targetProject;
    }

    /**
     * Each component is looked up by name in the target project, and unmatched source components
     * are reported in the not-found set. Null or empty input yields two empty sets, never null.
     */
    public ConversionResult<ProjectComponent> swapComponents(@Nullable Collection<ProjectComponent> components) {
        Set<ProjectComponent> notFoundComponents = new HashSet<ProjectComponent>();
        Set<ProjectComponent> swappedComponents = new HashSet<ProjectComponent>(components != null ? components.size() : 0);
        if (CollectionUtils.isNotEmpty(components)) {
            for (ProjectComponent component : components) {
                ProjectComponent targetProjectComponent =
                        projectComponentManager.findByComponentName(targetProject.getId(), component.getName());
                if (targetProjectComponent == null) {
                    // no such component with that name in target project -> add component to error-set
                    notFoundComponents.add(component);
                } else {
                    swappedComponents.add(targetProjectComponent);
                }
            }
        }
        return new ConversionResult<ProjectComponent>(swappedComponents, notFoundComponents, "components");
    }

    /**
     * Swaps the given versions to the versions with the same name in the target project.
     * Versions not found in the target project are reported as not found.
     * @param oldVersions A collection of versions related to the source project
     * @return ProjectSpecificsConverter.ConversionResult
     */
    public ConversionResult<Version> swapVersions(@Nullable Collection<Version> oldVersions) {
        return swapVersions(oldVersions, false);
    }

    public ConversionResult<Version> swapOrCreateVersions(@Nullable Collection<Version> oldVersions) {
        return swapVersions(oldVersions, true);
    }

    /**
     * Each old version is matched by name in the target project. With createNotFoundVersions, a
     * missing version is created there. A CreateException only moves that version to the not-found
     * set, so one failure never aborts the rest.
     */
    private ConversionResult<Version> swapVersions(@Nullable Collection<Version> oldVersions, boolean createNotFoundVersions) {
        Set<Version> notFoundVersions = new HashSet<Version>();
        Set<Version> swappedVersions = new HashSet<Version>();
        if (CollectionUtils.isNotEmpty(oldVersions)) {
            for (Version version : oldVersions) {
                Version targetProjectVersion = versionManager.getVersion(targetProject.getId(), version.getName());
                if (targetProjectVersion == null) {
                    // no such version with that name in target project
                    if (createNotFoundVersions) {
                        // -> create and add
                        try {
                            swappedVersions.add(createCopy(version));
                        } catch (CreateException e) {
                            // so, creation didn't work -> version still not found
                            notFoundVersions.add(version);
                        }
                    } else {
                        // ignore and add version to error-set
                        notFoundVersions.add(version);
                    }
                } else {
                    // version exists in target project -> add this version to the success result set
                    swappedVersions.add(targetProjectVersion);
                }
            }
        }
        return new ConversionResult<Version>(swappedVersions, notFoundVersions, "versions");
    }


    /**
     * A null version yields null without creating anything. Otherwise the copy keeps name, start
     * and release dates, description and released flag, but belongs to the target project.
     */
    private Version createCopy(@Nullable Version version) throws CreateException {
        if (version == null) {
            return null;
        }
        return versionManager.createVersion(version.getName(), version.getStartDate(), version.getReleaseDate(),
                version.getDescription(), targetProject.getId(), null, version.isReleased());
    }


    /**
     * Class describing the outcome of an attempt to convert a set of objects from one project to another, e.g.
     * component or version converting. It has a property named "what" to describe the kind of objects
     * in the error message, e.g. "versions", "components" etc.
     */
    public static class ConversionResult<T> {
        private final Set<T> swappedObjects;
        private final Set<T> notFoundObjects;
        private final String what;

        /**
         * Both sets are kept as passed, not copied, so later changes by the caller show through
         * the getters.
         */
        public ConversionResult(@Nonnull Set<T> swappedObjects, @Nonnull Set<T> notFoundObjects, @Nonnull String what) {
            this.swappedObjects = swappedObjects;
            this.notFoundObjects = notFoundObjects;
            this.what = what;
        }

        public Set<T> getSwappedObjects() { return this.swappedObjects; }
        public Set<T> getNotFoundObjects() { return this.notFoundObjects; }

        public boolean hasNotFoundObjects() {
            return notFoundObjects.size() > 0;
        }

        /**
         * Returns "" when every object was found. Otherwise, with what = "versions" and missing
         * 1.0 and 2.0, it gives "The following versions are not available in the target project:
         * 1.0, 2.0". The order follows HashSet iteration and is not fixed.
         */
        public String getErrMsg() {
            StringBuilder msg = new StringBuilder();
            boolean first = true;
            if (hasNotFoundObjects()) {
                for (T notFoundObject : notFoundObjects) {
                    if (first) {
                        first = false;
                        msg.append("The following ").append(what).append(" are not available in the target project: ");
                    } else {
                        msg.append(", ");
                    }
                    // Versions and GenericValues print their name. Anything else relies on its
                    // toString().
                    if (notFoundObject instanceof Version) {
                        msg.append(((Version) notFoundObject).getName());
                    } else if (notFoundObject instanceof GenericValue) {
                        msg.append(((GenericValue) notFoundObject).getString("name"));
                    } else {
                        msg.append(notFoundObject);
                    }
                }
                return msg.toString();
            }
            return "";
        }

    }

}
