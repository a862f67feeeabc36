// Stand-in host: the shared base of the stand-in host plug-ins `--plugins=` installs (name, description, data
// folder, logger, enabled state); the host enables each one after creating it.
package org.bukkit.craftbukkit;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class StandInPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private Server server;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    protected StandInPlugin(String name, String version) {
        this.description = new PluginDescriptionFile(name, version, getClass().getName());
    }

    /** Called by the host after installing the plug-in. */
    public final void enable(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = server.createLogger(getName());
        enabled = true;
        onEnable();
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
