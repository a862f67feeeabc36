// Stand-in for GriefPrevention's me.ryanhamshire.GriefPrevention.Claim: an owner, the blocks from x1/z1 to x2/z2
// (inclusive, from y 0 up; ignoreHeight takes all heights) and the players trusted in it.
package me.ryanhamshire.GriefPrevention;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class Claim {
    public final UUID ownerID;
    private final String world;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final Set<UUID> trusted;

    public Claim(UUID ownerID, String world, int x1, int z1, int x2, int z2, Set<UUID> trusted) {
        this.ownerID = ownerID;
        this.world = world;
        this.minX = Math.min(x1, x2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxZ = Math.max(z1, z2);
        this.trusted = trusted;
    }

    public boolean contains(Location location, boolean ignoreHeight) {
        return location.getWorld().getName().equals(world) && (ignoreHeight || location.getY() >= 0)
            && location.getBlockX() >= minX && location.getBlockX() <= maxX
            && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
    }

    /** null when the player may use things in the claim, otherwise the reason. */
    public String allowAccess(Player player) {
        UUID id = player.getUniqueId();
        return id.equals(ownerID) || trusted.contains(id) ? null : "You don't have permission to use that in this claim.";
    }
}
