package ru.rensafen.dungeons.data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.storage.LevelResource;

import ru.rensafen.dungeons.GrandiaDungeons;

/**
 * Per-player key/value store of the current world: one properties file per player, at
 * grandia_dungeons/players/UUID.properties in the world folder. Until configureFor names a world
 * (and after clearWorldContext), load returns empty properties and save writes nothing, so
 * client-side callers are harmless.
 */
public final class GrandiaDiskData {
    private static Path playersDir;

    private GrandiaDiskData() {
    }

    /**
     * Points the store at the player's world. Every player of a world resolves to the same folder.
     */
    public static synchronized void configureFor(ServerPlayer player) {
        if (player == null) return;
        playersDir = player.serverLevel().getServer().getWorldPath(LevelResource.ROOT)
                .resolve(GrandiaDungeons.MODID).resolve("players");
    }

    /**
     * Called when the server stops, so the next world never reads or writes this one's files.
     */
    public static synchronized void clearWorldContext() {
        playersDir = null;
    }

    /**
     * Never null: a fresh, empty Properties when no world is configured, the file is missing or
     * it cannot be read. The result is a copy; changes reach the disk only through save.
     */
    public static synchronized Properties load(UUID id) {
        Properties properties = new Properties();
        Path file = fileFor(id);
        if (file == null || !Files.isRegularFile(file)) return properties;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read player data {}.", file, exception);
            return new Properties();
        }
        return properties;
    }

    /**
     * Loads the player's properties, lets the editor change them and writes the result back. Keys
     * the editor leaves alone are kept, so callers owning different keys don't clash. Without a
     * configured world the editor still runs, on a copy that is dropped.
     */
    public static synchronized void save(UUID id, Consumer<Properties> editor) {
        Properties properties = load(id);
        editor.accept(properties);
        Path file = fileFor(id);
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // Written beside the target, then moved over it, so a failed write never leaves half a file.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (BufferedWriter writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                properties.store(writer, "Grandia Dungeons player data");
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to save player data {}.", file, exception);
        }
    }

    /**
     * A missing or unparsable value gives the default; "12" and " 12 " both give 12.
     */
    public static int getInt(Properties properties, String key, int defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Only "true" and "false" (any case) count; anything else gives the default.
     */
    public static boolean getBool(Properties properties, String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) return defaultValue;
        value = value.trim();
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        return defaultValue;
    }

    /**
     * Reads the stack stored under "prefix.index". A missing entry, an unknown item or an
     * unreadable value gives ItemStack.EMPTY.
     */
    public static ItemStack getStack(Properties properties, String prefix, int index) {
        String value = properties.getProperty(prefix + "." + index);
        if (value == null || value.isBlank()) return ItemStack.EMPTY;
        CompoundTag tag;
        try {
            tag = TagParser.parseTag(value);
        } catch (Exception exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Unreadable stored item {}.{}: {}", prefix, index, value);
            return ItemStack.EMPTY;
        }
        ResourceLocation itemId = ResourceLocation.tryParse(tag.getString("id"));
        Item item = itemId == null ? null : BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        if (item == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item, Math.max(1, tag.getInt("count")));
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (tag.contains("damage")) stack.setDamageValue(tag.getInt("damage"));
        if (tag.contains("custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag.getCompound("custom_data")));
        if (tag.contains("custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(tag.getString("custom_name")));
        if (tag.contains("custom_model_data")) stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(tag.getInt("custom_model_data")));
        if (tag.contains("dyed_color")) stack.set(DataComponents.DYED_COLOR, new DyedItemColor(tag.getInt("dyed_color"), tag.getBoolean("dyed_color_shown")));
        // The stored flag is the tooltip flag; its presence alone makes the stack unbreakable.
        if (tag.contains("unbreakable")) stack.set(DataComponents.UNBREAKABLE, new Unbreakable(tag.getBoolean("unbreakable")));
        return stack;
    }

    /**
     * Stores the stack under "prefix.index" as one tag text: item id, count, damage and the data
     * components this mod puts on stacks (custom data, custom name, model data, dye, unbreakable).
     * An empty stack removes the entry.
     */
    public static void putStack(Properties properties, String prefix, int index, ItemStack stack) {
        String key = prefix + "." + index;
        if (stack == null || stack.isEmpty()) {
            properties.remove(key);
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        tag.putInt("count", stack.getCount());
        if (stack.getDamageValue() > 0) tag.putInt("damage", stack.getDamageValue());
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!custom.isEmpty()) tag.put("custom_data", custom);
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) tag.putString("custom_name", name.getString());
        CustomModelData model = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        if (model != null) tag.putInt("custom_model_data", model.value());
        DyedItemColor dye = stack.get(DataComponents.DYED_COLOR);
        if (dye != null) {
            tag.putInt("dyed_color", dye.rgb());
            tag.putBoolean("dyed_color_shown", dye.showInTooltip());
        }
        Unbreakable unbreakable = stack.get(DataComponents.UNBREAKABLE);
        if (unbreakable != null) tag.putBoolean("unbreakable", unbreakable.showInTooltip());
        properties.setProperty(key, tag.toString());
    }

    private static Path fileFor(UUID id) {
        return playersDir == null || id == null ? null : playersDir.resolve(id + ".properties");
    }
}
