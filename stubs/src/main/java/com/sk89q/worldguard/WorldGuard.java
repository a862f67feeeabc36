// Stand-in for WorldGuard's com.sk89q.worldguard.WorldGuard: the singleton holding the platform.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

public class WorldGuard {
    private static WorldGuard instance = new WorldGuard();
    private final WorldGuardPlatform platform = new WorldGuardPlatform();

    public static WorldGuard getInstance() {
        return instance;
    }

    /**
     * WorldGuard keeps one fixed instance, but this stub lets it be replaced.
     */
    public static void setInstance(WorldGuard worldGuard) {
        instance = worldGuard;
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }
}
