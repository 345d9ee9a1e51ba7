/*
 * Collects plugin-wide settings from each registered GlobalConfigurationService into one JSON
 * object on export and hands them back on import. The constructor indexes the services by their
 * config key. Export writes one entry per service under that key. Import parses the JSON and
 * passes each value, with the import mode, to the service that has the matching key. Delete asks
 * every service to clear its setting.
 */
package ch.lorlenix.jira.jsu.integration.cmj.handlers;

import ch.lorlenix.jira.jsu.integration.cmj.GlobalConfigurationService;
import ch.lorlenix.jira.jsu.integration.cmj.globalconfig.GoogleMapApiConfigurationService;
import ch.lorlenix.jira.jsu.service.ConfigurationService;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.global.GlobalConfigurationHandler;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JsuGlobalConfigurationHandler implements GlobalConfigurationHandler {

  private static final Logger LOG = LoggerFactory.getLogger(JsuGlobalConfigurationHandler.class);

  /**
   * The map key is also the entry name in the exported JSON, so an export made under one key is
   * not matched after a service's key changes.
   */
  private final Map<String, GlobalConfigurationService> cmjConfigurationServiceMap = new HashMap<>();

  @Autowired
  public JsuGlobalConfigurationHandler(ConfigurationService jsuConfigurationService) {
    // Only the Google Maps API key service is registered; a second service returning the same key
    // would replace the first in the map.
    List<GlobalConfigurationService> configrationServiceList = Arrays.asList(new GoogleMapApiConfigurationService(jsuConfigurationService));
    for (GlobalConfigurationService configrationService : configrationServiceList) {
      cmjConfigurationServiceMap.put(configrationService.getConfigKey(), configrationService);
    }
  }

  @Override
  public Optional<String> exportConfiguration(ExportContext exportContext) {
    Map<String, String> globalConfig = new HashMap<>();
    for (GlobalConfigurationService configrationService : cmjConfigurationServiceMap.values()) {
      // Example: a stored key abc yields {"jsu.google.maps.api.key":"abc"}.
      globalConfig.put(configrationService.getConfigKey(), configrationService.exportConfig(exportContext));
    }
    JSONObject jsonConfig = new JSONObject(globalConfig);
    String serializedJsonConfig = jsonConfig.toJSONString ();
    return Optional.of(serializedJsonConfig);

  }

  @Override
  public void importConfiguration(String configuration, ImportContext importContext) {
    // Null or empty input changes nothing and raises no error.
    if (Strings.isNullOrEmpty(configuration)) {
      return;
    }
    Map<String, String> globalConfig;
    try {
      JSONParser jsonParser = new JSONParser();
      // A top-level JSON value that is not an object fails this cast with ClassCastException,
      // which the catch below does not handle.
      globalConfig = (HashMap<String, String>) jsonParser.parse(configuration);
    } catch (ParseException e) {
      LOG.warn("Failed to parse saved configuration string': " + e.getMessage(), e);
      throw new RuntimeException(e);
    }
    List<String> failedImports = new ArrayList<>();
    // Keys with no registered service are skipped without a message. A failing service is recorded
    // and the loop goes on, so the other keys are still imported.
    for (Map.Entry<String, String> config : globalConfig.entrySet()) {
      try {
        GlobalConfigurationService configrationService = cmjConfigurationServiceMap.get(config.getKey());
        if (null != configrationService) {
          configrationService.importConfig(importContext.getImportMode(), config.getValue());
        }
      } catch (Exception e) {
        LOG.warn("Failed to import configuration of key '" + config.getKey() + "': " + e.getMessage(), e);
        failedImports.add("Failed to import configuration of key '" + config.getKey() + "': " + e.getMessage() +
                "\n " +
                "Stacktrace:" + ExceptionUtils.getStackTrace(e));
      }
    }

    // Every entry has been tried by this point. All failures are reported together in one
    // exception, joined by newlines, each with its own stack trace.
    if(failedImports.size() > 0) {
      throw new RuntimeException(String.join("\n", failedImports));
    }
  }

  @Override
  public void deleteConfiguration() {
    for (GlobalConfigurationService configrationService : cmjConfigurationServiceMap.values()) {
      configrationService.deleteConfig();
    }
  }

}
