package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Stops tracking Easter eggs that leave the world without being picked up. This only happens while
 * Easter is active.
 */
public class EasterEggDespawnListener implements Listener {

    private final EasterHolidays plugin;

    public EasterEggDespawnListener(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    /**
     * Track when Easter eggs despawn naturally
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onItemDespawn(ItemDespawnEvent event) {
        // Only process if Easter is active
        if (!plugin.isActive()) return;

        Item item = event.getEntity();

        // Only items the egg manager recognises are cleaned up. Any other despawning item passes
        // through untouched.
        if (plugin.getEasterEggManager().isEasterEgg(item)) {
            // Clean up the egg if it hasn't been picked up
            plugin.getEasterEggManager().cleanupEgg(item.getUniqueId());
            plugin.debug("Easter egg naturally despawned: " + item.getUniqueId());
        }
    }

    /**
     * Clean up Easter eggs when chunks unload
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Only process if Easter is active
        if (!plugin.isActive()) return;

        // Check all entities in the chunk
        for (Entity entity : event.getChunk().getEntities()) {
            // Eggs in a chunk that is unloading are cleaned up rather than kept for when it loads
            // again. Cancelled unloads are skipped through ignoreCancelled.
            if (entity instanceof Item) {
                Item item = (Item) entity;
                if (plugin.getEasterEggManager().isEasterEgg(item)) {
                    plugin.getEasterEggManager().cleanupEgg(item.getUniqueId());
                    plugin.debug("Easter egg in unloaded chunk: " + item.getUniqueId());
                }
            }
        }
    }
}
