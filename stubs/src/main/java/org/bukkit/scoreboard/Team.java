// Stand-in host: Bukkit's scoreboard Team (the plug-in only keeps references to teams).
package org.bukkit.scoreboard;

public interface Team {
    String getName();
}
