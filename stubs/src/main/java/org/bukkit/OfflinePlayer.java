// Stand-in host: Bukkit's OfflinePlayer, a player known to the server whether online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    Player getPlayer();

    boolean isOnline();

    boolean hasPlayedBefore();
}
