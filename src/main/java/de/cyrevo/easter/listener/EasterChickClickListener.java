/*
 * Reacts to a player right-clicking a chicken that the themed-mob manager recognises as an Easter
 * Chick. It drops one egg at the chick, shows heart particles, plays the egg sound and sends a
 * localized message. A map of last-click times per chick limits each chick to one egg every five
 * seconds, whichever player clicks.
 */
package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Handles right-click interactions with Easter Chicks
 * Gives eggs and plays effects when clicked
 */
public class EasterChickClickListener implements Listener {

    private final EasterHolidays plugin;
    /**
     * Keyed by chick UUID, not by player, so all players share one five-second limit per chick;
     * entries are pruned on every accepted click.
     */
    private final Map<UUID, Long> clickCooldowns = new HashMap<>();


    public EasterChickClickListener(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChickClick(PlayerInteractEntityEvent event) {
        // Other entities are ignored, and this handler never cancels the event.
        if (!(event.getRightClicked() instanceof Chicken)) return;

        Chicken chick = (Chicken) event.getRightClicked();

        // Check if this is an Easter Chick
        if (!plugin.getThemedMobManager().isEasterChick(chick)) return;

        Player player = event.getPlayer();

        // Check cooldown (prevent spam)
        UUID chickId = chick.getUniqueId();
        long now = System.currentTimeMillis();

        if (clickCooldowns.containsKey(chickId)) {
            long lastClick = clickCooldowns.get(chickId);
            // Example: with a last click at 10000 ms, a click at 14999 gives 4999 < 5000 and is
            // ignored, while a click at 15000 goes through.
            if (now - lastClick < 5000) { // 5 second cooldown
                return;
            }
        }

        // Prunes with the same 5000 ms threshold as the check, so only entries that could no
        // longer block a click are dropped; this keeps the map to chicks clicked in the last five
        // seconds.
        clickCooldowns.values().removeIf(lastClick -> now - lastClick >= 5000); // forget ended cooldowns
        // Records the accepted click, so each stored timestamp matches exactly one egg drop below.
        clickCooldowns.put(chickId, now);

        // Drop an egg item at the chick
        ItemStack egg = new ItemStack(Material.EGG, 1);

        chick.getWorld().dropItemNaturally(chick.getLocation(), egg);

        // Visual effect
        chick.getWorld().spawnParticle(
            Particle.HEART,
            chick.getLocation().add(0, 1, 0),
            5,
            0.3, 0.3, 0.3
        );

        // Sound effect
        chick.getWorld().playSound(
            chick.getLocation(),
            Sound.ENTITY_CHICKEN_EGG,
            1.0f,
            1.2f
        );

        // Message to player
        player.sendMessage(plugin.getLanguageManager().getMessage("chick.laid-egg"));

        plugin.debug("Easter Chick gave egg to " + player.getName());
    }
}
