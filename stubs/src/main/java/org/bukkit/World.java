// Stand-in host: Bukkit's World: a flat world (grass at y=63, dirt below, air above) with its blocks and entities.
package org.bukkit;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public class World implements WorldInfo {
    public static final int GROUND_Y = 63;
    private static final int MIN_Y = -64;

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private long time = 1000;

    public World(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = ((time % 24000) + 24000) % 24000;
    }

    public Location getSpawnLocation() {
        // Always (0, 64, 0), whereas Bukkit answers the world's stored spawn point; this world
        // offers no way to move it.
        return new Location(this, 0, GROUND_Y + 1, 0);
    }

    // ---- blocks ----

    private record Pos(int x, int y, int z) {
    }

    public synchronized BlockData getBlockDataAt(int x, int y, int z) {
        BlockData data = blocks.get(new Pos(x, y, z));
        if (data != null) return data;
        return BlockData.of(y > GROUND_Y ? Material.AIR : y == GROUND_Y ? Material.GRASS_BLOCK : Material.DIRT);
    }

    public synchronized void setBlockDataAt(int x, int y, int z, BlockData data) {
        blocks.put(new Pos(x, y, z), data);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return location.getBlock();
    }

    public synchronized int getHighestBlockYAt(int x, int z) {
        int highest = MIN_Y;
        for (Map.Entry<Pos, BlockData> e : blocks.entrySet()) {
            Pos p = e.getKey();
            if (p.x() == x && p.z() == z && p.y() > highest && !e.getValue().getMaterial().isAir()) highest = p.y();
        }
        for (int y = GROUND_Y; y > highest; y--) {
            if (!getBlockDataAt(x, y, z).getMaterial().isAir()) return y;
        }
        return highest;
    }

    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    public Block getHighestBlockAt(int x, int z) {
        return getBlockAt(x, getHighestBlockYAt(x, z), z);
    }

    public Block getHighestBlockAt(Location location) {
        return getHighestBlockAt(location.getBlockX(), location.getBlockZ());
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    // ---- entities ----

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) players.add(p);
        return players;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) result.add(type.cast(e));
        return result;
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            // Compares entity positions rather than hitboxes as Bukkit does, so a large entity
            // whose position lies just outside the box is left out.
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy
                && Math.abs(l.getZ() - at.getZ()) <= dz) {
                result.add(e);
            }
        }
        return result;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            // Only entity classes with a public constructor taking a Location can be spawned; any
            // other class fails with IllegalArgumentException.
            Constructor<T> constructor = type.getConstructor(Location.class);
            Location at = location.clone();
            at.setWorld(this);
            T entity = constructor.newInstance(at);
            addEntity(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn entity of " + type, e);
        }
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass());
    }

    public Item dropItem(Location location, ItemStack item) {
        Item entity = spawn(location, Item.class);
        entity.setItemStack(item);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return dropItem(location.clone().add(r.nextDouble(-0.25, 0.25), 0, r.nextDouble(-0.25, 0.25)), item);
    }

    // ---- effects: recorded by the host ----

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Nothing is played to players, unlike Bukkit; only a count per sound name is kept, and
        // location, volume and pitch are ignored.
        Bukkit.getServer().recordEffect("sound " + sound.name());
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        // Particles are only counted by name; location and count are ignored, and the overloads
        // below also drop their offsets, extra value and data.
        Bukkit.getServer().recordEffect("particle " + particle.name());
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
        spawnParticle(particle, location, count);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                              double extra) {
        spawnParticle(particle, location, count);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
        spawnParticle(particle, location, count);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, T data) {
        spawnParticle(particle, location, count);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        spawnParticle(particle, location, count);
    }
}
