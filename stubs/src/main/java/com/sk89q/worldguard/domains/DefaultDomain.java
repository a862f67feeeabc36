// Stand-in for WorldGuard's com.sk89q.worldguard.domains.DefaultDomain: a set of player ids.
package com.sk89q.worldguard.domains;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultDomain {
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();

    public void addPlayer(UUID id) {
        players.add(id);
    }

    public boolean contains(UUID id) {
        return players.contains(id);
    }
}
