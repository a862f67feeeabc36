package de.cyrevo.easter.util;

import de.cyrevo.easter.EasterHolidays;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads the plugin messages in the language set by the config option "language".
 * Reads messages_<language>.yml from the data folder; a key missing there is taken
 * from English (messages_en.yml in the data folder, then the one bundled in the JAR),
 * and a key missing everywhere is shown as the key itself.
 */
public class LanguageManager {

    private static final String DEFAULT_LANGUAGE = "en";

    private final EasterHolidays plugin;
    private volatile String currentLanguage = DEFAULT_LANGUAGE;
    private volatile List<YamlConfiguration> sources = Collections.emptyList();

    public LanguageManager(EasterHolidays plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Re-reads the language setting from config.yml and the message files.
     */
    public void reload() {
        String language = plugin.getConfig().getString("language", DEFAULT_LANGUAGE);
        language = language == null || language.trim().isEmpty()
                ? DEFAULT_LANGUAGE
                : language.trim().toLowerCase();

        List<YamlConfiguration> loaded = new ArrayList<>();

        // Selected language from the data folder
        File englishFile = new File(plugin.getDataFolder(), "messages_" + DEFAULT_LANGUAGE + ".yml");
        File languageFile = new File(plugin.getDataFolder(), "messages_" + language + ".yml");
        if (!languageFile.exists() && !DEFAULT_LANGUAGE.equals(language)) {
            plugin.getLogger().warning("Language file messages_" + language + ".yml not found, using English");
            language = DEFAULT_LANGUAGE;
            languageFile = englishFile;
        }
        if (languageFile.exists()) {
            loaded.add(YamlConfiguration.loadConfiguration(languageFile));
        }

        // English fallback from the data folder
        if (!languageFile.equals(englishFile) && englishFile.exists()) {
            loaded.add(YamlConfiguration.loadConfiguration(englishFile));
        }

        // English fallback bundled in the JAR
        YamlConfiguration bundled = loadBundledEnglish();
        if (bundled != null) {
            loaded.add(bundled);
        }

        this.sources = Collections.unmodifiableList(loaded);
        this.currentLanguage = language;
        plugin.debug("Language loaded: " + language + " (" + loaded.size() + " message source(s))");
    }

    /**
     * Gets a message with colour codes translated and {0}, {1}, ... replaced by the arguments.
     *
     * @param key The message key
     * @param args Values for the placeholders {0}, {1}, ...
     * @return The formatted message, or the key itself if no language file has it
     */
    public String getMessage(String key, Object... args) {
        String message = ChatColor.translateAlternateColorCodes('&', get(key));
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                message = message.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return message;
    }

    /**
     * Gets the raw text of a message (colour codes not translated).
     *
     * @param key The message key
     * @return The raw message, or the key itself if no language file has it
     */
    public String get(String key) {
        for (YamlConfiguration source : sources) {
            String text = asText(source.get(key));
            if (text != null) {
                return text;
            }
        }
        return key;
    }

    /**
     * Gets the language in use (e.g. "en" or "de").
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }

    private String asText(Object value) {
        if (value == null || value instanceof ConfigurationSection) {
            return null;
        }
        if (value instanceof List) {
            List<String> lines = new ArrayList<>();
            for (Object line : (List<?>) value) {
                lines.add(String.valueOf(line));
            }
            return String.join("\n", lines);
        }
        return value.toString();
    }

    private YamlConfiguration loadBundledEnglish() {
        InputStream stream = plugin.getResource("messages_" + DEFAULT_LANGUAGE + ".yml");
        if (stream == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read bundled language file messages_en.yml: " + e.getMessage());
            return null;
        }
    }
}
