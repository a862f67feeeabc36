// Stand-in for the GriefPrevention plug-in class: at enable it becomes the static instance with an empty data store.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.craftbukkit.StandInPlugin;

public class GriefPrevention extends StandInPlugin {
    public static GriefPrevention instance;
    public DataStore dataStore;

    public GriefPrevention() {
        super("GriefPrevention", "16.18.4");
    }

    @Override
    public void onEnable() {
        dataStore = new DataStore();
        instance = this;
    }
}
