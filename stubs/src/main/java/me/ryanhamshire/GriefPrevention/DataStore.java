// Stand-in for GriefPrevention's me.ryanhamshire.GriefPrevention.DataStore: the claims, kept in memory.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;

public class DataStore {
    private final List<Claim> claims = new CopyOnWriteArrayList<>();

    /** Adds a claim (the console's `claim` line). */
    public void addClaim(Claim claim) {
        claims.add(claim);
    }

    /** The claim at a location, or null; a cached claim that still contains the location is answered first. */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        if (cachedClaim != null && cachedClaim.contains(location, ignoreHeight)) return cachedClaim;
        for (Claim claim : claims) {
            if (claim.contains(location, ignoreHeight)) return claim;
        }
        return null;
    }
}
