// Stand-in for CustomJukebox's de.cyrevo.customjukebox.api.CustomJukeboxAPI: the members the plug-in calls by
// reflection; it keeps the playing playlist and the volume and logs each request.
package de.cyrevo.customjukebox.api;

import java.util.logging.Logger;

public class CustomJukeboxAPI {
    private static CustomJukeboxAPI instance;
    private final Logger logger;
    private String playlist;
    private float volume = 1.0f;

    public CustomJukeboxAPI(Logger logger) {
        this.logger = logger;
    }

    public static CustomJukeboxAPI getInstance() {
        return instance;
    }

    public static void setInstance(CustomJukeboxAPI api) {
        instance = api;
    }

    public void playPlaylist(String name, boolean loop) {
        playlist = name;
        logger.info("Playing playlist " + name + (loop ? " (loop)" : "") + " at volume " + volume);
    }

    public void stopAllPlaybacks() {
        logger.info(playlist == null ? "Nothing to stop" : "Stopped playlist " + playlist);
        playlist = null;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        logger.info("Volume set to " + volume);
    }
}
