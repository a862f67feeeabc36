/*
 * Keeps egg spawning and bunny tracking in step with a player's world while the plugin is active.
 * Moving from a non-Easter world to an Easter world starts both, and moving from an Easter world
 * to a non-Easter world stops both. Moves between two Easter worlds, or between two non-Easter
 * worlds, change nothing.
 */
package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public class PlayerWorldChangeListener implements Listener {

    private final EasterHolidays plugin;

    public PlayerWorldChangeListener(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Only process if plugin is active
        if (!plugin.isActive()) {
            // While inactive, nothing is started or stopped, whichever worlds are involved.
            return;
        }

        Player player = event.getPlayer();
        // getFrom is the world just left, and player.getWorld already returns the new world, since
        // the event fires after the change.
        String fromWorld = event.getFrom().getName();
        String toWorld = player.getWorld().getName();

        boolean fromIsEaster = plugin.isEasterWorld(fromWorld);
        boolean toIsEaster = plugin.isEasterWorld(toWorld);

        plugin.debug("Player " + player.getName() + " changed world: " + fromWorld + " -> " + toWorld +
                    " (from Easter: " + fromIsEaster + ", to Easter: " + toIsEaster + ")");

        // Player entered an Easter world
        if (!fromIsEaster && toIsEaster) {
            // Each manager is null-checked, so a disabled feature is skipped and the other one
            // still starts.
            if (plugin.getEasterEggManager() != null) {
                plugin.getEasterEggManager().startPlayerSpawning(player);
            }
            if (plugin.getEasterBunnyManager() != null) {
                plugin.getEasterBunnyManager().startPlayerTracking(player);
            }
            plugin.debug("Started Easter features for " + player.getName() + " in " + toWorld);
        }
        // Player left an Easter world
        else if (fromIsEaster && !toIsEaster) {
            // Mirrors the start branch, stopping whatever the entry branch would have started.
            if (plugin.getEasterEggManager() != null) {
                plugin.getEasterEggManager().stopPlayerSpawning(player);
            }
            if (plugin.getEasterBunnyManager() != null) {
                plugin.getEasterBunnyManager().stopPlayerTracking(player);
            }
            plugin.debug("Stopped Easter features for " + player.getName() + " (left Easter world)");
        }
    }
}
