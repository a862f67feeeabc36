// Stand-in host: Bukkit's Entity, plain in-memory state of one entity in a world.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private UUID uniqueId = UUID.randomUUID();
    protected Location location;
    private Vector velocity = new Vector();
    private String customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean removed;
    private float fallDistance;
    protected int ticksLived;

    protected Entity(Location location) {
        this.location = location.clone();
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    protected void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public EntityType getType() {
        return EntityType.of(getClass());
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        World from = getWorld();
        location = target.clone();
        if (from != target.getWorld()) {
            from.removeEntity(this);
            target.getWorld().addEntity(this);
        }
        // Always true here, with no event and no vehicle or passenger check, unlike Bukkit, where
        // teleport can return false.
        return true;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public boolean isOnGround() {
        // Anything at or below one block above its column's highest block counts as on ground,
        // unlike Bukkit, where the server's collision state decides.
        return location.getY() <= getWorld().getHighestBlockYAt(location.getBlockX(), location.getBlockZ()) + 1;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public int getTicksLived() {
        return ticksLived;
    }

    public String getName() {
        return customName != null ? customName : getType().name();
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !removed;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            getWorld().removeEntity(this);
        }
    }

    /** One server tick of this entity; the host calls it. */
    public void tick() {
        ticksLived++;
    }

    protected static org.bukkit.Server server() {
        return Bukkit.getServer();
    }

    @Override
    public String toString() {
        return getType() + "#" + entityId;
    }
}
