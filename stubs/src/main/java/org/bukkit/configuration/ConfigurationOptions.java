// The stand-in host's version of Bukkit's org.bukkit.configuration.ConfigurationOptions.
package org.bukkit.configuration;

/** Options of a configuration: whether its defaults count as its own values when listing and saving. */
public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration configuration() {
        return configuration;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
