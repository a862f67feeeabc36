// Stand-in for PlaceholderAPI's plug-in class: installed so the plug-in finds "PlaceholderAPI"; the expansions
// live in the PlaceholderAPI stand-in's registry.
package me.clip.placeholderapi;

import org.bukkit.craftbukkit.StandInPlugin;

public class PlaceholderAPIPlugin extends StandInPlugin {
    public PlaceholderAPIPlugin() {
        super("PlaceholderAPI", "2.11.6");
    }
}
