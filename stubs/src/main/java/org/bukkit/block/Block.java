// Stand-in host: Bukkit's Block, a view of one position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getBlockDataAt(x, y, z).getMaterial();
    }

    /**
     * No physics runs and no neighbours update, unlike Bukkit's setType, which applies physics by
     * default.
     */
    public void setType(Material type) {
        world.setBlockDataAt(x, y, z, BlockData.of(type));
    }

    public BlockData getBlockData() {
        return world.getBlockDataAt(x, y, z).clone();
    }

    public void setBlockData(BlockData data) {
        world.setBlockDataAt(x, y, z, data.clone());
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.modX, face.modY, face.modZ);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return getType() + "@" + x + "," + y + "," + z;
    }
}
