/*
 * Resolves PlaceholderAPI requests under the "easter" prefix into strings. onRequest loads the
 * player's stats, then switches on the lowercased key: titles come from the title manager for
 * online players, while counts and score come from the loaded stats. The egg-based rank comes from
 * the statistics manager. Requests without a player, and keys the player switch does not match, go
 * to handleGlobalPlaceholder. That method reads the active flag, the world list, top-one
 * leaderboard entries and config flags, and returns null for anything else.
 */
package de.cyrevo.easter.integration;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.manager.EasterTitleManager;
import de.cyrevo.easter.manager.StatisticsManager;

import java.util.Arrays;
import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI Expansion für Easter Holidays
 * 
 * Verfügbare Placeholders:
 * %easter_title% - Zeigt den aktuellen Titel des Spielers
 * %easter_title_raw% - Zeigt den Titel ohne Farbcodes
 * %easter_eggs_found% - Anzahl gefundener Eier
 * %easter_bunnies_caught% - Anzahl gefangener Bunnies
 * %easter_total_score% - Gesamtpunktzahl
 * %easter_rank% - Rang basierend auf Eiern
 * %easter_active% - Aktiviert/Deaktiviert (global)
 * %easter_world% - Aktive Welt
 * %easter_top1_name% - Name des #1 Spielers
 * %easter_top1_eggs% - Eier des #1 Spielers
 */
public class EasterPlaceholderExpansion extends PlaceholderExpansion {

    /**
     * Source of the statistics manager, title manager, config and world list, consulted on every
     * request.
     */
    private final EasterHolidays plugin;

    public EasterPlaceholderExpansion(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        // Prefix placeholders are written with, so "%easter_rank%" reaches onRequest with params
        // "rank".
        return "easter";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        // Registration is refused if the expansion was built with a null plugin.
        return plugin != null;
    }

    @Override
    public List<String> getPlaceholders() {
        return Arrays.asList(
                "title",
                "title_raw",
                "eggs_found",
                "bunnies_caught",
                "total_score",
                "rank",
                "active",
                "world_eggs",
                "world_bunnies"
        );
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String params) {
        // Without a player only global keys resolve; a player key such as "rank" then falls to the
        // global default and yields null.
        if (offlinePlayer == null) {
            return handleGlobalPlaceholder(params);
        }

        // Player-specific placeholders
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager()
                .loadPlayerStats(offlinePlayer.getUniqueId(), offlinePlayer.getName());

        // Stats are loaded before this switch for every request with a player, even for title and
        // global keys that ignore them; matching is case-insensitive, so "Eggs_Found" works like
        // "eggs_found".
        switch (params.toLowerCase()) {
            case "title":
                // A title needs a live Player; offline players and the NONE title give an empty
                // string, so the placeholder disappears from the text.
                if (offlinePlayer.isOnline() && offlinePlayer.getPlayer() != null) {
                    EasterTitleManager.EasterTitle title = plugin.getEasterTitleManager()
                            .getTitle(offlinePlayer.getPlayer());
                    return title == EasterTitleManager.EasterTitle.NONE ? "" : title.getDisplayName();
                }
                return "";

            case "title_raw":
                if (offlinePlayer.isOnline() && offlinePlayer.getPlayer() != null) {
                    EasterTitleManager.EasterTitle title = plugin.getEasterTitleManager()
                            .getTitle(offlinePlayer.getPlayer());
                    // stripColor removes the colour codes, so a coloured display name comes back
                    // as its plain text.
                    return title == EasterTitleManager.EasterTitle.NONE ? "" :
                            ChatColor.stripColor(title.getDisplayName());
                }
                return "";

            case "eggs_found":
                return String.valueOf(stats.eggsFound);

            case "bunnies_caught":
                return String.valueOf(stats.bunniesCaught);

            case "total_score":
                return String.valueOf(stats.getTotalScore());

            case "rank":
                int rank = plugin.getStatisticsManager().getPlayerRankByEggs(offlinePlayer.getUniqueId());
                // A rank of zero or below is shown as "N/A".
                return rank > 0 ? String.valueOf(rank) : "N/A";

            default:
                // Unmatched player keys such as "active" or "top1_name" are retried as global
                // ones.
                return handleGlobalPlaceholder(params);
        }
    }

    /**
     * Handles global placeholders (not player-specific)
     */
    private String handleGlobalPlaceholder(String params) {
        switch (params.toLowerCase()) {
            case "active":
                return plugin.isActive() ? "true" : "false";

            case "world":
                // For example, worlds "world" and "world_nether" give "world, world_nether"; an
                // empty list gives "".
                return String.join(", ", plugin.getEasterWorlds());

            case "top1_name":
                // Asks for a single leaderboard entry; with no players recorded the name is
                // "None".
                List<StatisticsManager.PlayerStats> topEggs = plugin.getStatisticsManager().getTopPlayersByEggs(1);
                return topEggs.isEmpty() ? "None" : topEggs.get(0).playerName;

            case "top1_eggs":
                List<StatisticsManager.PlayerStats> topEggsData = plugin.getStatisticsManager().getTopPlayersByEggs(1);
                // An empty leaderboard yields "0" here, not "None".
                return topEggsData.isEmpty() ? "0" : String.valueOf(topEggsData.get(0).eggsFound);

            case "top1_bunnies":
                List<StatisticsManager.PlayerStats> topBunniesData = plugin.getStatisticsManager().getTopPlayersByBunnies(1);
                return topBunniesData.isEmpty() ? "0" : String.valueOf(topBunniesData.get(0).bunniesCaught);

            case "eggs_enabled":
                // Bukkit's getBoolean returns false when the key is absent and no default is set.
                return String.valueOf(plugin.getConfig().getBoolean("easterEggs.enabled"));

            case "bunnies_enabled":
                return String.valueOf(plugin.getConfig().getBoolean("easterBunny.enabled"));

            case "music_enabled":
                return String.valueOf(plugin.getConfig().getBoolean("music.enabled"));

            default:
                // Null tells PlaceholderAPI the key is unknown, so the placeholder text is left
                // unchanged.
                return null;
        }
    }
}
