// Stand-in host: Bukkit's Chicken.
package org.bukkit.entity;

import org.bukkit.Location;

public class Chicken extends Animals {
    public Chicken(Location location) {
        super(location, 4);
    }
}
