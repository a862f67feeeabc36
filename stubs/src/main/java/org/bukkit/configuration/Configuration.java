// The stand-in host's version of Bukkit's org.bukkit.configuration.Configuration.
package org.bukkit.configuration;

/** A root section that can have a default configuration behind it. */
public interface Configuration extends ConfigurationSection {

    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
