// Stand-in host: Bukkit's Projectile: flies along its velocity each tick and hits the first block or living entity.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.Vector;

public class Projectile extends Entity {
    private Object shooter;

    protected Projectile(Location location) {
        super(location);
    }

    public Object getShooter() {
        return shooter;
    }

    public void setShooter(Object shooter) {
        this.shooter = shooter;
    }

    @Override
    public void tick() {
        super.tick();
        if (isDead()) return;
        Vector v = getVelocity();
        double length = v.length();
        int steps = Math.max(1, (int) Math.ceil(length / 0.25));
        for (int i = 1; i <= steps; i++) {
            Location at = location.clone().add(v.clone().multiply((double) i / steps));
            Entity hitEntity = null;
            for (Entity e : getWorld().getNearbyEntities(at, 0.6, 1.0, 0.6)) {
                if (e instanceof LivingEntity && e != shooter && !e.isDead()) {
                    hitEntity = e;
                    break;
                }
            }
            boolean hitBlock = at.getBlock().getType().isSolid();
            // Running below y -64 or past 200 ticks still calls ProjectileHitEvent here with no
            // entity or block, whereas Bukkit calls it only on a real hit.
            if (hitEntity != null || hitBlock || at.getY() < -64 || ticksLived > 200) {
                location = at;
                Bukkit.getPluginManager().callEvent(new ProjectileHitEvent(this, hitEntity, hitBlock ? at.getBlock() : null));
                remove();
                return;
            }
        }
        location.add(v);
        setVelocity(v.setY(v.getY() - 0.03));
    }
}
