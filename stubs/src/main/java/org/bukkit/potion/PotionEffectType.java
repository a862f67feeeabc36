// Stand-in host: Bukkit's PotionEffectType, the effects the plug-in gives.
package org.bukkit.potion;

public enum PotionEffectType {
    JUMP_BOOST, LUCK, REGENERATION, SPEED, STRENGTH
}
