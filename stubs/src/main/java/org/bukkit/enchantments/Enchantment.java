// Stand-in host: Bukkit's Enchantment, the one the plug-in uses for a glint.
package org.bukkit.enchantments;

public enum Enchantment {
    LUCK_OF_THE_SEA
}
