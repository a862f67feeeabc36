// Stand-in host: Bukkit's Egg projectile.
package org.bukkit.entity;

import org.bukkit.Location;

public class Egg extends Projectile {
    public Egg(Location location) {
        super(location);
    }
}
