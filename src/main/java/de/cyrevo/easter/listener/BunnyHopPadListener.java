package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class BunnyHopPadListener implements Listener {

    private final EasterHolidays plugin;

    public BunnyHopPadListener(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    /**
     * Launch players who step onto a Bunny Hop Pad
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (plugin.getBunnyHopPadManager() == null) return;

        Location to = event.getTo();
        if (to == null || to.getWorld() == null) return;

        // Only check when the player entered another block
        Location from = event.getFrom();
        if (from != null && from.getWorld() == to.getWorld()
                && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }

        Player player = event.getPlayer();

        // The pad is the block the player stands on
        Block below = to.getBlock().getRelative(0, -1, 0);
        plugin.getBunnyHopPadManager().handlePlayerLand(player, below);
    }
}
