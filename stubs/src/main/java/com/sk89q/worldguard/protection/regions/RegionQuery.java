// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionQuery: the regions at a location.
package com.sk89q.worldguard.protection.regions;

import java.util.LinkedHashSet;
import java.util.Set;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

public class RegionQuery {
    private final RegionContainer container;

    public RegionQuery(RegionContainer container) {
        this.container = container;
    }

    /**
     * Checks every region of the world in turn, where WorldGuard consults its region index and
     * query cache.
     */
    public ApplicableRegionSet getApplicableRegions(Location location) {
        Set<ProtectedRegion> found = new LinkedHashSet<>();
        for (ProtectedRegion region : container.getRegions(location.getWorld())) {
            if (region.contains((int) Math.floor(location.getX()), (int) Math.floor(location.getY()),
                (int) Math.floor(location.getZ()))) {
                found.add(region);
            }
        }
        return new ApplicableRegionSet(found);
    }
}
