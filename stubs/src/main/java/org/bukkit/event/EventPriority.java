// Stand-in host: Bukkit's EventPriority, the constants the plug-in uses.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
