/*
 * Shows and saves the setting that turns analytics on or off. doDefault, on GET, loads the stored
 * value into the analyticsEnabled field for the form. On POST, the submitted value arrives through
 * setAnalyticsEnabled, and doExecute, which is XSRF-checked, saves it. On success doExecute posts
 * an administration event. If the configuration service fails on either path, an
 * administration-error event is posted and the exception is rethrown.
 */
package ch.lorlenix.jira.jsu.action.settings;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.ConfigurationService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.LicenseStateResult;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The server settings action.
 *
 */
@Scanned
public class JSUSettingsAction extends JiraWebActionSupport {

    private final ConfigurationService configurationService;

    private final LicenseService licenseService;

    private final AnalyticsService analyticsService;

    /**
     * Starts as false, so if the setter is never called during a submit, false is what gets saved.
     */
    private boolean analyticsEnabled = false;

    @Autowired
    public JSUSettingsAction(
            final ConfigurationService configurationService,
            final LicenseService licenseService,
            @Qualifier ("analyticsService") final AnalyticsService analyticsService
    ) {
        this.configurationService = configurationService;
        this.licenseService = licenseService;
        this.analyticsService = analyticsService;
    }

    public LicenseStateResult getLicenseState() {
        return licenseService.getLicenseState();
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void setAnalyticsEnabled(final boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.POST })
    protected String doExecute() throws Exception { // NO_UCD called by framework for page submit
        // The value is read once, so the saved setting and the logged link text always match.
        final boolean newSetting = isAnalyticsEnabled();
        try {
            configurationService.saveAnalyticsEnabledSetting(newSetting);
            // This success event is built with the ignore-analytics-setting flag, which the error
            // events leave unset. When the box is unchecked, the link text is "Settings - Disabled
            // analytics".
            analyticsService.postEvent(AnalyticsEvent.ADMINISTRATION, new AnalyticsEventInfo.Builder()
                    .setAdminPage("Settings")
                    .setCurrentUserAndTimestamp()
                    .setUserAction("click")
                    .setParameterClickedLink("Settings - " + (newSetting ? "Enabled" : "Disabled") + " analytics")
                    .setIgnoreAnalyticsSetting(true)
                    .build());
        } catch (Exception e) {
            // This event repeats the clicked-link text so the failed choice is still recorded,
            // then the original exception is rethrown.
            analyticsService.postEvent(AnalyticsEvent.ADMINISTRATION_ERROR, new AnalyticsEventInfo.Builder()
                    .setAdminPage("Setting")
                    .setCurrentUserAndTimestamp()
                    .setUserAction("click")
                    .setErrorCategory("Unable to save analytics setting")
                    .setParameterClickedLink("Settings - " + (newSetting ? "Enabled" : "Disabled") + " analytics")
                    .build());
            throw e;
        }
        // Returning INPUT shows the form again, with the field holding the value that was just
        // saved, instead of redirecting.
        return INPUT;
    }

    @Override
    @SupportedMethods({ RequestMethod.GET })
    public String doDefault() throws Exception {
        try {
            // The stored value is copied into the field that the form displays; a failure to read
            // it goes to the catch block below.
            this.setAnalyticsEnabled(configurationService.getAnalyticsEnabledSetting());
            return INPUT;
        } catch (Exception e) {
            analyticsService.postEvent(AnalyticsEvent.ADMINISTRATION_ERROR, new AnalyticsEventInfo.Builder()
                    .setAdminPage("Setting")
                    .setCurrentUserAndTimestamp()
                    .setUserAction("view")
                    .setErrorCategory("Unable to retrieve analytics setting")
                    .build());
            throw e;
        }
    }
}
