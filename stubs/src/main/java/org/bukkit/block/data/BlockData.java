// Stand-in host: Bukkit's BlockData, a block's material and state.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public static BlockData of(Material material) {
        // Only carrots get Ageable data here, whereas Bukkit gives wheat, potatoes and other crops
        // Ageable data too.
        return material == Material.CARROTS ? new Ageable(material) : new BlockData(material);
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return material.name();
    }
}
