package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Easter Egg Launcher Manager
 * Handles custom item behavior, reload mechanics, ammo system, and infinite ammo toggle
 */
public class EasterEggLauncherManager {

    private final EasterHolidays plugin;
    /**
     * Used as a set of projectile ids. The stored value is always true.
     */
    private final ConcurrentHashMap<UUID, Boolean> activeProjectiles = new ConcurrentHashMap<>();
    /**
     * The per-player toggle. It only takes effect together with the permission checked in
     * hasInfiniteAmmo.
     */
    private final ConcurrentHashMap<UUID, Boolean> infiniteAmmoPlayers = new ConcurrentHashMap<>();

    /**
     * These keys are namespaced by the plugin. Changing either key makes existing launchers
     * unrecognised or resets their ammo to 0.
     */
    private static final String NBT_LAUNCHER_KEY = "EasterLauncher";
    private static final String NBT_AMMO_KEY = "LauncherAmmo";

    public EasterEggLauncherManager(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    /**
     * Create the custom launcher item with ammo tracking
     */
    public ItemStack createLauncher() {
        // A new launcher starts with a full magazine at the configured size.
        return createLauncher(getMaxMagazineSize());
    }

    /**
     * Create the custom launcher item with specific ammo count
     */
    public ItemStack createLauncher(int ammo) {
        String materialStr = plugin.getConfig().getString("easterEggLauncher.itemMaterial", "SNOWBALL");

        Material baseMaterial;
        try {
            // valueOf needs the exact upper-case enum name. Any other value falls back to
            // SNOWBALL.
            baseMaterial = Material.valueOf(materialStr);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid launcher material: " + materialStr + ", using SNOWBALL");
            baseMaterial = Material.SNOWBALL;
        }

        ItemStack launcher = new ItemStack(baseMaterial, 1);
        ItemMeta meta = launcher.getItemMeta();

        // If no meta is available, the item is returned without tags and isLauncher reports false
        // for it.
        if (meta != null) {
            // Set display name from language file
            meta.setDisplayName(plugin.getLanguageManager().getMessage("launcher.item-name"));

            // Set lore from language file
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getLanguageManager().getMessage("launcher.item-description"));
            lore.add("");
            // The ammo line must stay at lore index 2 because setAmmo rewrites that index. Adding
            // lines above it would overwrite the wrong one.
            lore.add(getAmmoDisplay(ammo, getMaxMagazineSize()));
            lore.add("");
            lore.add(plugin.getLanguageManager().getMessage("launcher.item-usage-shoot"));
            lore.add(plugin.getLanguageManager().getMessage("launcher.item-usage-reload"));
            lore.add(plugin.getLanguageManager().getMessage("launcher.item-usage-hint"));
            lore.add("");
            lore.add(plugin.getLanguageManager().getMessage("launcher.item-special"));
            meta.setLore(lore);

            // Set custom model data (reads from config)
            int customModelData = plugin.getConfig().getInt("easterEggLauncher.customModelData", 2001);
            // A value of zero or less leaves custom model data unset.
            if (customModelData > 0) {
                meta.setCustomModelData(customModelData);
            }

            // Add glow effect if enabled
            if (plugin.getConfig().getBoolean("easterEggLauncher.glowing", true)) {
                // The enchantment only supplies the glint, and the flag hides its name.
                meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            // Store ammo data in NBT
            meta.getPersistentDataContainer().set(
                new NamespacedKey(plugin, NBT_AMMO_KEY),
                PersistentDataType.INTEGER,
                ammo
            );

            // Store launcher flag in NBT
            meta.getPersistentDataContainer().set(
                new NamespacedKey(plugin, NBT_LAUNCHER_KEY),
                PersistentDataType.BOOLEAN,
                true
            );

            launcher.setItemMeta(meta);
        }

        return launcher;
    }

    /**
     * Check if an item is a launcher
     */
    public boolean isLauncher(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        // Only the presence of the flag is checked, not its value.
        return meta.getPersistentDataContainer().has(
            new NamespacedKey(plugin, NBT_LAUNCHER_KEY),
            PersistentDataType.BOOLEAN
        );
    }

    /**
     * Get current ammo count from launcher
     */
    public int getAmmo(ItemStack launcher) {
        if (!isLauncher(launcher)) {
            return 0;
        }

        ItemMeta meta = launcher.getItemMeta();
        Integer ammo = meta.getPersistentDataContainer().get(
            new NamespacedKey(plugin, NBT_AMMO_KEY),
            PersistentDataType.INTEGER
        );

        // A launcher without a stored ammo value reads as empty.
        return ammo != null ? ammo : 0;
    }

    /**
     * Set ammo count on launcher and update lore
     */
    public void setAmmo(ItemStack launcher, int ammo) {
        if (!isLauncher(launcher)) {
            return;
        }

        // Clamp ammo between 0 and magazine size
        ammo = Math.max(0, Math.min(ammo, getMaxMagazineSize()));

        ItemMeta meta = launcher.getItemMeta();
        if (meta != null) {
            // Update NBT data
            meta.getPersistentDataContainer().set(
                new NamespacedKey(plugin, NBT_AMMO_KEY),
                PersistentDataType.INTEGER,
                ammo
            );

            // Update lore display
            List<String> lore = meta.getLore();
            // If the lore has fewer than 3 lines, the stored ammo still updates but the display
            // line is not rewritten.
            if (lore != null && lore.size() >= 3) {
                // Update ammo display line (index 2)
                lore.set(2, getAmmoDisplay(ammo, getMaxMagazineSize()));
                meta.setLore(lore);
            }

            launcher.setItemMeta(meta);
        }
    }

    /**
     * Consume one ammo from launcher
     * Returns true if ammo was consumed, false if no ammo left
     */
    public boolean consumeAmmo(ItemStack launcher) {
        int currentAmmo = getAmmo(launcher);
        // Non-launchers read as 0 ammo, so they never consume.
        if (currentAmmo <= 0) {
            return false;
        }

        setAmmo(launcher, currentAmmo - 1);
        return true;
    }

    /**
     * Reload launcher using eggs from player's inventory
     * Returns the number of eggs consumed
     */
    public int reload(Player player, ItemStack launcher) {
        if (!plugin.getConfig().getBoolean("easterEggLauncher.reloadWithEggs", true)) {
            player.sendMessage(
                plugin.getLanguageManager().getMessage("launcher.reload-disabled")
            );
            return 0;
        }

        int currentAmmo = getAmmo(launcher);
        int maxAmmo = getMaxMagazineSize();
        // With a magazine of 16 and 10 loaded, 6 are needed.
        int needed = maxAmmo - currentAmmo;

        if (needed <= 0) {
            player.sendMessage(
                plugin.getLanguageManager().getMessage("launcher.launcher-full",
                    currentAmmo, maxAmmo)
            );
            return 0;
        }

        // Count eggs in player's inventory
        int eggsAvailable = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            // The isLauncher check keeps a launcher whose material is EGG from counting as ammo.
            if (item != null && item.getType() == Material.EGG && !isLauncher(item)) {
                eggsAvailable += item.getAmount();
            }
        }

        if (eggsAvailable == 0) {
            player.sendMessage(
                plugin.getLanguageManager().getMessage("launcher.no-eggs")
            );
            player.sendMessage(
                plugin.getLanguageManager().getMessage("launcher.no-eggs-hint")
            );
            return 0;
        }

        // Calculate how many eggs to consume
        int toReload = Math.min(needed, eggsAvailable);
        // With 6 needed and 4 eggs available, 4 are loaded and 4 removed.
        int remaining = toReload;

        // Remove eggs from inventory
        for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.getType() == Material.EGG && !isLauncher(item)) {
                int amount = item.getAmount();
                // Whole stacks are cleared until the last one, which is only reduced.
                if (amount <= remaining) {
                    player.getInventory().setItem(i, null);
                    remaining -= amount;
                } else {
                    item.setAmount(amount - remaining);
                    remaining = 0;
                }
            }
        }

        // Update launcher ammo
        setAmmo(launcher, currentAmmo + toReload);

        // Send success message
        player.sendMessage(
            plugin.getLanguageManager().getMessage("launcher.reloaded", toReload)
        );
        player.sendMessage(
            plugin.getLanguageManager().getMessage("launcher.ammo-status",
                currentAmmo + toReload, maxAmmo)
        );

        // Play reload sound
        player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_CHAIN, 1.0f, 1.2f);
        player.playSound(player.getLocation(), Sound.ENTITY_CHICKEN_EGG, 1.0f, 0.8f);

        return toReload;
    }

    /**
     * Get formatted ammo display for lore
     */
    private String getAmmoDisplay(int current, int max) {
        // The thresholds are strict. With a magazine of 16, 9 shows green, 8 (0.5) yellow and 4
        // (0.25) red.
        double percentage = (double) current / max;
        ChatColor color;

        if (percentage > 0.5) {
            color = ChatColor.GREEN;
        } else if (percentage > 0.25) {
            color = ChatColor.YELLOW;
        } else {
            color = ChatColor.RED;
        }

        return ChatColor.GRAY + "Ammo: " + color + current
            + ChatColor.GRAY + "/" + max + " \ud83c\udfaf";
    }

    /**
     * Check if a player has infinite ammo enabled
     */
    public boolean hasInfiniteAmmo(Player player) {
        // Both the toggle and the permission are required. Losing the permission disables the
        // effect without clearing the toggle.
        return infiniteAmmoPlayers.getOrDefault(player.getUniqueId(), false)
            && player.hasPermission("easter.admin.launcher.infinite");
    }

    /**
     * Toggle infinite ammo for a player
     */
    public void toggleInfiniteAmmo(Player player) {
        UUID uuid = player.getUniqueId();
        // A player with no entry counts as off, so the first toggle turns it on.
        boolean newState = !infiniteAmmoPlayers.getOrDefault(uuid, false);
        infiniteAmmoPlayers.put(uuid, newState);
    }

    /**
     * Set infinite ammo state for a player
     */
    public void setInfiniteAmmo(Player player, boolean enabled) {
        infiniteAmmoPlayers.put(player.getUniqueId(), enabled);
    }

    /**
     * Get infinite ammo state for a player
     */
    public boolean getInfiniteAmmoState(Player player) {
        return infiniteAmmoPlayers.getOrDefault(player.getUniqueId(), false);
    }

    /**
     * Get maximum magazine size from config
     */
    public int getMaxMagazineSize() {
        // This is read on every call, so a changed size applies at once. Stored ammo above a
        // smaller size is clamped on the next setAmmo.
        return plugin.getConfig().getInt("easterEggLauncher.magazineSize", 16);
    }

    /**
     * Track a launcher projectile
     */
    public void trackProjectile(UUID projectileId) {
        activeProjectiles.put(projectileId, true);
    }

    /**
     * Check if a projectile was fired by a launcher
     */
    public boolean isLauncherProjectile(UUID projectileId) {
        return activeProjectiles.containsKey(projectileId);
    }

    /**
     * Remove projectile from tracking
     */
    public void untrackProjectile(UUID projectileId) {
        activeProjectiles.remove(projectileId);
    }

    /**
     * Cleanup tracked projectiles
     */
    public void cleanup() {
        int count = activeProjectiles.size();
        activeProjectiles.clear();
        plugin.debug("Cleared " + count + " launcher projectiles");
    }
}
