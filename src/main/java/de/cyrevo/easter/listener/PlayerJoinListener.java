package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.util.FoliaSchedulerHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * On join this shows operators a one-time tip, loads stats and titles, and starts Easter features
 * when the join world is an Easter world.
 */
public class PlayerJoinListener implements Listener {

    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;
    /**
     * Operators already shown the tip. The set lives only in memory and is never cleared, so each
     * operator sees the tip at most once for the lifetime of this listener.
     */
    private final Set<UUID> opsNotified = new HashSet<>();

    public PlayerJoinListener(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Send resource pack tip to operators (if enabled in config)
        if (plugin.getConfig().getBoolean("resourcePackTips.enabled", true) &&
            plugin.getConfig().getBoolean("resourcePackTips.showOnJoin", true) &&
            player.isOp() && !opsNotified.contains(player.getUniqueId())) {

            // Marked before scheduling, so rejoining within the 40-tick delay does not queue a
            // second tip.
            opsNotified.add(player.getUniqueId());

            // Send tip with a delay so it appears after join message
            plugin.debug("Sending resource pack tip to OP: " + player.getName());
            scheduler.runForEntityLater(player, () -> {
                // The player may have left during the delay. In that case nothing is sent.
                if (player.isOnline()) {
                    player.sendMessage("");
                    player.sendMessage("\u00a76[TIP] \u00a7eEnhance visuals with EggLauncher Pack: \u00a7bhttps://modrinth.com/resourcepack/egglauchner");
                    player.sendMessage("");
                }
            }, 40L); // 2 seconds later
        }

        // Load player statistics if enabled
        if (plugin.getStatisticsManager() != null) {
            // Stats and titles load before the isActive check, so they load even while Easter is
            // inactive and in any world.
            plugin.getStatisticsManager().loadPlayerStats(player.getUniqueId(), player.getName());
        }

        // Load player titles if enabled
        if (plugin.getEasterTitleManager() != null) {
            plugin.getEasterTitleManager().loadPlayer(player);
        }

        // Only process if plugin is active and player is in configured Easter world
        if (!plugin.isActive()) {
            return;
        }

        // Check if player is in an Easter world
        if (plugin.isEasterWorld(player.getWorld().getName())) {
            // Start tracking this player for environmental effects
            if (plugin.getEasterEggManager() != null) {
                // Each manager is null-checked on its own, so whichever ones exist are started.
                plugin.getEasterEggManager().startPlayerSpawning(player);
            }
            if (plugin.getEasterBunnyManager() != null) {
                plugin.getEasterBunnyManager().startPlayerTracking(player);
            }
            plugin.debug("Started Easter tracking for " + player.getName() + " in world " + player.getWorld().getName());
        } else {
            plugin.debug("Player " + player.getName() + " joined in non-Easter world " + player.getWorld().getName());
        }
    }
}
