// Stand-in for FoliaLib's class FoliaLib (com.tcoded.folialib.FoliaLib, relocated to
// de.cyrevo.easter.lib.folialib): only what EasterHolidays calls. Always picks the
// legacy Paper implementation, which schedules through Bukkit.getScheduler().
package de.cyrevo.easter.lib.folialib;

import de.cyrevo.easter.lib.folialib.impl.LegacyPaperImplementation;
import de.cyrevo.easter.lib.folialib.impl.PlatformScheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class FoliaLib {

    private final JavaPlugin plugin;
    private final PlatformScheduler scheduler;

    public FoliaLib(JavaPlugin plugin) {
        this.plugin = plugin;
        // The real FoliaLib picks its implementation by detecting the server; here it is fixed.
        this.scheduler = new LegacyPaperImplementation(this);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public PlatformScheduler getScheduler() {
        return scheduler;
    }
}
