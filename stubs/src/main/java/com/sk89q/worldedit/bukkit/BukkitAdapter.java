// Stand-in for WorldEdit's com.sk89q.worldedit.bukkit.BukkitAdapter: Bukkit locations to WorldEdit locations.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public class BukkitAdapter {
    public static Location adapt(org.bukkit.Location location) {
        return new Location(location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }
}
