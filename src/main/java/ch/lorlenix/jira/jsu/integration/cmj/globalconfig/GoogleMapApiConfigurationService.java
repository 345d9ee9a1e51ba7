/*
 * Exports, imports and clears the stored Google Maps API key for the global configuration handler,
 * which files it under getConfigKey.
 */
package ch.lorlenix.jira.jsu.integration.cmj.globalconfig;

import ch.lorlenix.jira.jsu.integration.cmj.GlobalConfigurationService;
import ch.lorlenix.jira.jsu.service.ConfigurationService;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportMode;
import com.google.common.base.Strings;

public class GoogleMapApiConfigurationService implements GlobalConfigurationService {
  private static final String GOOGLE_MAPS_API_KEY = "jsu.google.maps.api.key";

  private final ConfigurationService configurationService;

  public GoogleMapApiConfigurationService(ConfigurationService configurationService) {
    this.configurationService = configurationService;
  }

  @Override
  public String exportConfig(ExportContext exportContext) {
    return configurationService.getGoogleMapsApiKey();
  }

  @Override
  public void importConfig(ImportMode mode, String config) {
    // RESTORE always overwrites the stored key with the imported value.
    if (mode == ImportMode.RESTORE) {
      configurationService.saveGoogleMapsApiKey(config);
    } else {
      // Other modes only fill a missing key, so a stored non-empty key survives the import.
      if(Strings.isNullOrEmpty(configurationService.getGoogleMapsApiKey())) {
        configurationService.saveGoogleMapsApiKey(config);
      }
    }
  }

  @Override
  public void deleteConfig() {
    // Clearing saves null rather than removing a separate entry.
    configurationService.saveGoogleMapsApiKey(null);
  }

  @Override
  public String getConfigKey() {
      return GOOGLE_MAPS_API_KEY;
  }
}
