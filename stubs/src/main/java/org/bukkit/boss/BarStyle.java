// Stand-in host: Bukkit's BarStyle, the constants the plug-in uses.
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
