/*
 * Reads challenge toggles from config/grandia_dungeons/challenges.json, caching them in a static
 * field until reload() clears it; each accessor triggers the load on first use. A missing or empty
 * file gives all flags false, and a read or parse failure is logged and also gives all-false
 * defaults. After a successful read the file is rewritten, so absent keys appear on disk with
 * their defaults.
 */
package ru.rensafen.dungeons.system;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;

public final class GrandiaChallenges {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons").resolve("challenges.json");
    private static ChallengeConfig config;

    private GrandiaChallenges() {
    }

    public static void reload() {
        config = null;
    }

    public static boolean hungryRun() {
        return config().hungry_run;
    }

    public static boolean cursedLoot() {
        return config().cursed_loot;
    }

    public static boolean strongBosses() {
        return config().strong_bosses;
    }

    public static boolean noAlchemy() {
        return config().no_alchemy;
    }

    private static ChallengeConfig config() {
        if (config != null) return config;
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            if (Files.exists(CONFIG_FILE)) {
                config = GSON.fromJson(Files.readString(CONFIG_FILE, StandardCharsets.UTF_8), ChallengeConfig.class);
            }
            if (config == null) config = new ChallengeConfig();
            Files.writeString(CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read challenges.json. Using defaults.", exception);
            config = new ChallengeConfig();
        }
        return config;
    }

    /**
     * Field names are the JSON keys as written, so renaming a field changes the key, and an
     * existing file's value under the old name would be ignored and dropped on the next rewrite.
     */
    private static final class ChallengeConfig {
        boolean hungry_run = false;
        boolean dark_dungeon = false;
        boolean cursed_loot = false;
        boolean strong_bosses = false;
        boolean no_alchemy = false;
        boolean fragile_hero = false;
        boolean elite_hunt = false;
        boolean scarce_upgrades = false;
    }
}
