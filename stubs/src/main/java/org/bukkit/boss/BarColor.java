// Stand-in host: Bukkit's BarColor, the constants the plug-in uses.
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
