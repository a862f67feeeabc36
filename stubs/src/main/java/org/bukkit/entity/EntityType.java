// Stand-in host: Bukkit's EntityType, the kinds the plug-in and the console spawn, each with its class.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class), CHICKEN(Chicken.class), RABBIT(Rabbit.class), SHEEP(Sheep.class), ITEM(Item.class),
    EGG(Egg.class), SNOWBALL(Snowball.class), TNT(TNTPrimed.class), FIREWORK_ROCKET(Firework.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public static EntityType of(Class<? extends Entity> type) {
        for (EntityType t : values()) {
            if (t.entityClass.isAssignableFrom(type) && type.isAssignableFrom(t.entityClass)) return t;
        }
        return null;
    }
}
