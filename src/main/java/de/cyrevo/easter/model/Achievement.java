/*
 * Defines a fixed list of player milestones. Each one pairs a string id, a display name, a
 * description, a numeric threshold, the counter category it is measured against, and an icon
 * material. Within each category, the thresholds rise from entry to entry.
 */
package de.cyrevo.easter.model;

import org.bukkit.Material;

/**
 * Achievement System for player milestones
 *
 */
public enum Achievement {
    // Egg Collection Achievements
    FIRST_EGG("first_egg", "First Egg", "Find your first Easter egg", 1, AchievementType.EGGS_FOUND, Material.EGG),
    EGG_COLLECTOR("egg_collector", "Egg Collector", "Find 10 Easter eggs", 10, AchievementType.EGGS_FOUND, Material.EGG),
    EGG_HUNTER("egg_hunter", "Egg Hunter", "Find 50 Easter eggs", 50, AchievementType.EGGS_FOUND, Material.EGG),
    EGG_MASTER("egg_master", "Egg Master", "Find 100 Easter eggs", 100, AchievementType.EGGS_FOUND, Material.DRAGON_EGG),
    EGG_LEGEND("egg_legend", "Egg Legend", "Find 500 Easter eggs", 500, AchievementType.EGGS_FOUND, Material.DRAGON_EGG),

    // Bunny Catching Achievements
    BUNNY_CATCHER("bunny_catcher", "Bunny Catcher", "Catch your first Easter Bunny", 1, AchievementType.BUNNIES_CAUGHT, Material.RABBIT_FOOT),
    BUNNY_HUNTER("bunny_hunter", "Bunny Hunter", "Catch 10 Easter Bunnies", 10, AchievementType.BUNNIES_CAUGHT, Material.RABBIT_FOOT),
    BUNNY_MASTER("bunny_master", "Bunny Master", "Catch 25 Easter Bunnies", 25, AchievementType.BUNNIES_CAUGHT, Material.GOLDEN_CARROT),
    BUNNY_WHISPERER("bunny_whisperer", "Bunny Whisperer", "Catch 50 Easter Bunnies", 50, AchievementType.BUNNIES_CAUGHT, Material.GOLDEN_CARROT),

    // Power-up Achievements
    SPEED_DEMON("speed_demon", "Speed Demon", "Accumulate 1 hour of Speed effect", 3600, AchievementType.SPEED_TIME, Material.SUGAR),
    RAINBOW_MASTER("rainbow_master", "Rainbow Master", "Use Rainbow Trail for 10 minutes", 600, AchievementType.RAINBOW_TIME, Material.FIREWORK_STAR),

    // Special Achievements
    GOLDEN_FIND("golden_find", "Golden Find", "Find a Golden Easter Egg", 1, AchievementType.GOLDEN_EGGS, Material.GOLD_INGOT),
    DIAMOND_FIND("diamond_find", "Diamond Find", "Find a Diamond Easter Egg", 1, AchievementType.DIAMOND_EGGS, Material.DIAMOND),

    // Event Achievements
    EVENT_PARTICIPANT("event_participant", "Event Participant", "Participate in an Easter event", 1, AchievementType.EVENTS_JOINED, Material.FIREWORK_ROCKET),
    EVENT_MASTER("event_master", "Event Master", "Participate in 10 Easter events", 10, AchievementType.EVENTS_JOINED, Material.FIREWORK_ROCKET);

    /**
     * Each id is the lowercase form of its constant name, and no two entries share one.
     */
    private final String id;
    private final String name;
    private final String description;
    /**
     * The requirement is in the units of its type: a count for the event and find types, and a
     * duration for SPEED_TIME and RAINBOW_TIME.
     */
    private final int requirement;
    private final AchievementType type;
    private final Material icon;

    /**
     * Enum constructors are implicitly private, so the constants declared above are the only
     * instances.
     */
    Achievement(String id, String name, String description, int requirement, AchievementType type, Material icon) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.requirement = requirement;
        this.type = type;
        this.icon = icon;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public int getRequirement() { return requirement; }
    public AchievementType getType() { return type; }
    public Material getIcon() { return icon; }

    /**
     * Seven categories. EGGS_FOUND has five entries and BUNNIES_CAUGHT has four, while GOLDEN_EGGS
     * and DIAMOND_EGGS each have a single entry with a requirement of 1.
     */
    public enum AchievementType {
        EGGS_FOUND,
        BUNNIES_CAUGHT,
        SPEED_TIME,
        RAINBOW_TIME,
        GOLDEN_EGGS,
        DIAMOND_EGGS,
        EVENTS_JOINED
    }
}
