package de.cyrevo.easter.model;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;

/**
 * Represents different Easter egg types with different spawn rates and rewards
 *
 */
public enum EggType {
    /**
     * Chances sum to 1.0 (0.94 + 0.05 + 0.01). getRandomType() walks them in declaration order, so
     * reordering changes which roll maps to which type.
     */
    NORMAL("normal", "§fNormal Easter Egg", Material.EGG, 0.94, new Particle.DustOptions(Color.fromRGB(255, 192, 203), 1.0F), "common"),
    GOLDEN("golden", "§6§lGOLDEN Easter Egg", Material.EGG, 0.05, new Particle.DustOptions(Color.fromRGB(255, 215, 0), 1.5F), "rare"),
    DIAMOND("diamond", "§b§l§kX§r §b§lDIAMOND Easter Egg §b§l§kX", Material.EGG, 0.01, new Particle.DustOptions(Color.fromRGB(0, 255, 255), 2.0F), "legendary");

    private final String id;
    private final String displayName;
    private final Material material;
    private final double spawnChance;
    private final Particle.DustOptions particleColor;
    private final String lootTable;

    EggType(String id, String displayName, Material material, double spawnChance, Particle.DustOptions particleColor, String lootTable) {
        this.id = id;
        this.displayName = displayName;
        this.material = material;
        this.spawnChance = spawnChance;
        this.particleColor = particleColor;
        this.lootTable = lootTable;
    }

    public String getId() { return id; }

    /**
     * Names already contain § codes, which the '&' translation leaves untouched. Only &-codes
     * would be converted.
     */
    public String getDisplayName() {
        return ChatColor.translateAlternateColorCodes('&', displayName);
    }

    public Material getMaterial() { return material; }

    public double getSpawnChance() { return spawnChance; }

    public Particle.DustOptions getParticleColor() { return particleColor; }

    public String getLootTable() { return lootTable; }

    /**
     * Returns a random egg type based on spawn chances
     */
    public static EggType getRandomType() {
        double roll = Math.random();
        double cumulative = 0.0;

        for (EggType type : values()) {
            cumulative += type.spawnChance;
            // Math.random() is in [0,1). The fallback below covers rounding that leaves the
            // cumulative sum just under the roll.
            if (roll <= cumulative) {
                return type;
            }
        }

        return NORMAL; // Fallback
    }

    /**
     * Returns a random egg type with custom spawn rates from config
     *
     * @param normalChance Normal egg spawn rate (e.g., 94 for 94%)
     * @param goldenChance Golden egg spawn rate (e.g., 5 for 5%)
     * @param diamondChance Diamond egg spawn rate (e.g., 1 for 1%)
     * @return Random EggType based on the provided rates
     */
    public static EggType getRandomType(int normalChance, int goldenChance, int diamondChance) {
        int total = normalChance + goldenChance + diamondChance;

        if (total <= 0) {
            return NORMAL; // Fallback to normal if all rates are 0
        }

        // The roll is an integer in [0, total−1], and diamond takes the first slice. With 94/5/1:
        // roll 0 gives DIAMOND, 1–5 give GOLDEN, and 6–99 give NORMAL.
        int roll = (int) (Math.random() * total);

        if (roll < diamondChance) {
            return DIAMOND;
        } else if (roll < diamondChance + goldenChance) {
            return GOLDEN;
        } else {
            return NORMAL;
        }
    }
}
