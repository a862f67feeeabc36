package de.cyrevo.easter.util;

import java.util.Random;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Utility class for Easter spawn location finding
 */
public class SpawnUtil {
    private static final Random RANDOM = new Random();

    // Safe ground materials for spawning
    private static final Set<Material> SAFE_GROUND = Set.of(
        Material.GRASS_BLOCK,
        Material.DIRT,
        Material.PODZOL,
        Material.MYCELIUM,
        Material.SAND,
        Material.GRAVEL,
        Material.STONE,
        Material.DEEPSLATE
    );

    // Preferred ground blocks
    private static final Set<Material> PREFERRED_GROUND = Set.of(
        Material.GRASS_BLOCK
    );

    // Blocks that count as vegetation/cover
    private static final Set<Material> VEGETATION = Set.of(
        Material.SHORT_GRASS,
        Material.TALL_GRASS,
        Material.FERN,
        Material.LARGE_FERN,
        Material.DANDELION,
        Material.POPPY,
        Material.BLUE_ORCHID,
        Material.ALLIUM,
        Material.AZURE_BLUET,
        Material.RED_TULIP,
        Material.ORANGE_TULIP,
        Material.WHITE_TULIP,
        Material.PINK_TULIP,
        Material.OXEYE_DAISY,
        Material.CORNFLOWER,
        Material.LILY_OF_THE_VALLEY
    );

    /**
     * Find a safe spawn location around a center location
     *
     * @param world The world to spawn in
     * @param center The center location to search around
     * @param radius The search radius
     * @param maxAttempts Maximum number of attempts to find a safe location
     * @return A safe location, or null if none found
     */
    public static Location findSafeSpawnLocation(World world, Location center, int radius, int maxAttempts) {
        for (int i = 0; i < maxAttempts; i++) {
            // Generate random offset within radius
            int offsetX = RANDOM.nextInt(radius * 2 + 1) - radius;
            int offsetZ = RANDOM.nextInt(radius * 2 + 1) - radius;

            // The Y of center does not matter, because getHighestBlockAt picks the topmost block
            // of the column.
            Location testLoc = center.clone().add(offsetX, 0, offsetZ);
            Block surface = world.getHighestBlockAt(testLoc);

            if (isSafeSpawnLocation(surface.getLocation())) {
                // Adding 1 stands the spawn on top of the ground block, and 0.5 centres it
                // horizontally.
                return surface.getLocation().add(0.5, 1, 0.5); // Center of block
            }
        }

        // Reached after maxAttempts misses. A maxAttempts of 0 or less returns null at once.
        return null;
    }

    /**
     * Find a spawn location specifically on grass blocks
     *
     * @param world The world to spawn in
     * @param center The center location to search around
     * @param radius The search radius
     * @param maxAttempts Maximum number of attempts
     * @return A grass location, or null if none found
     */
    public static Location findGrassBlockSpawnLocation(World world, Location center, int radius, int maxAttempts) {
        for (int i = 0; i < maxAttempts; i++) {
            // Generate random offset within radius
            int offsetX = RANDOM.nextInt(radius * 2 + 1) - radius;
            int offsetZ = RANDOM.nextInt(radius * 2 + 1) - radius;

            Location testLoc = center.clone().add(offsetX, 0, offsetZ);
            Block surface = world.getHighestBlockAt(testLoc);

            // Must be grass block
            if (surface.getType() == org.bukkit.Material.GRASS_BLOCK) {
                // Check that there's vegetation or nothing above
                Block above = surface.getRelative(0, 1, 0);
                // Grass spawns accept air or vegetation directly above. Unlike
                // isSafeSpawnLocation, there is no headroom or liquid check.
                if (VEGETATION.contains(above.getType()) || above.getType().isAir()) {
                    return surface.getLocation().add(0.5, 1, 0.5);
                }
            }
        }

        return null;
    }

    /**
     * Check if a location is safe for spawning
     * Safe means: suitable ground, free space above, no liquid next to the ground block
     */
    private static boolean isSafeSpawnLocation(Location loc) {
        // loc is the ground block itself, not the point the spawn will stand on.
        Block ground = loc.getBlock();
        Block above1 = ground.getRelative(0, 1, 0);
        Block above2 = ground.getRelative(0, 2, 0);

        // Check ground block
        if (!SAFE_GROUND.contains(ground.getType())) {
            return false;
        }

        // Check space above (first block air or vegetation, second block air)
        if (!above1.getType().isAir() && !VEGETATION.contains(above1.getType())) {
            return false;
        }

        if (!above2.getType().isAir()) {
            return false;
        }

        // Check surrounding area for liquids (avoid spawning in water)
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                Block nearby = ground.getRelative(x, 0, z);
                if (nearby.isLiquid()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Check if a location has vegetation above it
     */
    public static boolean hasVegetation(Location loc) {
        // Looks at the block above loc, so pass the ground location.
        Block above = loc.getBlock().getRelative(0, 1, 0);
        return VEGETATION.contains(above.getType());
    }
}
