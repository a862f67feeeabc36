/*
 * Asks the Modrinth API, on a background thread, for the project's version list and decides
 * whether the running plugin is out of date. checkForUpdates builds the request URL from config
 * and hands it to fetchNewestVersion, which picks one entry by its publish date. compareVersions,
 * using parseVersion, then compares that entry's version number part by part with the plugin's own
 * version. The one piece of shared state is the volatile latestVersion. The background check
 * writes it: it is set when a newer version is found and cleared when none is, while a failed
 * check leaves it unchanged. onPlayerJoin reads it on the join event and stays silent while it is
 * null.
 */
package de.cyrevo.easter.util;

import de.cyrevo.easter.EasterHolidays;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Checks Modrinth for a newer version of the plugin and tells operators on join.
 * Reads GET {updateChecker.apiUrl}/project/{projectId}/version (newest version first).
 */
public class ModrinthUpdateChecker implements Listener {

    /**
     * Used when updateChecker.apiUrl is missing or blank.
     */
    private static final String DEFAULT_API_URL = "https://api.modrinth.com/v2";
    /**
     * Applied to both the connect timeout and the read timeout, so a stalled server cannot hold
     * the check for long.
     */
    private static final int TIMEOUT_MS = 5000;

    private final EasterHolidays plugin;
    private final String projectId;
    /**
     * Volatile because the check's pool thread writes it and the join handler reads it from
     * another thread.
     */
    private volatile String latestVersion = null;

    public ModrinthUpdateChecker(EasterHolidays plugin, String projectId) {
        this.plugin = plugin;
        this.projectId = projectId;
    }

    /**
     * Checks Modrinth for a newer version (off the main thread).
     *
     * @return a future completing with true if a newer version is available,
     *         false if not or if the check failed
     */
    public CompletableFuture<Boolean> checkForUpdates() {
        // supplyAsync without an executor runs the check on the common ForkJoinPool, so the HTTP
        // call never blocks the caller.
        return CompletableFuture.supplyAsync(() -> {
            String currentVersion = plugin.getDescription().getVersion();
            String apiUrl = plugin.getConfig().getString("updateChecker.apiUrl", DEFAULT_API_URL);
            if (apiUrl == null || apiUrl.trim().isEmpty()) {
                apiUrl = DEFAULT_API_URL;
            }
            apiUrl = apiUrl.trim();
            while (apiUrl.endsWith("/")) {
                apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
            }
            String url = apiUrl + "/project/" + projectId + "/version";

            String newest;
            try {
                newest = fetchNewestVersion(url);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check for updates (" + url + "): "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                return false;
            }

            // Reached when the array is empty or no entry has a version_number.
            if (newest == null) {
                plugin.debug("Update check: no versions found for project " + projectId);
                return false;
            }

            // For example, newest "1.2.0" against current "1.1.9" gives [1,2,0] and [1,1,9]. The
            // second part decides with 2 > 1, so the result is positive. Equal or older versions
            // fall through.
            if (compareVersions(newest, currentVersion) > 0) {
                latestVersion = newest;
                plugin.getLogger().info("New version available: " + newest + " (current: " + currentVersion + ")");
                plugin.getLogger().info("Download: https://modrinth.com/plugin/" + projectId);
                return true;
            }

            // Clearing the field means a check that finds nothing newer also stops later join
            // notices from an earlier check.
            latestVersion = null;
            plugin.debug("Update check: running the latest version (" + currentVersion + ", newest: " + newest + ")");
            return false;
        });
    }

