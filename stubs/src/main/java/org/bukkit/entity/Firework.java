// Stand-in host: Bukkit's Firework rocket with its meta; it goes off after its power's flight time.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework extends Entity {
    private FireworkMeta meta = new FireworkMeta(Material.FIREWORK_ROCKET);

    public Firework(Location location) {
        super(location);
    }

    public FireworkMeta getFireworkMeta() {
        return (FireworkMeta) meta.clone();
    }

    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = (FireworkMeta) meta.clone();
    }

    @Override
    public void tick() {
        super.tick();
        if (ticksLived >= 10 + 10 * meta.getPower()) {
            server().recordEffect("firework " + meta.getEffects().size() + " effect(s)");
            remove();
        }
    }
}
