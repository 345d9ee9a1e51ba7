/*
 * Exports a project's name-value pairs as a JSON object and imports them back, either replacing
 * the stored pairs or merging in only the keys the project lacks. Delete stores an empty map.
 * Storage errors and unparsable JSON are rethrown as RuntimeException.
 */
package ch.lorlenix.jira.jsu.integration.cmj.handlers;

import ch.lorlenix.jira.jsu.service.ProjectNameValuePairsService;

import com.atlassian.jira.project.Project;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.ImportMode;
import com.botronsoft.cmj.spi.configuration.project.ProjectConfigurationHandler;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsuProjectHandler implements ProjectConfigurationHandler {

  private final ProjectNameValuePairsService nvpService;

  @Inject
  public JsuProjectHandler(ProjectNameValuePairsService nvpService) {
    this.nvpService = nvpService;
  }

  @Override
  public Optional<String> exportConfiguration(Project project, ExportContext exportContext) {
    try {
      Map<String, String> projectVariables = nvpService.get(project.getId());
      JSONObject jsonConfig = new JSONObject(projectVariables);
      return Optional.of(jsonConfig.toJSONString());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void importConfiguration(String configuration, Project project, ImportContext importContext) {
    // Null or empty configuration leaves the project's pairs untouched.
    if (Strings.isNullOrEmpty(configuration)) {
      return;
    }
    Map<String, String> projectVariables;
    try {
      JSONParser jsonParser = new JSONParser();
      projectVariables = (HashMap<String, String>) jsonParser.parse(configuration);

      // RESTORE replaces the whole set, dropping any stored pair that is absent from the import.
      if(importContext.getImportMode() == ImportMode.RESTORE) {
        nvpService.save(project.getId(), projectVariables);
      } else {
        Map<String, String> existingProjectVariables = nvpService.get(project.getId());

        // Other modes keep the existing values. Example: stored {a=1} and imported {a=2, b=3}
        // saves {a=1, b=3}.
        for(String key: projectVariables.keySet()) {
          existingProjectVariables.putIfAbsent(key, projectVariables.get(key));
        }
        nvpService.save(project.getId(), existingProjectVariables);
      }
      return;
    } catch (ParseException | IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void deleteConfiguration(Project project) {
    try {
      // Clears every pair by saving an empty map under the project id.
      nvpService.save(project.getId(), new HashMap<>());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