    /**
     * Tell operators about a newer version when they join
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The volatile field is read once into a local so the null check and the message see the
        // same value.
        String latest = latestVersion;
        if (latest == null) {
            return;
        }

        Player player = event.getPlayer();
        // Either being an operator or having easter.admin is enough.
        if (!player.isOp() && !player.hasPermission("easter.admin")) {
            return;
        }

        LanguageManager lang = plugin.getLanguageManager();
        // {0} receives the running version and {1} the newest version from Modrinth.
        player.sendMessage(lang.getMessage("update.available", plugin.getDescription().getVersion(), latest));
        player.sendMessage(lang.getMessage("update.download", "https://modrinth.com/plugin/" + projectId));
    }

    /**
     * Requests the version list and returns the version_number of the newest entry.
     *
     * @throws Exception on connection problems, a status other than 200 or an invalid answer
     */
    private String fetchNewestVersion(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "EasterHolidays/" + plugin.getDescription().getVersion());

            // getResponseCode sends the request; any status other than 200 becomes an exception
            // that checkForUpdates catches.
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IllegalStateException("HTTP " + status);
            }

            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }

            // getAsJsonArray throws if the body is not a JSON array, and checkForUpdates turns
            // that into false.
            JsonArray versions = JsonParser.parseString(body).getAsJsonArray();
            JsonObject newest = null;
            Instant newestDate = null;
            for (JsonElement element : versions) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject version = element.getAsJsonObject();
                if (!version.has("version_number")) {
                    continue;
                }
                Instant published = parseDate(version);
                // The first usable entry is taken even without a date. A later entry replaces it
                // only if that entry has a parseable date that is later than the current pick's
                // date, or if the current pick has no date. On equal dates the earlier entry is
                // kept.
                if (newest == null) {
                    // Modrinth lists the newest version first
                    newest = version;
                    newestDate = published;
                } else if (published != null && (newestDate == null || published.isAfter(newestDate))) {
                    newest = version;
                    newestDate = published;
                }
            }
            return newest == null ? null : newest.get("version_number").getAsString();
        } finally {
            // Runs in finally so the connection is released on the error paths too.
            connection.disconnect();
        }
    }

    /**
     * Returns null when date_published is missing, not a primitive, or text that Instant.parse
     * rejects. Such entries can never replace a dated pick.
     */
    private Instant parseDate(JsonObject version) {
        JsonElement date = version.get("date_published");
        if (date == null || !date.isJsonPrimitive()) {
            return null;
        }
        try {
            return Instant.parse(date.getAsString());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Compares dotted version numbers numerically ("v" prefix ignored).
     *
     * @return a positive number if a is newer than b, 0 if equal, negative if older
     */
    private int compareVersions(String a, String b) {
        long[] partsA = parseVersion(a);
        long[] partsB = parseVersion(b);
        // Missing parts count as 0, so "1.2" and "1.2.0" compare as equal.
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            long partA = i < partsA.length ? partsA[i] : 0;
            long partB = i < partsB.length ? partsB[i] : 0;
            if (partA != partB) {
                // The first differing part decides numerically: "1.10" against "1.9" compares 10
                // with 9 and is newer, unlike a string comparison.
                return Long.compare(partA, partB);
            }
        }
        return 0;
    }

    private long[] parseVersion(String version) {
        String cleaned = version == null ? "" : version.trim();
        // Only a single leading v or V is removed.
        if (cleaned.startsWith("v") || cleaned.startsWith("V")) {
            cleaned = cleaned.substring(1);
        }
        // split drops trailing empty strings, so "1.2." gives two parts, while an empty version
        // gives one empty part that becomes 0.
        String[] parts = cleaned.split("\\.");
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Use the leading digits of each part ("1-SNAPSHOT" -> 1)
            String part = parts[i];
            int end = 0;
            while (end < part.length() && Character.isDigit(part.charAt(end))) {
                end++;
            }
            try {
                // A part with no leading digit, such as "beta", counts as 0.
                numbers[i] = end == 0 ? 0 : Long.parseLong(part.substring(0, end));
            } catch (NumberFormatException e) {
                // Only a run of digits too large for a long lands here, for example twenty nines.
                // It becomes Long.MAX_VALUE and so beats any other number.
                numbers[i] = Long.MAX_VALUE;
            }
        }
        return numbers;
    }
}
