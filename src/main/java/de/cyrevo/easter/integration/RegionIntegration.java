package de.cyrevo.easter.integration;

import de.cyrevo.easter.EasterHolidays;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Region protection through WorldGuard and GriefPrevention.
 * Nothing spawns inside a WorldGuard region or a GriefPrevention claim, and only
 * players allowed there (region members/owners, claim owner/trusted players) may
 * interact with Easter items there.
 * Both plugins are reached through reflection, so neither is a hard dependency.
 * Each check only runs while the plugin is installed and enabled in config.yml.
 */
public class RegionIntegration {

    private final EasterHolidays plugin;

    public RegionIntegration(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks if something may spawn at a location.
     *
     * @param location The spawn location
     * @return false inside a WorldGuard region or a GriefPrevention claim
     */
    public boolean canSpawnAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return true;
        }

        Plugin worldGuard = getActivePlugin("WorldGuard", "worldGuard");
        if (worldGuard != null) {
            try {
                Collection<?> regions = getWorldGuardRegions(worldGuard, location);
                if (!regions.isEmpty()) {
                    plugin.debug("Spawn blocked by WorldGuard region at " + location);
                    return false;
                }
            } catch (Exception e) {
                plugin.debug("WorldGuard region check failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        Plugin griefPrevention = getActivePlugin("GriefPrevention", "griefPrevention");
        if (griefPrevention != null) {
            try {
                if (getGriefPreventionClaim(griefPrevention, location) != null) {
                    plugin.debug("Spawn blocked by GriefPrevention claim at " + location);
                    return false;
                }
            } catch (Exception e) {
                plugin.debug("GriefPrevention claim check failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        return true;
    }

    /**
     * Checks if a player may interact (e.g. pick up an egg) at a location.
     *
     * @param player The player
     * @param location The location of the interaction
     * @return false inside a WorldGuard region the player is no member or owner of,
     *         or inside a GriefPrevention claim the player has no access to
     */
    public boolean canInteract(Player player, Location location) {
        if (player == null || location == null || location.getWorld() == null) {
            return true;
        }

        Plugin worldGuard = getActivePlugin("WorldGuard", "worldGuard");
        if (worldGuard != null) {
            try {
                UUID playerId = player.getUniqueId();
                for (Object region : getWorldGuardRegions(worldGuard, location)) {
                    Object members = region.getClass().getMethod("getMembers").invoke(region);
                    Object owners = region.getClass().getMethod("getOwners").invoke(region);
                    boolean member = (Boolean) members.getClass().getMethod("contains", UUID.class).invoke(members, playerId);
                    boolean owner = (Boolean) owners.getClass().getMethod("contains", UUID.class).invoke(owners, playerId);
                    if (!member && !owner) {
                        plugin.debug(player.getName() + " is not a member of the WorldGuard region at " + location);
                        return false;
                    }
                }
            } catch (Exception e) {
                plugin.debug("WorldGuard interaction check failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        Plugin griefPrevention = getActivePlugin("GriefPrevention", "griefPrevention");
        if (griefPrevention != null) {
            try {
                Object claim = getGriefPreventionClaim(griefPrevention, location);
                if (claim != null) {
                    // allowAccess returns null when the player is allowed, otherwise the reason
                    Object denial = claim.getClass().getMethod("allowAccess", Player.class).invoke(claim, player);
                    if (denial != null) {
                        plugin.debug(player.getName() + " has no access to the GriefPrevention claim at " + location);
                        return false;
                    }
                }
            } catch (Exception e) {
                plugin.debug("GriefPrevention interaction check failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        return true;
    }

    /**
     * Gets the plugin if it is installed, enabled and its integration is enabled in config.yml.
     */
    private Plugin getActivePlugin(String pluginName, String configKey) {
        if (!plugin.getConfig().getBoolean("regionIntegration.enabled", true)) {
            return null;
        }
        if (!plugin.getConfig().getBoolean("regionIntegration." + configKey + ".enabled", true)) {
            return null;
        }
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);
        if (target == null || !target.isEnabled()) {
            return null;
        }
        return target;
    }

    /**
     * WorldGuard 7: the regions at a location (the global region is not included).
     */
    private Collection<?> getWorldGuardRegions(Plugin worldGuard, Location location) throws Exception {
        ClassLoader loader = worldGuard.getClass().getClassLoader();
        Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard", true, loader);
        Class<?> adapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", true, loader);
        Class<?> weLocationClass = Class.forName("com.sk89q.worldedit.util.Location", true, loader);

        Object instance = worldGuardClass.getMethod("getInstance").invoke(null);
        Object platform = instance.getClass().getMethod("getPlatform").invoke(instance);
        Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
        Object query = container.getClass().getMethod("createQuery").invoke(container);
        Object weLocation = adapterClass.getMethod("adapt", Location.class).invoke(null, location);
        Object regionSet = query.getClass().getMethod("getApplicableRegions", weLocationClass).invoke(query, weLocation);
        return (Collection<?>) regionSet.getClass().getMethod("getRegions").invoke(regionSet);
    }

    /**
     * GriefPrevention: the claim at a location, or null.
     */
    private Object getGriefPreventionClaim(Plugin griefPrevention, Location location) throws Exception {
        ClassLoader loader = griefPrevention.getClass().getClassLoader();
        Class<?> griefPreventionClass = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention", true, loader);
        Class<?> claimClass = Class.forName("me.ryanhamshire.GriefPrevention.Claim", true, loader);

        Object instance = griefPreventionClass.getField("instance").get(null);
        Field dataStoreField = griefPreventionClass.getField("dataStore");
        Object dataStore = dataStoreField.get(instance);
        return dataStoreField.getType()
                .getMethod("getClaimAt", Location.class, boolean.class, claimClass)
                .invoke(dataStore, location, true, null);
    }
}
