/*
 * Replaces vanilla shearing for sheep that the themed-mob manager marks as Rainbow Sheep. The
 * handler cancels the event, marks the sheep sheared itself, and drops 2 or 3 single wool items in
 * random colours from a nine-colour palette. It then plays particles and the shear sound and
 * messages the player. Other sheep are sheared normally.
 */
package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;

import java.util.Random;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Sheep;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Handles shearing of Rainbow Sheep
 * Drops extra colorful wool when sheared
 */
public class RainbowSheepShearListener implements Listener {

    private final EasterHolidays plugin;
    /**
     * One shared generator supplies both the wool count and each colour pick.
     */
    private final Random random = new Random();

    /**
     * The nine entries are picked uniformly, each with a 1/9 chance per item, and colours may
     * repeat within one shear.
     */
    private static final DyeColor[] RAINBOW_COLORS = {
        DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW, DyeColor.LIME,
        DyeColor.LIGHT_BLUE, DyeColor.BLUE, DyeColor.PURPLE,
        DyeColor.MAGENTA, DyeColor.PINK
    };


    public RainbowSheepShearListener(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancelling the event stops the vanilla wool drop and the vanilla sheared state, so the
     * handler sets the sheep sheared itself; without that it would keep its wool and could be
     * sheared again at once.
     */
    @EventHandler
    public void onSheepShear(PlayerShearEntityEvent event) {
        // Other entities keep vanilla shearing untouched.
        if (!(event.getEntity() instanceof Sheep)) return;

        Sheep sheep = (Sheep) event.getEntity();

        // Check if this is a Rainbow Sheep
        if (!plugin.getThemedMobManager().isRainbowSheep(sheep)) return;

        // Cancel default shearing drops
        event.setCancelled(true);

        // Mark sheep as sheared
        sheep.setSheared(true);

        // Drop rainbow wool (2-3 items)
        int woolCount = 2 + random.nextInt(2);

        // random.nextInt(2) returns 0 or 1, so woolCount is 2 or 3, each about half the time.
        for (int i = 0; i < woolCount; i++) {
            // Each item gets its own pick. Example: a count of 3 could give red, red and pink as
            // three separate drops.
            DyeColor color = RAINBOW_COLORS[random.nextInt(RAINBOW_COLORS.length)];
            Material woolType = getWoolFromColor(color);

            ItemStack wool = new ItemStack(woolType, 1);
            sheep.getWorld().dropItemNaturally(sheep.getLocation(), wool);
        }

        // Visual effect
        sheep.getWorld().spawnParticle(
            Particle.FIREWORK,
            sheep.getLocation().add(0, 1, 0),
            20,
            0.5, 0.5, 0.5,
            0.1
        );

        // Sound effect
        sheep.getWorld().playSound(
            sheep.getLocation(),
            Sound.ENTITY_SHEEP_SHEAR,
            1.0f,
            0.8f
        );

        // Message to player
        event.getPlayer().sendMessage(plugin.getLanguageManager().getMessage("rainbow-sheep.sheared"));

        plugin.debug("Rainbow Sheep sheared by " + event.getPlayer().getName());
    }

    /**
     * Covers all 16 DyeColor constants, so the switch expression compiles without a default;
     * onSheepShear only passes the nine palette colours.
     */
    private Material getWoolFromColor(DyeColor color) {
        return switch (color) {
            case WHITE -> Material.WHITE_WOOL;
            case ORANGE -> Material.ORANGE_WOOL;
            case MAGENTA -> Material.MAGENTA_WOOL;
            case LIGHT_BLUE -> Material.LIGHT_BLUE_WOOL;
            case YELLOW -> Material.YELLOW_WOOL;
            case LIME -> Material.LIME_WOOL;
            case PINK -> Material.PINK_WOOL;
            case GRAY -> Material.GRAY_WOOL;
            case LIGHT_GRAY -> Material.LIGHT_GRAY_WOOL;
            case CYAN -> Material.CYAN_WOOL;
            case PURPLE -> Material.PURPLE_WOOL;
            case BLUE -> Material.BLUE_WOOL;
            case BROWN -> Material.BROWN_WOOL;
            case GREEN -> Material.GREEN_WOOL;
            case RED -> Material.RED_WOOL;
            case BLACK -> Material.BLACK_WOOL;
        };
    }
}
