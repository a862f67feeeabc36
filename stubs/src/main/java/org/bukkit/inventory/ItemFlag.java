// Stand-in host: Bukkit's ItemFlag, the constants the plug-in uses.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
