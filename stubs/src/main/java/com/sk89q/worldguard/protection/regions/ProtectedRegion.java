// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.ProtectedRegion: a cuboid from x1/z1 to
// x2/z2 (blocks, inclusive) over the full height, with members and owners.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.domains.DefaultDomain;

/**
 * WorldGuard's ProtectedRegion is abstract with cuboid and polygon subclasses; this stub is one
 * concrete class.
 */
public class ProtectedRegion {
    private final String id;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final DefaultDomain members = new DefaultDomain();
    private final DefaultDomain owners = new DefaultDomain();

    public ProtectedRegion(String id, int x1, int z1, int x2, int z2) {
        this.id = id;
        this.minX = Math.min(x1, x2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxZ = Math.max(z1, z2);
    }

    public String getId() {
        return id;
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    public DefaultDomain getMembers() {
        return members;
    }

    public DefaultDomain getOwners() {
        return owners;
    }
}
