// Stand-in for PlaceholderAPI's class me.clip.placeholderapi.expansion.PlaceholderExpansion:
// only the members EasterHolidays overrides or calls. register() records the expansion
// with the PlaceholderAPI stand-in.
package me.clip.placeholderapi.expansion;

import java.util.Collections;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    /** The placeholder prefix: %<identifier>_<params>% */
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public List<String> getPlaceholders() {
        return Collections.emptyList();
    }

    /**
     * Answers one placeholder.
     *
     * @param player The player (may be null)
     * @param params The part after "<identifier>_"
     * @return The value, or null to leave the placeholder as it is
     */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * Registers this expansion with PlaceholderAPI.
     *
     * @return true if it was registered
     */
    public boolean register() {
        if (!canRegister() || getIdentifier() == null) {
            return false;
        }
        return PlaceholderAPI.registerExpansion(this);
    }
}
