/*
 * Holds the dungeon music settings, read from a JSON file in the config directory and cached after
 * the first load. config() parses the file if it exists and otherwise uses defaults, including
 * when the file parses to null or reading fails. It then adds back any missing built-in blacklist
 * patterns and rewrites the file. bootstrapConfigs only forces that first load. Nothing in this
 * class clears the cache, so edits to the file after loading are not seen.
 */
package ru.rensafen.dungeons.system;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;

public final class GrandiaMusicRules {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    public static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons").resolve("music_rules.json");
    private static Config config;

    private GrandiaMusicRules() {
    }

    public static void bootstrapConfigs() {
        config();
    }

    public static Config config() {
        if (config != null) return config;
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            if (Files.exists(CONFIG_FILE)) {
                config = GSON.fromJson(Files.readString(CONFIG_FILE, StandardCharsets.UTF_8), Config.class);
            }
            if (config == null) {
                config = new Config();
            }
            // Runs before the write-back, so the saved file always contains the built-in patterns.
            mergeDefaultBlacklist(config);
            Files.writeString(CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to load music_rules.json. Using defaults.", exception);
            config = new Config();
        }
        return config;
    }

    /**
     * A null list from the file becomes empty. Built-in patterns are then appended after the
     * user's entries, matched by exact string equality. A default pattern removed from the file
     * therefore returns on the next load.
     */
    private static void mergeDefaultBlacklist(Config target) {
        if (target.external_music_blacklist == null) {
            target.external_music_blacklist = new ArrayList<>();
        }
        for (String pattern : new Config().external_music_blacklist) {
            if (!target.external_music_blacklist.contains(pattern)) {
                target.external_music_blacklist.add(pattern);
            }
        }
    }

    public static final class Config {
        public boolean enabled = true;
        public boolean disable_vanilla_music_in_dungeon = true;
        public boolean disable_vanilla_ambience_in_dungeon = true;
        public boolean suppress_external_boss_music = true;
        /**
         * Built-in blacklist patterns. mergeDefaultBlacklist re-adds any that are missing from the
         * file, so this list is a minimum that cannot be reduced.
         */
        public List<String> external_music_blacklist = new ArrayList<>(List.of(
                "cataclysm:*music*",
                "fdbosses:*music*",
                "mcb:*music*",
                "block_factorys_bosses:*music*",
                "born_in_chaos_v1:*music*",
                "bossesrise:*music*",
                "mochas_bosses:*music*",
                "mobs_of_mythology:*music*",
                "trial_guardians:*music*",
                "cataclysm:*boss*",
                "cataclysm:*harbinger*",
                "cataclysm:*ignis*",
                "cataclysm:*leviathan*"
        ));
        public boolean shuffle_tracks_in_same_floor_range = true;
        public boolean fade_between_tracks = true;
        /**
         * Stored as given. Nothing here clamps the volume.
         */
        public float volume = 0.65F;
    }
}
