// Stand-in host: Bukkit's Rabbit with its coat type.
package org.bukkit.entity;

import org.bukkit.Location;

public class Rabbit extends Animals {
    public enum Type { BROWN, WHITE, BLACK, BLACK_AND_WHITE, GOLD, SALT_AND_PEPPER, THE_KILLER_BUNNY }

    /**
     * Always BROWN at spawn here, while Bukkit rabbits get a biome-based type.
     */
    private Type rabbitType = Type.BROWN;

    public Rabbit(Location location) {
        super(location, 3);
    }

    public Type getRabbitType() {
        return rabbitType;
    }

    public void setRabbitType(Type rabbitType) {
        this.rabbitType = rabbitType;
    }
}
