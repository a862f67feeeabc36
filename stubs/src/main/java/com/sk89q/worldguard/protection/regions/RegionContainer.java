// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionContainer: the regions of each world.
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegionContainer {
    private final Map<String, List<ProtectedRegion>> regions = new ConcurrentHashMap<>();

    /** Adds a region to a world (the console's `region` line). */
    public void addRegion(String world, ProtectedRegion region) {
        regions.computeIfAbsent(world, w -> new CopyOnWriteArrayList<>()).add(region);
    }

    public List<ProtectedRegion> getRegions(String world) {
        return regions.getOrDefault(world, List.of());
    }

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }
}
