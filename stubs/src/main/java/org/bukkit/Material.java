// Stand-in host: Bukkit's Material, the blocks and items the plug-in and its configuration name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), CAVE_AIR(false),
    BARRIER(true),
    BLACK_WOOL(true),
    BLUE_WOOL(true),
    BROWN_WOOL(true),
    CYAN_WOOL(true),
    DEEPSLATE(true),
    DIRT(true),
    GOLD_BLOCK(true),
    GRASS_BLOCK(true),
    GRAVEL(true),
    GRAY_WOOL(true),
    GREEN_WOOL(true),
    LIGHT_BLUE_CONCRETE(true),
    LIGHT_BLUE_WOOL(true),
    LIGHT_GRAY_WOOL(true),
    LIME_WOOL(true),
    MAGENTA_WOOL(true),
    MYCELIUM(true),
    ORANGE_WOOL(true),
    PINK_WOOL(true),
    PODZOL(true),
    PURPLE_WOOL(true),
    RED_WOOL(true),
    SAND(true),
    STONE(true),
    WHITE_WOOL(true),
    YELLOW_WOOL(true),
    FARMLAND(true),
    DRAGON_EGG(true),
    SLIME_BLOCK(true),
    BEDROCK(true),
    COBBLESTONE(true),
    OAK_PLANKS(true),
    OAK_LOG(true),
    GLASS(true),
    HAY_BLOCK(true),
    EMERALD_BLOCK(true),
    DIAMOND_BLOCK(true),
    IRON_BLOCK(true),
    ALLIUM(false),
    AZURE_BLUET(false),
    BLUE_ORCHID(false),
    CARROTS(false),
    CORNFLOWER(false),
    DANDELION(false),
    FERN(false),
    LARGE_FERN(false),
    LILY_OF_THE_VALLEY(false),
    ORANGE_TULIP(false),
    OXEYE_DAISY(false),
    PINK_TULIP(false),
    POPPY(false),
    RED_TULIP(false),
    SHORT_GRASS(false),
    TALL_GRASS(false),
    WHITE_TULIP(false),
    WATER(false),
    LAVA(false),
    PLAYER_HEAD(false),
    BOOK(false),
    CARROT(false),
    DIAMOND(false),
    EGG(false),
    EMERALD(false),
    ENCHANTED_BOOK(false),
    ENCHANTED_GOLDEN_APPLE(false),
    FIREWORK_ROCKET(false),
    FIREWORK_STAR(false),
    GOLDEN_APPLE(false),
    GOLDEN_CARROT(false),
    GOLD_INGOT(false),
    GRAY_DYE(false),
    IRON_INGOT(false),
    RABBIT_FOOT(false),
    SNOWBALL(false),
    SUGAR(false),
    COOKIE(false),
    CAKE(false),
    BREAD(false),
    APPLE(false),
    COAL(false),
    GOLD_NUGGET(false),
    IRON_NUGGET(false),
    EXPERIENCE_BOTTLE(false),
    RABBIT_HIDE(false),
    COOKED_RABBIT(false),
    RABBIT_STEW(false),
    NETHERITE_INGOT(false),
    NETHER_STAR(false),
    TOTEM_OF_UNDYING(false),
    NAME_TAG(false),
    SADDLE(false),
    ELYTRA(false),
    DIAMOND_SWORD(false),
    DIAMOND_PICKAXE(false),
    GOLDEN_SWORD(false),
    IRON_SWORD(false),
    BONE_MEAL(false),
    PINK_DYE(false),
    YELLOW_DYE(false),
    LIME_DYE(false),
    LIGHT_BLUE_DYE(false),
    MAGENTA_DYE(false),
    ORANGE_DYE(false),
    RED_DYE(false),
    BLUE_DYE(false),
    PURPLE_DYE(false),
    WHITE_DYE(false),
    HEART_OF_THE_SEA(false),
    BEACON(false),
    SHULKER_BOX(false),
    PUMPKIN_PIE(false),
    HONEY_BOTTLE(false),
    MELON_SLICE(false),
    SWEET_BERRIES(false),
    PAPER(false),
    STICK(false),
    ARROW(false),
    LAPIS_LAZULI(false),
    REDSTONE(false),
    QUARTZ(false),
    AMETHYST_SHARD(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    public boolean isSolid() {
        return solid;
    }

    /**
     * Only constants up to LAVA count as blocks here, so PLAYER_HEAD, CAKE, BEACON and SHULKER_BOX
     * give false, though Bukkit treats them as blocks.
     */
    public boolean isBlock() {
        return ordinal() <= LAVA.ordinal();
    }

    /**
     * Every other material gives 64 here, whereas Bukkit gives 1 for swords, elytra, saddles and
     * the like.
     */
    public int getMaxStackSize() {
        return this == EGG || this == SNOWBALL ? 16 : 64;
    }

    /**
     * Bukkit removes only a leading minecraft: prefix and maps runs of whitespace to one
     * underscore.
     */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
