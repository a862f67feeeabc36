// Stand-in host: Bukkit's Sheep: wool colour and whether it is sheared.
package org.bukkit.entity;

import org.bukkit.DyeColor;
import org.bukkit.Location;

public class Sheep extends Animals {
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;

    public Sheep(Location location) {
        super(location, 8);
    }

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }

    public boolean isSheared() {
        return sheared;
    }

    public void setSheared(boolean sheared) {
        this.sheared = sheared;
    }
}
