/*
 * Bridges to an optional CustomJukebox plugin entirely through reflection, so it needs no
 * compile-time dependency on it. The constructor checks once whether the integration is enabled in
 * config and the plugin is loaded, and if so stores the API singleton and sets the availability
 * flag. Each public action returns at once when that flag is false; otherwise it looks up the
 * target method by name and exact parameter types and invokes it. Reflection failures are caught
 * and logged at debug level, so a mismatched API silently does nothing.
 */
package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class JukeboxIntegrationManager {
    private final EasterHolidays plugin;
    /**
     * Set only in checkCustomJukebox and never reset, so availability is fixed when the manager is
     * built.
     */
    private boolean customJukeboxAvailable = false;
    /**
     * Holds the object returned by the API's static getInstance; it is non-null whenever
     * customJukeboxAvailable is true.
     */
    private Object customJukeboxAPI = null;

    public JukeboxIntegrationManager(EasterHolidays plugin) {
        this.plugin = plugin;
        checkCustomJukebox();
    }

    private void checkCustomJukebox() {
        if (!plugin.getConfig().getBoolean("music.customJukeboxIntegration", true)) {
            plugin.debug("CustomJukebox integration disabled in config");
            return;
        }

        Plugin customJukebox = Bukkit.getPluginManager().getPlugin("CustomJukebox");
        // A plugin that is installed but disabled is treated the same as a missing one.
        if (customJukebox != null && customJukebox.isEnabled()) {
            try {
                Class<?> apiClass = Class.forName("de.cyrevo.customjukebox.api.CustomJukeboxAPI");
                Method getInstance = apiClass.getMethod("getInstance");
                // The null receiver works because getInstance is invoked as a static method.
                customJukeboxAPI = getInstance.invoke(null);

                // A null instance leaves the integration off without logging a warning.
                if (customJukeboxAPI != null) {
                    customJukeboxAvailable = true;
                    plugin.getLogger().info("CustomJukebox integration enabled!");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to initialize CustomJukebox API: " + e.getMessage());
                plugin.debug("CustomJukebox integration failed: " + e.getClass().getSimpleName());
            }
        } else {
            plugin.debug("CustomJukebox not found - music integration disabled");
        }
    }

    public void start() {
        if (!customJukeboxAvailable) {
            return;
        }

        String playlistName = plugin.getConfig().getString("music.playlistName", "easter_ambient");

        try {
            // getMethod needs the exact parameter types, here String and primitive boolean; a
            // boxed Boolean signature would not match.
            Method playPlaylist = customJukeboxAPI.getClass().getMethod(
                    "playPlaylist", String.class, boolean.class
            );

            playPlaylist.invoke(customJukeboxAPI, playlistName, true);
            plugin.getLogger().info("Started Easter music playlist: " + playlistName);
        } catch (Exception e) {
            plugin.debug("Failed to play playlist: " + e.getMessage());
        }
    }

    public void stop() {
        if (!customJukeboxAvailable) {
            return;
        }

        try {
            Method stopAll = customJukeboxAPI.getClass().getMethod("stopAllPlaybacks");
            stopAll.invoke(customJukeboxAPI);
            plugin.getLogger().info("Stopped Easter music");
        } catch (Exception e) {
            plugin.debug("Failed to stop music: " + e.getMessage());
        }
    }

    public void playDiscAtLocation(String discId, Location location, boolean loop) {
        if (!customJukeboxAvailable) {
            return;
        }

        try {
            // The disc class is loaded only so the startPlayback signature can be matched by its
            // parameter type.
            Class<?> discClass = Class.forName("de.cyrevo.customjukebox.model.CustomDisc");
            Method getDisc = customJukeboxAPI.getClass().getMethod("getDisc", String.class);
            Object disc = getDisc.invoke(customJukeboxAPI, discId);

            // An unknown disc id returns quietly before any playback is attempted.
            if (disc == null) {
                plugin.debug("Disc not found: " + discId);
                return;
            }

            Method startPlayback = customJukeboxAPI.getClass().getMethod(
                    "startPlayback", Location.class, discClass, boolean.class
            );

            startPlayback.invoke(customJukeboxAPI, location, disc, loop);
            plugin.debug("Playing disc: " + discId);

        } catch (Exception e) {
            plugin.debug("Failed to play disc: " + e.getMessage());
        }
    }

    public boolean isAvailable() {
        return customJukeboxAvailable;
    }

    public void setVolume(float volume) {
        if (!customJukeboxAvailable) {
            return;
        }

        try {
            // Uses primitive float to match the method signature; the volume is passed on
            // unchecked.
            Method setVol = customJukeboxAPI.getClass().getMethod("setVolume", float.class);
            setVol.invoke(customJukeboxAPI, volume);
        } catch (Exception e) {
            plugin.debug("Failed to set volume: " + e.getMessage());
        }
    }
}
