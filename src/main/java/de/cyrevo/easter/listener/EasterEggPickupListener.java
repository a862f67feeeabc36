package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

/**
 * Replaces the vanilla pickup of Easter eggs by players with the egg manager's own handling.
 */
public class EasterEggPickupListener implements Listener {

    private final EasterHolidays plugin;

    public EasterEggPickupListener(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onItemPickup(EntityPickupItemEvent event) {
        // Only process if the entity is a player
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();
        Item item = event.getItem();

        // Check if this is an Easter egg
        if (!plugin.getEasterEggManager().isEasterEgg(item)) {
            return;
        }

        // Check permission
        if (!player.hasPermission("easter.use")) {
            plugin.debug("Player " + player.getName() + " tried to pickup Easter egg without permission");
            event.setCancelled(true);
            return;
        }

        // Check region protection
        if (plugin.getRegionIntegration() != null && !plugin.getRegionIntegration().canInteract(player, item.getLocation())) {
            plugin.debug("Player " + player.getName() + " cannot pickup Easter egg in protected region");
            event.setCancelled(true);
            return;
        }

        // Cancel the default pickup behavior
        event.setCancelled(true);

        // Handle the egg pickup with custom logic
        plugin.getEasterEggManager().handleEggPickup(player, item);
    }
}
