// Stand-in for the WorldGuard plug-in class: at enable WorldGuard starts with an empty region container.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;

import org.bukkit.craftbukkit.StandInPlugin;

public class WorldGuardPlugin extends StandInPlugin {
    public WorldGuardPlugin() {
        super("WorldGuard", "7.0.12");
    }

    @Override
    public void onEnable() {
        WorldGuard.setInstance(new WorldGuard());
    }
}
