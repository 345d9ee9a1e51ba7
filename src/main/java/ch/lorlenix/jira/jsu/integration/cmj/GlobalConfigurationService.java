package ch.lorlenix.jira.jsu.integration.cmj;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportMode;

/** This interface is expected to be implemented to enable global configuration persistence. */
public interface GlobalConfigurationService {

    /** Returns configuration data as a string value. */
    String exportConfig(ExportContext context);

    /** Imports previously saved configuration data. */
    void importConfig(ImportMode mode, String serializedBean);

    /** Removes all configuration data. */
    void deleteConfig();

    /**
     * This member takes no context, so the key cannot depend on the export or import in progress.
     */
    String getConfigKey();
}
