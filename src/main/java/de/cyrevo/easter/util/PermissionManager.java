package de.cyrevo.easter.util;

import de.cyrevo.easter.EasterHolidays;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Central permission manager that handles all permission checks.
 * Supports the requirePermissionFor configuration option.
 */
public class PermissionManager {
    private final EasterHolidays plugin;
    private final Map<String, Boolean> requirePermissionMap;
    private final Map<String, String> permissionAliases;

    public PermissionManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.requirePermissionMap = new HashMap<>();
        this.permissionAliases = new HashMap<>();
        // Loaded once here. loadConfiguration() may be called again to pick up config changes.
        loadConfiguration();
    }

    /**
     * Load permission configuration from config.yml
     */
    public void loadConfiguration() {
        // Cleared first so keys removed from the config do not survive a reload.
        requirePermissionMap.clear();
        permissionAliases.clear();

        // Load which features require permissions
        ConfigurationSection permsSection = plugin.getConfig().getConfigurationSection("permissions.requirePermissionFor");
        if (permsSection != null) {
            for (String key : permsSection.getKeys(false)) {
                // Keys are lowercased to match the lowercased lookups. An entry with no boolean
                // value counts as required.
                requirePermissionMap.put(key.toLowerCase(), permsSection.getBoolean(key, true));
            }
        }

        // Setup permission aliases
        // Map feature names to hierarchical permission nodes
        permissionAliases.put("hoppad", "easter.features.hoppad");
        permissionAliases.put("launcher", "easter.features.launcher");
        permissionAliases.put("spawnegg", "easter.admin.spawnegg");
        permissionAliases.put("giveloot", "easter.admin.giveloot");
        permissionAliases.put("drops", "easter.admin.drops");
        permissionAliases.put("trail", "easter.trail");
        permissionAliases.put("challenge", "easter.challenge");
        permissionAliases.put("boss", "easter.admin.boss");
        permissionAliases.put("event", "easter.admin.event");
        permissionAliases.put("admin", "easter.admin");
    }

    /**
     * Check if a player has permission for a specific feature
     *
     * @param sender The command sender or player
     * @param feature The feature/category identifier
     * @return true if the permission is granted
     */
    public boolean hasFeaturePermission(CommandSender sender, String feature) {
        // Features are case-insensitive. A null feature throws here.
        feature = feature.toLowerCase();

        // Check if this feature requires permission
        Boolean requiresPermission = requirePermissionMap.get(feature);
        // Only an explicit false skips the check. Features absent from the map require permission.
        if (requiresPermission != null && !requiresPermission) {
            // Feature doesn't require permission
            return true;
        }

        // Get the permission node for this feature
        String permission = permissionAliases.getOrDefault(feature, "easter." + feature);

        // Check if player has the specific permission or admin permission
        if (permission.contains(".admin.")) {
            // Admin-scoped nodes accept easter.admin but not the easter.* wildcard.
            return sender.hasPermission(permission) || sender.hasPermission("easter.admin");
        }

        // Unmapped features fall back to "easter.<feature>", e.g. "foo" -> "easter.foo". Non-admin
        // nodes also accept easter.*.
        return sender.hasPermission(permission)
                || sender.hasPermission("easter.admin")
                || sender.hasPermission("easter.*");
    }

    /**
     * Check if a feature requires permissions
     *
     * @param feature The feature identifier
     * @return true if permission is required
     */
    public boolean isPermissionRequired(String feature) {
        feature = feature.toLowerCase();
        return requirePermissionMap.getOrDefault(feature, true);
    }

    /**
     * Get the permission node for a feature
     *
     * @param feature The feature identifier
     * @return The permission node string
     */
    public String getPermissionNode(String feature) {
        feature = feature.toLowerCase();
        return permissionAliases.getOrDefault(feature, "easter." + feature);
    }

    /**
     * Send no permission message if appropriate
     *
     * @param sender The sender
     * @param feature The feature
     */
    public void sendNoPermissionMessage(CommandSender sender, String feature) {
        String permission = getPermissionNode(feature);

        // Both branches send the same message. Only the required branch adds the node, and only
        // for players in debug mode.
        if (isPermissionRequired(feature)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            if (sender instanceof Player && plugin.isDebugMode()) {
                sender.sendMessage("§7Required permission: §e" + permission);
            }
        } else {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
        }
    }
}
