package de.cyrevo.easter;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.Console;

/**
 * Test helper: the stand-in host started in-process with the plug-in from the class path,
 * driven by the same console lines a user types.
 */
public final class StandInHost implements AutoCloseable {
    private final Path dir;
    private final Console console;
    private final String startOutput;

    private StandInHost(Path dir, List<String> standIns) throws IOException {
        this.dir = dir;
        // The start output is taken once here and kept, so tests can check load messages after the
        // constructor.
        this.console = new Console(dir.toFile(), null, standIns, line -> { });
        this.startOutput = console.start();
    }

    /** Starts the host in dir (its plugins folder is kept between starts), with the named stand-in plug-ins. */
    public static StandInHost start(Path dir, String... standIns) throws IOException {
        return new StandInHost(dir, List.of(standIns));
    }

    /**
     * Writes the plug-in's config.yml before a start: the bundled one (on the first call) with the update
     * check and metrics off, then the given path/value pairs.
     */
    public static void config(Path dir, Object... pathsAndValues) throws IOException {
        File file = dataFile(dir, "config.yml");
        YamlConfiguration config;
        // An existing file is loaded and extended, so repeated calls before one start keep earlier
        // values.
        if (file.exists()) {
            config = YamlConfiguration.loadConfiguration(file);
        } else {
            try (InputStreamReader reader = new InputStreamReader(
                    StandInHost.class.getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8)) {
                config = YamlConfiguration.loadConfiguration(reader);
            }
            // Set only on the first call; later calls keep whatever the file holds for these.
            config.set("updateChecker.enabled", false);
            config.set("metrics.enabled", false);
        }
        // Pairs apply in order, and a null value removes the path, so a section can be cleared and
        // then refilled. An odd count throws.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        // The data folder does not exist before the first start.
        file.getParentFile().mkdirs();
        config.save(file);
    }

    public static File dataFile(Path dir, String name) {
        return dir.resolve("plugins").resolve("EasterHolidays").resolve(name).toFile();
    }

    public File dataFile(String name) {
        return dataFile(dir, name);
    }

    public String read(String name) throws IOException {
        return Files.readString(dataFile(name).toPath());
    }

    /** What the host printed while starting. */
    public String startOutput() {
        return startOutput;
    }

    /** Runs console lines; returns what they printed. */
    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(console.run(line));
        }
        return out.toString();
    }

    public Console console() {
        return console;
    }

    /** Stops the host (onDisable); returns what it printed. */
    public String stop() {
        return console.stop();
    }

    @Override
    public void close() {
        console.stop();
    }
}
