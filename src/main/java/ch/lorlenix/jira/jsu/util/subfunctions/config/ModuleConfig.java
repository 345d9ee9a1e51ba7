/*
 * Holds one configured module: its type string, whether it is enabled, and its sub-function
 * settings, all fixed at construction.
 */
package ch.lorlenix.jira.jsu.util.subfunctions.config;

public class ModuleConfig {

    private final String type;
    private final boolean enabled;
    private final SubFunctionConfig config;

    public ModuleConfig(String type, Boolean enabled, SubFunctionConfig config) {
        this.type = type;
        this.config = config;
        // A missing enabled flag counts as enabled, so only an explicit false disables the module.
        if (enabled == null) {
            this.enabled = true;
        } else {
            this.enabled = enabled;
        }
    }

    public String getType() {
        return type;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public SubFunctionConfig getConfig() {
        return config;
    }

}
