/*
 * On quit, stops egg spawning and the rainbow trail for the player, then saves statistics and
 * titles on async tasks so the quit event does not wait for storage. Each manager is null-checked,
 * so disabled features are skipped.
 */
package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.manager.StatisticsManager;
import de.cyrevo.easter.util.FoliaSchedulerHelper;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {

    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;

    public PlayerQuitListener(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Stop tracking this player
        if (plugin.getEasterEggManager() != null) {
            plugin.getEasterEggManager().stopPlayerSpawning(player);
        }

        // Clean up rainbow trail
        if (plugin.getRainbowTrailManager() != null) {
            plugin.getRainbowTrailManager().disableTrail(player);
        }

        // Save player statistics if enabled (async to avoid blocking)
        if (plugin.getStatisticsManager() != null) {
            // The stats reference is taken on the calling thread before scheduling, and the async
            // task saves that object; when it is null nothing was loaded and nothing is saved.
            StatisticsManager.PlayerStats stats =
                plugin.getStatisticsManager().getStats(player.getUniqueId());
            if (stats != null) {
                scheduler.runAsync(() -> {
                    plugin.getStatisticsManager().savePlayerStats(stats);
                    plugin.debug("Saved statistics for " + player.getName() + " (async)");
                });
            }
        }

        // Save player titles if enabled (async to avoid blocking)
        if (plugin.getEasterTitleManager() != null) {
            // Unlike the stats, the titles are read from the Player object inside the async task.
            scheduler.runAsync(() -> {
                plugin.getEasterTitleManager().savePlayer(player);
                plugin.debug("Saved titles for " + player.getName() + " (async)");
            });
        }

        plugin.debug("Stopped Easter tracking for " + player.getName());
    }
}
