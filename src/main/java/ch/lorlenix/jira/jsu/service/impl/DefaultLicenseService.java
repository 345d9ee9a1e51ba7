/*
 * Turns the plugin's license, as reported by the UPM license manager, into a LicenseStateResult
 * that carries a state plus evaluation and maintenance-expiry flags. The only state is the
 * injected manager, so each call reflects the license as it stands at that moment.
 */
package ch.lorlenix.jira.jsu.service.impl;

import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.LicenseState;
import ch.lorlenix.jira.jsu.service.LicenseStateResult;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import javax.inject.Inject;
import javax.inject.Named;

@Named("licenseService")
public class DefaultLicenseService implements LicenseService {

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public DefaultLicenseService(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /*
     * (non-Javadoc)
     * @see ch.lorlenix.jira.jsu.service.LicenseService#getLicenseState()
     */
    @Override
    public LicenseStateResult getLicenseState() {
        // With no license installed, control falls through to the NO_LICENSE result, which is
        // built without evaluation or maintenance flags.
        if (pluginLicenseManager.getLicense().isDefined()) {
            final PluginLicense license = pluginLicenseManager.getLicense().get();

            if (license.getError().isDefined()) {
                // EXPIRED gets a dedicated state. Every other error value becomes OTHER_ERROR, and
                // the enum constant's name is passed along so callers can still tell the errors
                // apart.
                switch (license.getError().get()) {
                    case EXPIRED:
                        return new LicenseStateResult(LicenseState.LICENSE_EXPIRED,
                                                      license.isEvaluation(),
                                                      license.isMaintenanceExpired());
                    default:
                        return new LicenseStateResult(LicenseState.OTHER_ERROR,
                                                      license.isEvaluation(),
                                                      license.isMaintenanceExpired(),
                                                      license.getError().get().name());
                }
            } else {
                // there is a valid license
                return new LicenseStateResult(LicenseState.LICENSED, license.isEvaluation(), license.isMaintenanceExpired());
            }
        }

        return new LicenseStateResult(LicenseState.NO_LICENSE);
    }
}
