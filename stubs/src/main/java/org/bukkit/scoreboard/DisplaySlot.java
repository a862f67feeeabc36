// Stand-in host: Bukkit's DisplaySlot, the constants the plug-in uses.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
