// Stand-in host: Bukkit's TNTPrimed: explodes after its fuse, damaging living entities near it.
package org.bukkit.entity;

import org.bukkit.Location;

public class TNTPrimed extends Entity {
    private Entity source;
    private int fuseTicks = 80;

    public TNTPrimed(Location location) {
        super(location);
    }

    public Entity getSource() {
        return source;
    }

    public void setSource(Entity source) {
        this.source = source;
    }

    public int getFuseTicks() {
        return fuseTicks;
    }

    public void setFuseTicks(int fuseTicks) {
        this.fuseTicks = fuseTicks;
    }

    @Override
    public void tick() {
        super.tick();
        if (--fuseTicks > 0) return;
        // Only living entities take damage and no blocks break, unlike Bukkit TNT.
        for (Entity e : getWorld().getNearbyEntities(getLocation(), 4, 4, 4)) {
            if (e instanceof LivingEntity living) {
                living.damage(Math.max(0, 8 - e.getLocation().distance(getLocation()) * 2), this);
            }
        }
        server().recordEffect("explosion");
        remove();
    }
}
