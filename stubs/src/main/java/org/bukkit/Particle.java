// Stand-in host: Bukkit's Particle, the kinds the plug-in plays.
package org.bukkit;

public enum Particle {
    CLOUD, COMPOSTER, CRIT, DAMAGE_INDICATOR, DUST, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FIREWORK,
    HAPPY_VILLAGER, HEART, ITEM, SWEEP_ATTACK, TOTEM_OF_UNDYING;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
