/*
 * Loads the alchemy recipe list from config/grandia_dungeons/alchemy_recipes.json on first use,
 * caches it in a static field and writes it back after a successful read. reload() only clears the
 * cache, so the file is read again on the next call to enabled() or validate(). Whether alchemy is
 * on comes from the no_alchemy challenge flag in GrandiaChallenges, not from this file.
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

public final class GrandiaAlchemy {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons").resolve("alchemy_recipes.json");
    private static AlchemyConfig config;

    private GrandiaAlchemy() {
    }

    public static void reload() {
        config = null;
    }

    public static boolean enabled() {
        // Called only so the recipe file gets created or loaded; its result does not affect the
        // answer.
        config();
        return !GrandiaChallenges.noAlchemy();
    }

    public static ValidationResult validate() {
        AlchemyConfig cfg = config();
        List<String> warnings = new ArrayList<>();
        // A JSON "recipes": null parses as null, so it is checked alongside an empty list; ok is
        // true only when no warning was added.
        if (cfg.recipes == null || cfg.recipes.isEmpty()) {
            warnings.add("No alchemy recipes configured.");
        }
        return new ValidationResult(warnings.isEmpty(), warnings);
    }

    private static AlchemyConfig config() {
        if (config != null) return config;
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            if (Files.exists(CONFIG_FILE)) {
                // Gson gives null for an empty file, which the next line turns into the defaults;
                // fields missing from the JSON keep the class's initial values.
                config = GSON.fromJson(Files.readString(CONFIG_FILE, StandardCharsets.UTF_8), AlchemyConfig.class);
            }
            if (config == null) config = defaultConfig();
            // Rewriting fills in missing fields on disk; malformed JSON throws before this line,
            // so a broken file is left unchanged while defaults are used.
            Files.writeString(CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read alchemy_recipes.json. Using defaults.", exception);
            config = defaultConfig();
        }
        return config;
    }

    private static AlchemyConfig defaultConfig() {
        AlchemyConfig cfg = new AlchemyConfig();
        Recipe recipe = new Recipe();
        recipe.id = "blessed_ankh";
        recipe.inputs = List.of("grandia_dungeons:ankh", "grandia_dungeons:dew_flask_full");
        recipe.output = "grandia_dungeons:blessed_ankh";
        cfg.recipes.add(recipe);
        Recipe seedPotion = new Recipe();
        seedPotion.id = "random_seed_potion";
        seedPotion.inputs = List.of("grandia_dungeons:any_seed", "grandia_dungeons:any_seed", "grandia_dungeons:any_seed");
        seedPotion.output = "grandia_dungeons:mystery_potion";
        cfg.recipes.add(seedPotion);
        return cfg;
    }

    public record ValidationResult(boolean ok, List<String> warnings) {}

    private static final class AlchemyConfig {
        List<Recipe> recipes = new ArrayList<>();
    }

    private static final class Recipe {
        String id = "";
        List<String> inputs = new ArrayList<>();
        String output = "";
    }
}
