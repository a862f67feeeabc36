// Stand-in for the CustomJukebox plug-in: at enable it makes the CustomJukeboxAPI instance the plug-in looks up.
package de.cyrevo.customjukebox;

import de.cyrevo.customjukebox.api.CustomJukeboxAPI;

import org.bukkit.craftbukkit.StandInPlugin;

public class CustomJukebox extends StandInPlugin {
    public CustomJukebox() {
        super("CustomJukebox", "1.0.0");
    }

    @Override
    public void onEnable() {
        CustomJukeboxAPI.setInstance(new CustomJukeboxAPI(getLogger()));
    }
}
