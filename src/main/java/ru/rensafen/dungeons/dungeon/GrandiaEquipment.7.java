package ru.rensafen.dungeons.dungeon;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.neoforged.fml.common.EventBusSubscriber;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaGrimoireSummons;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {
    private static StrengthConfig strengthConfig;
    private static EquipmentLootConfig lootConfig;

    public static final class StrengthEntry {
        public String type = "";
        public int required_strength = 0;
        public int base_required_strength = 0;
        public int tier = 0;
        public int min_floor = 1;
        public int max_floor = 5;
        public String loot_category = "forbidden";
        public boolean loot_enabled = true;

        // Falls back to required_strength when no separate base strength is set.
        int baseRequired() {
            return base_required_strength > 0 ? base_required_strength : required_strength;
        }
    }

    /**
     * Loot config entries default to strength 10, tier 1 and weight 50, unlike StrengthEntry.
     */
    private static final class LootEntryConfig {
        String item = "";
        String type = "";
        String loot_category = "forbidden";
        int required_strength = 10;
        int base_required_strength = 10;
        int tier = 1;
        int min_floor = 1;
        int max_floor = 5;
        int weight = 50;
        boolean loot_enabled = true;
    }

    /**
     * Brings a stackable consumable (potion, scroll, rune, seed) into a canonical form so that
     * equal items stack. Returns true if the stack was changed.
     */
    public static boolean normalizeStackableConsumable(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty())
            return false;
        String sourceId = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        String type = actualTypeOr(stack, sourceId);
        // This alias must match isStackableGrandiaConsumable, or the two would disagree on which
        // stacks are consumables.
        if ("strength_potion".equals(type))
            type = "potion_of_strength";
        String category = GrandiaItems.groupForType(type);
        if (category.isBlank())
            return false;
        if (!"potion".equals(category) && !"scroll".equals(category) && !"rune".equals(category)
                && !"seed".equals(category))
            return false;

        // Runes and seeds lose all custom data and model data, so any two of the same item always
        // merge.
        if ("rune".equals(category) || "seed".equals(category))
            return clearStackingComponents(stack);

        CompoundTag tag = customTag(stack);
        // Without a player nothing counts as known, so the stored unidentified flag alone decides.
        boolean known = player != null
                && GrandiaPlayerData.isItemTypeKnown(player.getUUID(), category, type);
        boolean unidentified = (tag.getBoolean("grandia_unidentified_consumable")
                || tag.getBoolean("grandia_unidentified")) && !known;
        if (!unidentified)
            return clearStackingComponents(stack);

        // Unidentified consumables keep only type, group and appearance in their custom data.
        String pretty = player == null ? tag.getString("grandia_appearance_id")
                : GrandiaPlayerData.appearanceFor(player.getUUID(), category, type);
        CompoundTag clean = new CompoundTag();
        clean.putBoolean("grandia_loot_item", true);
        clean.putString("grandia_actual_type", type);
        clean.putString("grandia_consumable_type", type);
        clean.putString("grandia_equipment_type", category);
        // A missing appearance is stored as an empty string so the tag stays comparable.
        clean.putString("grandia_appearance_id", pretty == null ? "" : pretty);
        clean.putBoolean("grandia_unidentified_consumable", true);
        clean.putBoolean("grandia_unidentified", true);
        clean.putBoolean("grandia_identified", false);
        // Only a real difference counts as a change; callers use the result to decide whether to
        // mark the inventory or storage changed.
        boolean changed = !tag.equals(clean);
        if (changed)
            setCustomTag(stack, clean);

        // An appearance outside potion_1..12 or scroll_1..12 removes any model data instead of
        // leaving an old one.
        int model = appearanceModelData(category, pretty);
        if (model > 0) {
            CustomModelData desired = new CustomModelData(model);
            if (!desired.equals(stack.get(DataComponents.CUSTOM_MODEL_DATA))) {
                stack.set(DataComponents.CUSTOM_MODEL_DATA, desired);
                changed = true;
            }
        } else if (stack.has(DataComponents.CUSTOM_MODEL_DATA)) {
            stack.remove(DataComponents.CUSTOM_MODEL_DATA);
            changed = true;
        }
        return changed;
    }

    private static boolean clearStackingComponents(ItemStack stack) {
        boolean changed = false;
        if (stack.has(DataComponents.CUSTOM_DATA)) {
            stack.remove(DataComponents.CUSTOM_DATA);
            changed = true;
        }
        if (stack.has(DataComponents.CUSTOM_MODEL_DATA)) {
            stack.remove(DataComponents.CUSTOM_MODEL_DATA);
            changed = true;
        }
        return changed;
    }

    /**
     * Server side only: normalizes and merges stackable consumables in the main inventory and in
     * the extra-slot storage.
     */
    public static void compactStackableConsumables(ServerPlayer player) {
        if (player == null || player.level().isClientSide())
            return;
        boolean inventoryChanged = compactStackableList(player, player.getInventory().items);
        if (inventoryChanged)
            player.getInventory().setChanged();

        SimpleContainer storage = GrandiaExtraSlotsData.getStorage(player.getUUID());
        boolean storageChanged = false;
        // Every slot is normalized before merging, so isSameItemSameComponents compares canonical
        // forms and stacks that differ only in stale tags can merge.
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack stack = storage.getItem(i);
            if (normalizeStackableConsumable(player, stack))
                storageChanged = true;
        }
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack base = storage.getItem(i);
            if (base.isEmpty() || !isStackableGrandiaConsumable(base))
                continue;
            // The inner scan stops as soon as the base stack is full.
            for (int j = i + 1; j < storage.getContainerSize() && base.getCount() < base.getMaxStackSize(); j++) {
                ItemStack other = storage.getItem(j);
                if (other.isEmpty() || !isStackableGrandiaConsumable(other))
                    continue;
                normalizeStackableConsumable(player, other);
                if (!ItemStack.isSameItemSameComponents(base, other))
                    continue;
                // The room left is bounded by both the item's and the container's stack limits; a
                // base of 60 with both limits at 64 takes at most 4.
                int allowed = Math.min(base.getMaxStackSize(), storage.getMaxStackSize()) - base.getCount();
                int moved = Math.min(allowed, other.getCount());
                if (moved <= 0)
                    continue;
                base.grow(moved);
                other.shrink(moved);
                // A drained stack is replaced by ItemStack.EMPTY so the slot reads as free.
                if (other.isEmpty())
                    storage.setItem(j, ItemStack.EMPTY);
                storageChanged = true;
            }
        }
        if (storageChanged)
            storage.setChanged();
    }

    private static boolean compactStackableList(ServerPlayer player, List<ItemStack> stacks) {
        boolean changed = false;
        for (ItemStack stack : stacks) if (normalizeStackableConsumable(player, stack)) changed = true;
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack base = stacks.get(i);
            if (base.isEmpty() || !isStackableGrandiaConsumable(base)) continue;
            for (int j = i + 1; j < stacks.size() && base.getCount() < base.getMaxStackSize(); j++) {
                ItemStack other = stacks.get(j);
                if (other.isEmpty() || !isStackableGrandiaConsumable(other)) continue;
                normalizeStackableConsumable(player, other);
                if (!ItemStack.isSameItemSameComponents(base, other)) continue;
                // Same merge as the storage pass, bounded by the inventory's own stack limit.
                int allowed = Math.min(base.getMaxStackSize(), player.getInventory().getMaxStackSize()) - base.getCount();
                int moved = Math.min(allowed, other.getCount());
                if (moved <= 0) continue;
                base.grow(moved);
                other.shrink(moved);
                if (other.isEmpty()) stacks.set(j, ItemStack.EMPTY);
                changed = true;
            }
        }
        return changed;
    }

    public static boolean isStackableGrandiaConsumable(ItemStack stack) {
        if (stack.isEmpty()) return false;
        String sourceId = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        String type = actualTypeOr(stack, sourceId);
        if ("strength_potion".equals(type)) type = "potion_of_strength";
        String category = GrandiaItems.groupForType(type);
        return "potion".equals(category) || "scroll".equals(category) || "rune".equals(category)
                || "seed".equals(category);
    }

    private static void applyAppearanceModelData(ItemStack stack, String category, String appearanceId) {
        int data = appearanceModelData(category, appearanceId);
        if (data > 0) stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(data));
    }

    // Maps "potion_N" / "scroll_N" (N in 1..12) to custom model data; 0 if there is none.
    private static int appearanceModelData(String category, String appearanceId) {
        // Examples: ("potion", "potion_3") gives 1003 and ("scroll", "scroll_12") gives 1112;
        // "potion_13", a wrong prefix or a non-number gives 0.
        if (appearanceId == null || appearanceId.isBlank()) return 0;
        String prefix;
        int base;
        if ("potion".equals(category)) { prefix = "potion_"; base = 1000; }
        else if ("scroll".equals(category)) { prefix = "scroll_"; base = 1100; }
        else return 0;
        if (!appearanceId.startsWith(prefix)) return 0;
        try {
            int number = Integer.parseInt(appearanceId.substring(prefix.length()));
            return number >= 1 && number <= 12 ? base + number : 0;
        } catch (NumberFormatException ignored) { return 0; }
    }

    private static String chooseExtraConsumableType(Random random) {
        List<String> types = new ArrayList<>();
        // The upgrade scroll and the strength potion are left out of this pool;
        // scroll_of_identification is used only when every list is empty.
        types.addAll(GrandiaItems.SCROLL_TYPES.stream().filter(type -> !Objects.equals(type, "scroll_of_upgrade")).toList());
        types.addAll(GrandiaItems.POTION_TYPES.stream().filter(type -> !Objects.equals(type, "potion_of_strength")).toList());
        types.addAll(GrandiaItems.RUNE_TYPES);
        types.addAll(GrandiaItems.SEED_TYPES);
        return types.isEmpty() ? "scroll_of_identification" : types.get(random.nextInt(types.size()));
    }

    private static void maybeDropClassGrimoire(ServerLevel level, BlockPos pos, ServerPlayer player, int floor,
            String source, Random random) {
        if (player == null)
            return;
        GrandiaClass grandiaClass = GrandiaPlayerData.getGrandiaClass(player.getUUID());
        String lootSource = normalizeSource(source);
        List<String> pool = GrandiaGrimoireSummons.lootPoolForClass(grandiaClass, floor);
        if (pool.isEmpty())
            return;
        // Base chance by normalized source; unlisted sources get 0.012.
        double chance = switch (lootSource) {
            case "platinum_chest" -> 0.065D;
            case "boss", "boss_chest" -> 0.075D;
            case "gold_chest" -> 0.038D;
            case "elite", "miniboss" -> 0.040D;
            case "normal_chest" -> 0.018D;
            default -> 0.012D;
        };
        // Each floor above the first adds 0.001, capped at 0.028 (reached at floor 29): a normal
        // chest on floor 11 gives 0.018 + 0.010 = 0.028.
        chance += Math.min(0.028D, Math.max(0, floor - 1) * 0.001D);
        // The roll lies in [0, 1), so the drop happens when it does not exceed the chance.
        if (random.nextDouble() > chance)
            return;

        String fullId = GrandiaGrimoireSummons.chooseWeightedLootType(pool, floor, lootSource, random);
        if (fullId == null || fullId.isBlank())
            return;
        ItemStack stack = GrandiaGrimoireSummons.createLootGrimoire(player, fullId);
        if (stack.isEmpty())
            return;
        drop(level, pos, player, stack);
        GrandiaDungeons.LOGGER.debug("[Grandia] Dropped class grimoire: class={}, type={}, rarity={}, minFloor={}, source={}, chance={}",
                grandiaClass.id(), fullId, GrandiaGrimoireSummons.rarityKey(fullId),
                GrandiaGrimoireSummons.minLootFloor(fullId), lootSource, chance);
    }

    private static void maybeDropSpecialGrandiaLoot(ServerLevel level, BlockPos pos, ServerPlayer player,
            String source, Random random) {
        if (player == null || !isChestSource(normalizeSource(source)))
            return;
        double base = switch (normalizeSource(source)) {
            case "gold_chest" -> 0.22D;
            case "platinum_chest" ->
                0.28D;
            case "boss_chest" -> 0.28D;
            default -> 0.08D;
        };
        double chance = base;
        if (GrandiaPlayerData.getGrandiaClass(player.getUUID()) == GrandiaClass.MAGE) {
            // Mages get 1.7 times the chance, capped at 0.36: a default chest gives 0.136, while
            // gold (0.374) and platinum or boss chests (0.476) are cut to 0.36.
            chance = Math.min(0.36D, chance * 1.70D);
            GrandiaDungeons.LOGGER.debug("[Grandia] Mage wand drop bonus applied: chance={}", chance);
        }
        if (random.nextDouble() > chance)
            return;

        List<String> pool = new ArrayList<>();
        pool.addAll(GrandiaItems.RING_TYPES);
        pool.addAll(GrandiaItems.WAND_TYPES);
        // Artifacts join the ring and wand pool only 35% of the time.
        if (random.nextDouble() < 0.35D)
            pool.addAll(GrandiaItems.ARTIFACT_TYPES);
        String type = pool.get(random.nextInt(pool.size()));
        Item item = GrandiaItems.itemByType(type);
        if (item == null)
            return;
        ItemStack stack = new ItemStack(item);
        // Whether the type is known is checked per player, so one player's drop may be
        // unidentified while another's is not.
        boolean unknown = !GrandiaPlayerData.isItemTypeKnown(player.getUUID(), GrandiaItems.groupForType(type), type);
        prepareTypedLoot(player, stack, type, unknown);
        drop(level, pos, player, stack);
    }

    public static ItemStack createIdentifiedEquipmentLoot(int floor, boolean weapon, Random random) {
        // Up to 24 draws at quality 0 look for the requested side; if none fits, an empty stack is
        // returned.
        for (int attempt = 0; attempt < 24; attempt++) {
            ItemStack stack = createEquipmentLoot(floor, 0, random);
            if (stack.isEmpty())
                continue;
            String type = typeFor(stack);
            if (weapon ? !isWeaponType(type) : !isArmorType(type))
                continue;
            // The result is always fully identified and free of any curse.
            putBoolean(stack, "grandia_unidentified", false);
            putBoolean(stack, "grandia_identified", true);
            putBoolean(stack, "grandia_cursed", false);
            putBoolean(stack, "grandia_curse_revealed", false);
            putString(stack, "grandia_curse_type", "");
            return stack;
        }
        return ItemStack.EMPTY;
    }

    private static boolean isBannedArmorLoot(String id, Item item) {
        String path = id == null ? "" : id.toLowerCase(Locale.ROOT);
        // Items are rejected by identity and also by id substring, so any id containing these
        // leather or golden armor names is excluded even when only the id is given.
        return item == Items.LEATHER_HELMET
                || item == Items.LEATHER_CHESTPLATE
                || item == Items.LEATHER_LEGGINGS
                || item == Items.LEATHER_BOOTS
                || item == Items.GOLDEN_HELMET
                || item == Items.GOLDEN_CHESTPLATE
                || item == Items.GOLDEN_LEGGINGS
                || item == Items.GOLDEN_BOOTS
                || path.contains("leather_helmet") || path.contains("leather_chestplate")
                || path.contains("leather_leggings") || path.contains("leather_boots")
                || path.contains("golden_helmet") || path.contains("golden_chestplate")
                || path.contains("golden_leggings") || path.contains("golden_boots");
    }

    private static ItemStack createEquipmentLoot(int floor, int quality, Random random) {
        EquipmentLootConfig loot = lootConfig();
        List<Map.Entry<String, LootEntryConfig>> lootEntries = new ArrayList<>(loot.items.entrySet());
        // A non-empty loot config takes precedence; the strength config below is used only when it
        // has no entries.
        if (!lootEntries.isEmpty()) {
            return createEquipmentLootFromLootConfig(lootEntries, floor, quality, random);
        }

        // Without loot config entries, weapons and armor are picked from the strength config.
        StrengthConfig config = strengthConfig();
        List<Map.Entry<String, StrengthEntry>> candidates = new ArrayList<>();
        int targetRequired = defaultRequiredStrength(floor);
        // Quality raises the target tier; a negative quality does not lower it, but still lowers
        // the upgrade range.
        int targetTier = tierForRequired(targetRequired) + Math.max(0, quality);

        // Only enabled, allowed equipment that fits the floor and the target tier/strength.
        for (var entry : config.items.entrySet()) {
            var meta = entry.getValue();
            String category = normalizedType(meta);
            if (!isWeaponType(category) && !isArmorType(category))
                continue;
            if (!meta.loot_enabled || !isEquipmentCategory(meta.loot_category) || !isAllowedByWhitelist(entry.getKey(), meta.loot_category) || isBannedArmorLoot(entry.getKey(), null))
                continue;
            // A floor limit of 0 or less disables that check, and max_floor allows ten floors
            // beyond it.
            if (meta.min_floor > 0 && floor < meta.min_floor)
                continue;
            if (meta.max_floor > 0 && floor > meta.max_floor + 10)
                continue;
            // An entry is skipped only when it is both more than two tiers from the target and
            // above the strength limit; either condition alone still keeps it.
            if (Math.abs(meta.tier - targetTier) > 2 && meta.required_strength > targetRequired + 2 + quality)
                continue;
            candidates.add(entry);
        }
        if (candidates.isEmpty())
            return ItemStack.EMPTY;

        // Pick weapon or armor at random first, falling back to all candidates.
        boolean preferWeapon = random.nextBoolean();
        List<Map.Entry<String, StrengthEntry>> typed = candidates.stream().filter(entry -> preferWeapon ? isWeaponType(normalizedType(entry.getValue()))
                : isArmorType(normalizedType(entry.getValue()))).toList();
        if (typed.isEmpty())
            typed = candidates;

        int total = 0;
        List<Integer> weights = new ArrayList<>();
        for (var entry : typed) {
            var meta = entry.getValue();
            int tierDistance = Math.abs((meta.tier > 0 ? meta.tier : tierForRequired(meta.required_strength)) - targetTier);
            // Weight is 60 minus 18 per tier of distance, never below 1: distance 0 gives 60, 1
            // gives 42, 2 gives 24, 3 gives 6, 4 or more gives 1. Entries over the strength margin
            // then keep a quarter, e.g. 42 becomes 10.
            int weight = Math.max(1, 60 - tierDistance * 18);
            if (meta.required_strength > targetRequired + 3 + quality)
                weight = Math.max(1, weight / 4);
            total += weight;
            weights.add(weight);
        }
        // The weighted roll picks the entry whose cumulative weight first exceeds it; the first
        // entry is the default.
        int roll = random.nextInt(Math.max(1, total));
        Map.Entry<String, StrengthEntry> selected = typed.get(0);
        for (int i = 0; i < typed.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                selected = typed.get(i);
                break;
            }
        }

        // The key must parse as a resource location and exist in the item registry, otherwise no
        // loot is made.
        ResourceLocation rl = ResourceLocation.tryParse(selected.getKey());
        if (rl == null)
            return ItemStack.EMPTY;
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(rl);
        if (item.isEmpty())
            return ItemStack.EMPTY;

        // Upgrade ceiling rises by one every five floors plus quality, clamped to 0..50. The roll
        // is uniform over the top three levels: floor 11 at quality 0 gives 0..2, floor 26 gives
        // 3..5, floors 1 to 5 always give 0.
        int maxUpgrade = Mth.clamp((floor - 1) / 5 + quality, 0, 50);
        int minUpgrade = Math.max(0, maxUpgrade - 2);
        int upgrade = minUpgrade + random.nextInt(Math.max(1, maxUpgrade - minUpgrade + 1));
        StrengthEntry meta = selected.getValue();
        return prepareGrandiaLoot(new ItemStack(item.get()), normalizedType(meta), meta.required_strength, upgrade,
                false);
    }

    private static ItemStack createEquipmentLootFromLootConfig(List<Map.Entry<String, LootEntryConfig>> entries,
            int floor, int quality, Random random) {
        int targetRequired = defaultRequiredStrength(floor);
        int targetTier = tierForRequired(targetRequired) + Math.max(0, quality);
        // Here the weapon or armor side is chosen before filtering, and the fallback below ignores
        // side, floor and tier limits when nothing matched.
        boolean preferWeapon = random.nextBoolean();
        List<Map.Entry<String, LootEntryConfig>> candidates = new ArrayList<>();
        for (var entry : entries) {
            LootEntryConfig meta = entry.getValue();
            if (!meta.loot_enabled || !isEquipmentCategory(meta.loot_category)
                    || !isAllowedByWhitelist(entry.getKey(), meta.loot_category)
                    || isBannedArmorLoot(entry.getKey(), null))
                continue;
            boolean correctSide = preferWeapon ? isWeaponType(meta.type) : isArmorType(meta.type);
            if (!correctSide || (meta.min_floor > 0 && floor < meta.min_floor)
                    || (meta.max_floor > 0 && floor > meta.max_floor + 10))
                continue;
            if (Math.abs(meta.tier - targetTier) > 2 && meta.required_strength > targetRequired + 2 + quality)
                continue;
            candidates.add(entry);
        }
        // Fallback pool: any enabled, allowed weapon or armor entry, so a sparse config still
        // yields loot.
        if (candidates.isEmpty()) {
            for (var entry : entries) {
                LootEntryConfig meta = entry.getValue();
                if (meta.loot_enabled && (isWeaponType(meta.type) || isArmorType(meta.type))
                        && isEquipmentCategory(meta.loot_category)
                        && isAllowedByWhitelist(entry.getKey(), meta.loot_category)
                        && !isBannedArmorLoot(entry.getKey(), null))
                    candidates.add(entry);
            }
        }
        if (candidates.isEmpty())
            return ItemStack.EMPTY;

        int total = 0;
        List<Integer> weights = new ArrayList<>();
        for (var entry : candidates) {
            LootEntryConfig meta = entry.getValue();
            int tierDistance = Math.abs((meta.tier > 0 ? meta.tier : tierForRequired(meta.required_strength)) - targetTier);
            // The configured weight gets 40 added and loses 16 per tier of distance, never below
            // 1: the default weight 50 gives 90 at distance 0 and 58 at distance 2.
            int weight = Math.max(1, meta.weight + 40 - tierDistance * 16);
            if (meta.required_strength > targetRequired + 3 + quality)
                weight = Math.max(1, weight / 4);
            total += weight;
            weights.add(weight);
        }
        int roll = random.nextInt(Math.max(1, total));
        Map.Entry<String, LootEntryConfig> selected = candidates.get(0);
        for (int i = 0; i < candidates.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                selected = candidates.get(i);
                break;
            }
        }
        ResourceLocation rl = ResourceLocation.tryParse(selected.getKey());
        if (rl == null)
            return ItemStack.EMPTY;
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(rl);
        if (item.isEmpty())
            return ItemStack.EMPTY;
        LootEntryConfig meta = selected.getValue();
        int maxUpgrade = Mth.clamp((floor - 1) / 5 + quality, 0, 50);
        int minUpgrade = Math.max(0, maxUpgrade - 2);
        int upgrade = minUpgrade + random.nextInt(Math.max(1, maxUpgrade - minUpgrade + 1));
        return prepareGrandiaLoot(new ItemStack(item.get()), meta.type, meta.required_strength, upgrade, false);
    }

}
