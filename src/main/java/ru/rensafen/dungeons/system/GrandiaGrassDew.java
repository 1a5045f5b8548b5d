/*
 * Loads grass drop rules once from a JSON file in the config directory, clamps them to fixed
 * ranges, writes them back, and uses them whenever breakGrass is called for a block. Breaking
 * grass makes one seeded roll for a point of dew and one for a seed item. The chances grow every
 * five floors up to a cap. Dew goes into the first waterskin found on the player, or heals them if
 * it is already full. useWinebag spends stored dew at two health per point. Every method shares
 * the cached rules, and reload() clears them so that the next accessor call reads the file again.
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
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.item.DewFlaskItem;
import ru.rensafen.dungeons.registry.GrandiaItems;

public final class GrandiaGrassDew {
    /**
     * The most dew a waterskin holds. sanitizeConfig overwrites max_dew_in_flask with this value,
     * so the JSON file cannot change the capacity.
     */
    public static final int WINEBAG_CAPACITY = 32;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons").resolve("grass_dew_rules.json");

    /**
     * Null until config() first loads the file and again after reload().
     */
    private static GrassDewConfig config;

    private GrandiaGrassDew() {
    }

    /**
     * Only drops the cache. The file is read again on the next accessor call, not here.
     */
    public static void reload() {
        config = null;
    }

    public static boolean enabled() {
        return config().grass_generation_enabled;
    }

    public static double patchChance() {
        return config().grass_patch_chance;
    }

    public static double gardenDensity() {
        return config().garden_room_grass_density;
    }

    public static int maxDew() {
        return WINEBAG_CAPACITY;
    }

    public static void breakGrass(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // The seed mixes the world seed, the packed position and the game time. The same block
        // broken on the same tick repeats its rolls, and a different tick gives different ones.
        Random random = new Random(level.getSeed() ^ pos.asLong() ^ level.getGameTime());
        // The floor is raised to at least 1 so the five-floor bonus never starts from zero or a
        // negative floor.
        int floor = Math.max(1, GrandiaDungeonGenerator.getFloorForPos(pos));
        double dewChance = dewChance(floor);
        double seedChance = seedChance(floor);
        boolean dew = random.nextDouble() < dewChance;
        // While allow_dew_and_seed_same_grass is false (the default), a successful dew roll skips
        // the seed roll, because the || short-circuits before nextDouble runs. Each break then
        // yields dew, a seed, or nothing.
        boolean seed = (config().allow_dew_and_seed_same_grass || !dew) && random.nextDouble() < seedChance;

        // Flag 3 updates neighbours and sends the change to clients. The block is removed before
        // any reward and whether or not anything drops.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (dew) {
            // The AddDewResult is ignored here. With no waterskin the point of dew is simply not
            // stored.
            addDewToWinebag(player, 1);
        }
        if (seed) {
            Item seedItem = GrandiaItems.itemByType(randomSeed(random));
            // itemByType can return null for an unknown type, and then nothing is dropped.
            if (seedItem != null) {
                drop(level, pos, new ItemStack(seedItem));
            }
        }

        GrandiaDungeons.LOGGER.debug("[Grandia] Grass drop roll: dewChance={}, seedChance={}, result={}", dewChance, seedChance, dew ? "dew" : seed ? "seed" : "none");
    }

    public static boolean collectDewDrop(ServerPlayer player, ItemStack stack) {
        // Only non-empty stacks of the dew drop item are taken. Anything else returns false and
        // leaves the stack alone.
        if (stack.isEmpty() || !stack.is(GrandiaItems.DEW_DROP.get())) {
            return false;
        }
        // The count is passed on before shrink empties the stack, so the whole stack is credited
        // at once.
        addDewToWinebag(player, stack.getCount());
        stack.shrink(stack.getCount());
        return true;
    }

    /**
     * Spends dew at two health per point, up to 5 points while sneaking or 1 otherwise, and never
     * more than the missing health needs. For example, with max health 20, health 13 and 10 dew
     * while sneaking: missing is 7 and useful is ceil(3.5) = 4. Used is min(10, 5, 4) = 4, heal is
     * min(7, 8) = 7, and 6 dew remains.
     */
    public static boolean useWinebag(ServerPlayer player, ItemStack winebag) {
        int dew = DewFlaskItem.dew(winebag);
        if (dew <= 0) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.winebag_empty"), true);
            return false;
        }

        float missingHealth = Math.max(0.0F, player.getMaxHealth() - player.getHealth());
        int desiredDew = player.isShiftKeyDown() ? 5 : 1;
        // usefulDew is at least 1 even at full health. There heal works out to min(0, 2) = 0, so
        // the method returns false below without spending any dew.
        int usefulDew = Math.max(1, (int) Math.ceil(missingHealth / 2.0F));
        int dewUsed = Math.min(Math.min(dew, desiredDew), usefulDew);
        float heal = Math.min(missingHealth, dewUsed * 2.0F);
        if (heal <= 0.0F) {
            return false;
        }

        DewFlaskItem.setDew(winebag, dew - dewUsed);
        player.heal(heal);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.dew_healed"), true);
        GrandiaDungeons.LOGGER.debug("[Grandia] Winebag healed player: dewUsed={}, heal={}, remaining={}", dewUsed, heal, dew - dewUsed);
        return true;
    }

    /**
     * Same check as isFullWinebag, under the older flask name.
     */
    public static boolean isFullFlask(ItemStack stack) {
        return isFullWinebag(stack);
    }

    public static boolean isFullWinebag(ItemStack stack) {
        // True only for the waterskin item holding at least WINEBAG_CAPACITY dew.
        return stack.is(GrandiaItems.WATERSKIN.get()) && DewFlaskItem.dew(stack) >= WINEBAG_CAPACITY;
    }

    public static boolean hasWinebag(ServerPlayer player) {
        // Compared by identity, because findWinebag returns the ItemStack.EMPTY constant itself
        // when nothing is found.
        return findWinebag(player) != ItemStack.EMPTY;
    }

    /**
     * Checks the loaded rules against the same upper limits that sanitizeConfig clamps to. ok is
     * true only when no warning was added.
     */
    public static ValidationResult validate() {
        GrassDewConfig rules = config();
        List<String> warnings = new ArrayList<>();
        if (rules.dew_drop_chance <= 0.0 || rules.seed_drop_chance <= 0.0) warnings.add("Grass dew/seed chances must be positive.");
        if (rules.dew_drop_chance > 0.14 || rules.seed_drop_chance > 0.045 || rules.max_dew_drop_chance > 0.14 || rules.max_seed_drop_chance > 0.045) {
            warnings.add("Grass dew/seed chances are too high for Grandia balance.");
        }
        if (maxDew() != WINEBAG_CAPACITY) warnings.add("Winebag capacity must be 32.");
        return new ValidationResult(warnings.isEmpty(), warnings);
    }

    /**
     * Negative amounts count as zero, and the added amount is cut to the free space. For example,
     * with current 30 and amount 5, only 2 are added and the bag reads 32/32. When nothing can be
     * added, the amount is turned into healing at two health per point if the player is hurt. An
     * amount of zero or less also lands in that branch, shows the full message and reports FULL.
     */
    public static AddDewResult addDewToWinebag(ServerPlayer player, int amount) {
        ItemStack winebag = findWinebag(player);
        if (winebag.isEmpty()) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Dew skipped, no winebag found");
            return AddDewResult.NO_WINEBAG;
        }
        int current = DewFlaskItem.dew(winebag);
        int add = Math.min(Math.max(0, amount), WINEBAG_CAPACITY - current);
        if (add <= 0) {
            float missingHealth = player.getMaxHealth() - player.getHealth();
            // The heal is capped at the missing health, so a player at full health only gets the
            // full message.
            if (missingHealth > 0.0F && amount > 0) {
                float heal = Math.min(missingHealth, amount * 2.0F);
                player.heal(heal);
                player.displayClientMessage(Component.translatable("message.grandia_dungeons.dew_healed"), true);
                GrandiaDungeons.LOGGER.debug("[Grandia] Winebag full, dew converted to heal: amount={}, heal={}", amount, heal);
            } else {
                player.displayClientMessage(Component.translatable("message.grandia_dungeons.winebag_full"), true);
                GrandiaDungeons.LOGGER.debug("[Grandia] Dew skipped, winebag full");
            }
            return AddDewResult.FULL;
        }
        // The message arguments are the new total and the capacity, for example 32 and 32.
        DewFlaskItem.setDew(winebag, current + add);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.dew_collected_amount", current + add, WINEBAG_CAPACITY), true);
        GrandiaDungeons.LOGGER.debug("[Grandia] Dew added to winebag: {}/{}", current + add, WINEBAG_CAPACITY);
        return AddDewResult.ADDED;
    }

    /**
     * Searches the main hand, then the offhand, then the inventory slots in index order, and
     * returns the first waterskin found.
     */
    private static ItemStack findWinebag(ServerPlayer player) {
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (stack.is(GrandiaItems.WATERSKIN.get())) return stack;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(GrandiaItems.WATERSKIN.get())) return stack;
        }
        return ItemStack.EMPTY;
    }

    private static void drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        // Spawns the item horizontally at the block centre, a quarter block above its bottom.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack));
    }

    private static String randomSeed(Random random) {
        // Picks uniformly from SEED_TYPES. The list must not be empty, or nextInt throws.
        return GrandiaItems.SEED_TYPES.get(random.nextInt(GrandiaItems.SEED_TYPES.size()));
    }

    private static double dewChance(int floor) {
        // Floors 1 to 5 give 0 bonus steps, floors 6 to 10 give 1, and so on. With the defaults,
        // floor 12 gives 2 steps: 0.14 + 2 × 0.005 = 0.15, capped back to 0.14. The bonus only
        // shows once the base chance is set below the cap.
        int blocks = Math.max(0, (Math.max(1, floor) - 1) / 5);
        return Math.min(config().max_dew_drop_chance, config().dew_drop_chance + blocks * config().floor_bonus_dew_chance_per_5_floors);
    }

    private static double seedChance(int floor) {
        // Same stepping as dewChance. For example, a base of 0.03 on floor 12 gives 0.03 + 2 ×
        // 0.002 = 0.034, under the 0.045 cap.
        int blocks = Math.max(0, (Math.max(1, floor) - 1) / 5);
        return Math.min(config().max_seed_drop_chance, config().seed_drop_chance + blocks * config().floor_bonus_seed_chance_per_5_floors);
    }

    /**
     * A missing file, or JSON that parses to null, gives the defaults. The values are then clamped
     * and written back, so the file always shows the values in effect. Any IO or runtime failure,
     * including one from the final write, replaces whatever was read with fresh defaults, which
     * already lie within the clamp limits.
     */
    private static GrassDewConfig config() {
        if (config != null) return config;
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            if (Files.exists(CONFIG_FILE)) {
                config = GSON.fromJson(Files.readString(CONFIG_FILE, StandardCharsets.UTF_8), GrassDewConfig.class);
            }
            if (config == null) config = new GrassDewConfig();
            sanitizeConfig(config);
            Files.writeString(CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read grass_dew_rules.json. Using defaults.", exception);
            config = new GrassDewConfig();
        }
        return config;
    }

    /**
     * The caps are clamped first because the base chances are then clamped to them. This keeps
     * each base at or below its cap. For example, a dew chance of 0.5 with a cap of 0.2 becomes a
     * cap of 0.14 and a base of 0.14. The 0.001 lower bounds keep both drop chances positive.
     */
    private static void sanitizeConfig(GrassDewConfig rules) {
        rules.grass_patch_chance = clamp(rules.grass_patch_chance, 0.0, 0.18);
        rules.garden_room_grass_density = clamp(rules.garden_room_grass_density, 0.0, 0.65);
        rules.max_dew_drop_chance = clamp(rules.max_dew_drop_chance, 0.001, 0.14);
        rules.max_seed_drop_chance = clamp(rules.max_seed_drop_chance, 0.001, 0.045);
        rules.dew_drop_chance = clamp(rules.dew_drop_chance, 0.001, rules.max_dew_drop_chance);
        rules.seed_drop_chance = clamp(rules.seed_drop_chance, 0.001, rules.max_seed_drop_chance);
        rules.floor_bonus_dew_chance_per_5_floors = clamp(rules.floor_bonus_dew_chance_per_5_floors, 0.0, 0.005);
        rules.floor_bonus_seed_chance_per_5_floors = clamp(rules.floor_bonus_seed_chance_per_5_floors, 0.0, 0.002);
        // Capacity is not configurable. Whatever the file holds here is replaced with the
        // constant.
        rules.max_dew_in_flask = WINEBAG_CAPACITY;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * ADDED means some dew was stored. FULL means nothing could be added, whether or not it was
     * turned into healing. NO_WINEBAG means no waterskin was found.
     */
    public enum AddDewResult {ADDED, FULL, NO_WINEBAG}

    public record ValidationResult(boolean ok, List<String> warnings) {
    }

    /**
     * Gson reads and writes these fields under their own names, so they are the JSON keys. Each
     * chance default sits at its sanitizeConfig upper limit.
     */
    private static final class GrassDewConfig {
        boolean grass_generation_enabled = true;
        double grass_patch_chance = 0.18;
        double garden_room_grass_density = 0.65;
        double dew_drop_chance = 0.14;
        double seed_drop_chance = 0.045;
        /**
         * When true, a single break can yield both dew and a seed.
         */
        boolean allow_dew_and_seed_same_grass = false;
        int max_dew_in_flask = WINEBAG_CAPACITY;
        double floor_bonus_dew_chance_per_5_floors = 0.005;
        double floor_bonus_seed_chance_per_5_floors = 0.002;
        double max_dew_drop_chance = 0.14;
        double max_seed_drop_chance = 0.045;
    }
}
