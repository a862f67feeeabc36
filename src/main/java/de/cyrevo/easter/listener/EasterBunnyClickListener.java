/*
 * Turns right-clicks on rabbits that the Easter bunny manager recognizes into bunny actions. The
 * normal interaction is cancelled, and the manager's click handler takes over with the clicking
 * player.
 */
package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;

import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public class EasterBunnyClickListener implements Listener {
    
    private final EasterHolidays plugin;
    
    public EasterBunnyClickListener(EasterHolidays plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityClick(PlayerInteractEntityEvent event) {
        // Other entities and ordinary rabbits return before anything is changed, so their
        // interactions proceed as usual.
        if (!(event.getRightClicked() instanceof Rabbit bunny)) {
            return;
        }
        
        Player player = event.getPlayer();
        
        // Check if it's an Easter Bunny
        if (!plugin.getEasterBunnyManager().isEasterBunny(bunny)) {
            return;
        }
        
        // Cancel interaction
        event.setCancelled(true);
        
        // Handle bunny click
        plugin.getEasterBunnyManager().handleBunnyClick(player, bunny);
    }
}
