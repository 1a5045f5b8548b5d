package ru.rensafen.dungeons.dungeon;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.common.EventBusSubscriber;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.item.DewFlaskItem;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaGrimoireSummons;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {
    private static final List<String> DAGGER_HINTS = List.of("dagger", "knife", "dirk", "shortblade");

    private static StrengthConfig strengthConfig;
    private static EquipmentLootConfig lootConfig;

    private static final class EquipmentInfo {
        String id = "";
        String modid = "";
        String display_name = "";
        boolean is_weapon;
        boolean is_armor;
        String equipment_slot = "";
        double base_damage;
        double base_armor;
        double base_attack_speed;
        String rarity = "common";
        int tier_guess = 1;
        String loot_category = "forbidden";
    }

    public static final class StrengthEntry {
        public String type = "";
        public int required_strength = 0;
        public int base_required_strength = 0;
        public int tier = 0;
        public int min_floor = 1;
        public int max_floor = 5;
        public String loot_category = "forbidden";
        public boolean loot_enabled = true;

        /**
         * A base of 0 or less counts as unset.
         */
        int baseRequired() {
            return base_required_strength > 0 ? base_required_strength : required_strength;
        }
    }

    private static final class EquipmentLootConfig {
        boolean enabled = true;
        Map<String, SourceLoot> sources = new LinkedHashMap<>();
        Map<String, LootEntryConfig> items = new LinkedHashMap<>();
    }

    private static final class SourceLoot {
        /**
         * A source entry without an explicit value rolls equipment at 5%.
         */
        double equipment_chance = 0.05D;
        int tier_bonus = 0;
    }

    public static void giveStarterKit(ServerPlayer player, GrandiaClass grandiaClass) {
        GrandiaDungeons.LOGGER.debug("[Grandia] Giving starter kit: player={}, class={}", player.getGameProfile().getName(), grandiaClass.id());
        // Old starter items are cleared before anything new is given, so the removal cannot take
        // the fresh kit.
        removeStarterItems(player);
        ItemStack weapon = starterWeapon(grandiaClass);
        if (!weapon.isEmpty()) {
            ItemStack preparedWeapon = prepareStarterLoot(weapon, starterWeaponType(grandiaClass));
            GrandiaDungeons.LOGGER.debug("[Grandia] Starter weapon selected: class={}, item={}", grandiaClass.id(), itemId(preparedWeapon));
            GrandiaDungeons.LOGGER.debug("[Grandia] Starter weapon: {}", itemId(preparedWeapon));
            giveOrDrop(player, preparedWeapon);
        }
        if (grandiaClass == GrandiaClass.HUNTER) {
            // Hunters get one arrow alongside the bow.
            giveOrDrop(player, new ItemStack(Items.ARROW));
        }
        giveStarterGrimoire(player, grandiaClass);
        giveStarterArmorPiece(player, Items.LEATHER_HELMET);
        giveStarterArmorPiece(player, Items.LEATHER_CHESTPLATE);
        giveStarterArmorPiece(player, Items.LEATHER_LEGGINGS);
        giveStarterArmorPiece(player, Items.LEATHER_BOOTS);
        GrandiaDungeons.LOGGER.debug("[Grandia] Starter armor full set given");
        giveStarterWinebag(player);
    }

    public static void giveStarterWinebag(ServerPlayer player) {
        // The flask is given only once. A flask in either hand or any inventory slot stops a
        // second one.
        if (hasWinebag(player)) {
            return;
        }
        var winebag = new ItemStack(GrandiaItems.WATERSKIN.get());
        DewFlaskItem.prepareStarterWinebag(winebag);
        giveOrDrop(player, winebag);
        GrandiaDungeons.LOGGER.debug("[Grandia] Starter winebag given: player={}, dew={}/{}", player.getGameProfile().getName(), DewFlaskItem.dew(winebag), 32);
    }

    private static boolean hasWinebag(ServerPlayer player) {
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (stack.is(GrandiaItems.WATERSKIN.get())) {
                return true;
            }
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(GrandiaItems.WATERSKIN.get())) {
                return true;
            }
        }
        return false;
    }

    private static void giveStarterGrimoire(ServerPlayer player, GrandiaClass grandiaClass) {
        ItemStack grimoire = GrandiaGrimoireSummons.createStarterGrimoire(grandiaClass);
        if (grimoire.isEmpty()) {
            return;
        }
        giveOrDrop(player, grimoire);
    }

    public static void giveStarterGear(ServerPlayer player, GrandiaClass grandiaClass) {
        giveStarterKit(player, grandiaClass);
    }

    public static void giveWarriorStarterGear(ServerPlayer player) {
        giveStarterKit(player, GrandiaClass.WARRIOR);
    }

    /**
     * A null player skips every budgeted and player-specific drop. The equipment roll still runs.
     */
    public static boolean maybeDropRunLoot(ServerLevel level, BlockPos pos, ServerPlayer player, int floor, String source, Random random) {
        // Consumable and resource budgets roll first; the equipment roll below uses the source's configured chance.
        if (player != null) {
            maybeDropBudgetedConsumable(level, pos, player, floor, source, random, true);
            maybeDropBudgetedConsumable(level, pos, player, floor, source, random, false);
            // Rolls 2 to 4 food, since nextInt(3) yields 0 to 2.
            maybeDropBudgetedResource(level, pos, player, floor, source, random, "food", 2 + random.nextInt(3), GrandiaItems.FOOD_TYPES);
            // Rolls 1 or 2 identification items.
            maybeDropBudgetedResource(level, pos, player, floor, source, random, "identify", 1 + random.nextInt(2), List.of("scroll_of_identification", "rune_of_identification"));
            // Rolls 0 or 1 remove-curse item, with equal odds.
            maybeDropBudgetedResource(level, pos, player, floor, source, random, "remove_curse", random.nextBoolean() ? 1 : 0, List.of("scroll_of_remove_curse", "rune_of_remove_curse"));
            maybeDropRandomConsumable(level, pos, player, source, random);
            maybeDropTemporaryTorches(level, pos, player, floor, source, random);
            maybeDropArrows(player, floor, source, random);
        }
        EquipmentLootConfig config = lootConfig();
        if (!config.enabled) {
            return false;
        }
        // Unknown sources fall back to the "normal_chest" entry. If that entry is also missing, no
        // equipment drops, but the budgeted drops above have already rolled.
        SourceLoot sourceLoot = config.sources.getOrDefault(normalizeSource(source), config.sources.get("normal_chest"));
        if (sourceLoot == null) {
            return false;
        }
        // Base chance grows with floor quality at 0.06 per point. For example, the default 0.05
        // with a floor quality of 2 gives 0.17 before any ring bonus. The clamp caps the final
        // chance at 0.95, so a drop is never certain.
        double oldChance = sourceLoot.equipment_chance + floorQuality(floor) * 0.06D;
        double chance = Mth.clamp(oldChance + lootBonusChance(player), 0.0D, 0.95D);
        // Logs only when the bonus actually raised the chance. If the clamp pulled the total down
        // to 0.95, nothing is logged.
        if (player != null && chance > oldChance) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Ring of Wealth loot bonus: {}", chance - oldChance);
            GrandiaDungeons.LOGGER.debug("[Grandia] Luck ring modified loot: source={}, bonus={}", normalizeSource(source), chance - oldChance);
        }
        boolean dropped = random.nextDouble() <= chance;
        GrandiaDungeons.LOGGER.debug("[Grandia] Equipment loot roll: floor={}, source={}, chance={}, dropped={}", floor, normalizeSource(source), chance, dropped);
        if (!dropped) {
            // Special loot and the class grimoire roll on every path: miss, empty stack, or
            // success. The return value reports only the equipment drop.
            maybeDropSpecialGrandiaLoot(level, pos, player, source, random);
            maybeDropClassGrimoire(level, pos, player, floor, source, random);
            return false;
        }
        ItemStack stack = createEquipmentLoot(floor, sourceLoot.tier_bonus, random);
        if (stack.isEmpty()) {
            maybeDropSpecialGrandiaLoot(level, pos, player, source, random);
            maybeDropClassGrimoire(level, pos, player, floor, source, random);
            return false;
        }
        // The identification roll happens before the stack is dropped, so the item already carries
        // its identification state when it reaches the world.
        applyIdentificationRoll(stack, normalizeSource(source), random);
        drop(level, pos, player, stack);
        GrandiaDungeons.LOGGER.debug("[Grandia] Dropped equipment: item={}, floor={}, required_strength={}, upgrade={}", itemId(stack), floor, requiredStrength(stack).orElse(0), upgradeLevel(stack));
        maybeDropSpecialGrandiaLoot(level, pos, player, source, random);
        maybeDropClassGrimoire(level, pos, player, floor, source, random);
        return true;
    }

    public static ItemStack prepareGrandiaLoot(ItemStack stack, String type, int requiredStrength, int upgradeLevel, boolean starter) {
        if (stack.isEmpty()) {
            return stack;
        }
        // Each upgrade level lowers the strength requirement, never below 10.
        int upgrade = Mth.clamp(upgradeLevel, 0, 50);
        int baseRequired = Math.max(10, requiredStrength);
        int effectiveRequired = Math.max(10, baseRequired - upgrade);
        // Starter stacks store false here but get grandia_starter_item below. isGrandiaLoot
        // accepts either flag, so both count as Grandia loot.
        putBoolean(stack, "grandia_loot_item", !starter);
        putString(stack, "grandia_equipment_type", type);
        // The same value goes to both strength keys. requiredStrength reads the effective key
        // first and the plain key only as a fallback.
        putInt(stack, "grandia_required_strength", effectiveRequired);
        putInt(stack, "grandia_base_required_strength", baseRequired);
        putInt(stack, "grandia_effective_required_strength", effectiveRequired);
        putInt(stack, "grandia_upgrade_level", upgrade);
        // Actual and displayed upgrade start equal. displayUpgradeLevel still reports 0 while the
        // stack is unidentified.
        putInt(stack, "grandia_actual_upgrade_level", upgrade);
        putInt(stack, "grandia_display_upgrade_level", upgrade);
        putInt(stack, "grandia_identify_progress", 0);
        putInt(stack, "grandia_identify_required", identifyRequired(type));
        putString(stack, "grandia_equipment_kind", type);
        // Every prepared stack starts identified and uncursed, whatever it was before.
        putBoolean(stack, "grandia_unidentified", false);
        putBoolean(stack, "grandia_identified", true);
        putBoolean(stack, "grandia_cursed", false);
        putBoolean(stack, "grandia_curse_revealed", false);
        putString(stack, "grandia_curse_type", "");
        if (starter) {
            putBoolean(stack, "grandia_starter_item", true);
            putBoolean(stack, "grandia_ignore_strength_requirement", true);
        }
        // Wands are recognised by the given type or by the stack itself, and always start with
        // full charges.
        if ("wand".equals(type) || isWandStack(stack)) {
            putInt(stack, "grandia_wand_max_charges", maxWandCharges(stack));
            putInt(stack, "grandia_wand_charges", maxWandCharges(stack));
            if (stack.is(GrandiaItems.MAGE_STARTER_STAFF.get())) {
                GrandiaDungeons.LOGGER.debug("[Grandia] Wand texture mapped: wand_09 -> mage_starter_staff");
                GrandiaDungeons.LOGGER.debug("[Grandia] Mage starter staff selected texture: wand_09");
                GrandiaDungeons.LOGGER.debug("[Grandia] Mage starter staff initialized: damage={}, charges={}/{}", 4, maxWandCharges(stack), maxWandCharges(stack));
                GrandiaDungeons.LOGGER.debug("[Grandia] Mage starter staff uses magic missile effect");
            }
        }
        applyStaffUpgradeAttributes(stack);
        markUnbreakable(stack);
        return stack;
    }

    private static ItemStack prepareStarterLoot(ItemStack stack, String type) {
        // A blank or missing type is derived from the stack. Anything that is neither a weapon nor
        // an armor type becomes "weapon".
        String resolvedType = type == null || type.isBlank() ? typeFor(stack) : type;
        if (!isWeaponType(resolvedType) && !isArmorType(resolvedType)) {
            resolvedType = "weapon";
        }
        // Starter gear is fixed at required strength 10 and upgrade 0. It is also flagged to
        // ignore the strength requirement.
        return prepareGrandiaLoot(stack, resolvedType, 10, 0, true);
    }

    private static ItemStack starterWeapon(GrandiaClass grandiaClass) {
        // This switch expression has no default, so every new GrandiaClass constant needs a case
        // here or compilation fails.
        return switch (grandiaClass) {
            case WARRIOR -> warriorStarterWeapon();
            case PALADIN -> exactStarterWeapon("epicfight:iron_greatsword", "minecraft:iron_sword");
            case HUNTER -> starterItem(List.of("simplyswords", "minecraft"), List.of("bow"), "minecraft:bow");
            case ASSASSIN, SUMMONER -> starterItem(List.of("simplyswords", "cataclysm", "born_in_chaos_v1", "mcb", "arphex"), DAGGER_HINTS, "minecraft:wooden_sword");
            case MAGE -> new ItemStack(GrandiaItems.MAGE_STARTER_STAFF.get());
            case NECROMANCER -> starterItem(List.of("born_in_chaos_v1", "mcb", "arphex", "cataclysm", "simplyswords"), List.of("bonescaller_staff", "bone_staff", "bone", "staff", "wand", "scepter", "sceptre"), "minecraft:stick");
        };
    }

    /**
     * Tries the exact id first, then the fallback. Returns an empty stack if neither parses or is
     * registered.
     */
    private static ItemStack exactStarterWeapon(String idText, String fallbackId) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id != null) {
            var item = BuiltInRegistries.ITEM.getOptional(id);
            if (item.isPresent()) {
                return new ItemStack(item.get());
            }
        }
        ResourceLocation fallback = ResourceLocation.tryParse(fallbackId);
        return fallback == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(fallback).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Must stay in step with starterWeapon, because this type is stored on the weapon it returns.
     */
    private static String starterWeaponType(GrandiaClass grandiaClass) {
        return switch (grandiaClass) {
            case HUNTER -> "bow";
            case ASSASSIN, SUMMONER -> "dagger";
            case NECROMANCER, MAGE -> "staff";
            case PALADIN -> "longsword";
            // WARRIOR lands here.
            default -> "weapon";
        };
    }

    private static ItemStack warriorStarterWeapon() {
        String idText = warriorStarterTachiId();
        ResourceLocation id = ResourceLocation.tryParse(idText);
        var item = id == null ? java.util.Optional.<net.minecraft.world.item.Item>empty() : BuiltInRegistries.ITEM.getOptional(id);
        // The item must be registered and also inspect as a non-armor weapon. Otherwise the
        // warrior gets a wooden sword.
        if (item.isPresent() && isValidWarriorStarterWeapon(idText, item.get())) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Warrior starter weapon selected: {}", idText);
            return new ItemStack(item.get());
        }
        GrandiaDungeons.LOGGER.warn("[Grandia] Warrior starter weapon iron_tachi missing, using fallback");
        ResourceLocation fallback = ResourceLocation.tryParse("minecraft:wooden_sword");
        if (fallback == null) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM.getOptional(fallback).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Prefers the exact id, then any listed id containing "iron_tachi". Otherwise it returns the
     * exact id anyway, and warriorStarterWeapon rejects it if it is not registered.
     */
    private static String warriorStarterTachiId() {
        List<EquipmentInfo> equipment = readDumpEquipment();
        for (EquipmentInfo info : equipment) {
            if (info != null && "epicfight:iron_tachi".equals(info.id)) {
                return info.id;
            }
        }
        for (EquipmentInfo info : equipment) {
            if (info != null && info.id != null && info.id.toLowerCase(Locale.ROOT).contains("iron_tachi")) {
                return info.id;
            }
        }
        return "epicfight:iron_tachi";
    }

    private static boolean isValidWarriorStarterWeapon(String idText, net.minecraft.world.item.Item item) {
        // AIR stands for "no item" and must not be handed out as a weapon.
        if (item == Items.AIR) {
            return false;
        }
        EquipmentInfo info = inspectItem(idText, item);
        if (info == null || !info.is_weapon || info.is_armor) {
            return false;
        }
        return isWeaponType(lootCategory(info));
    }

    private static void giveStarterArmorPiece(ServerPlayer player, net.minecraft.world.item.Item item) {
        // Each leather piece is prepared as starter armor, then dyed black before it is handed
        // over.
        ItemStack armor = prepareStarterLoot(new ItemStack(item), "armor");
        dyeLeatherBlack(armor);
        giveOrDrop(player, armor);
    }

    /**
     * Strength values stored on the stack win over the config table. The entry built from them
     * spans five floors: a min floor of 3 gives 7, and 28 is capped at 30.
     */
    public static Optional<StrengthEntry> strengthEntry(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        Optional<Integer> nbtRequired = requiredStrength(stack);
        if (nbtRequired.isPresent()) {
            StrengthEntry entry = new StrengthEntry();
            entry.type = typeFor(stack);
            entry.required_strength = nbtRequired.get();
            entry.base_required_strength = baseRequiredStrength(stack).orElse(entry.required_strength);
            entry.tier = tierForRequired(entry.required_strength);
            entry.min_floor = minFloorForRequired(entry.required_strength);
            entry.max_floor = Math.min(30, entry.min_floor + 4);
            entry.loot_enabled = true;
            return Optional.of(entry);
        }

        StrengthEntry entry = strengthConfig().items.get(itemId(stack));
        if (entry == null) {
            return Optional.empty();
        }

        // Upgrade adjustments are applied to copyEntry's result, not to the entry held in the
        // config map.
        StrengthEntry effective = copyEntry(entry);
        int upgrade = upgradeLevel(stack);
        // Upgrade 0 leaves the config values as they are. A base of 16 with upgrade 4 gives 12,
        // never less than 10.
        if (upgrade > 0) {
            int base = effective.base_required_strength > 0 ? effective.base_required_strength : effective.required_strength;
            effective.base_required_strength = base;
            effective.required_strength = Math.max(10, base - upgrade);
        }
        return Optional.of(effective);
    }

    public static Optional<Integer> requiredStrength(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        CompoundTag tag = customTag(stack);
        // The effective key is checked before the plain key. Negative stored values read as 0.
        if (tag.contains("grandia_effective_required_strength")) {
            return Optional.of(Math.max(0, tag.getInt("grandia_effective_required_strength")));
        }
        if (tag.contains("grandia_required_strength")) {
            return Optional.of(Math.max(0, tag.getInt("grandia_required_strength")));
        }
        return Optional.empty();
    }

    public static Optional<Integer> baseRequiredStrength(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        CompoundTag tag = customTag(stack);
        if (tag.contains("grandia_base_required_strength")) {
            return Optional.of(Math.max(0, tag.getInt("grandia_base_required_strength")));
        }
        if (tag.contains("grandia_required_strength")) {
            return Optional.of(Math.max(0, tag.getInt("grandia_required_strength")));
        }

        // Uses the same rule as StrengthEntry.baseRequired: a base of 0 or less means unset, so
        // fall back to required_strength.
        StrengthEntry entry = strengthConfig().items.get(itemId(stack));
        if (entry != null) {
            return Optional.of(entry.base_required_strength > 0 ? entry.base_required_strength : entry.required_strength);
        }
        return Optional.empty();
    }

    public static int upgradeLevel(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        CompoundTag tag = customTag(stack);
        // Prefers the actual level. A stack with neither key reads 0, because getInt returns 0 for
        // a missing key.
        if (tag.contains("grandia_actual_upgrade_level")) {
            return Mth.clamp(tag.getInt("grandia_actual_upgrade_level"), 0, 50);
        }
        return Mth.clamp(tag.getInt("grandia_upgrade_level"), 0, 50);
    }

    public static int displayUpgradeLevel(ItemStack stack) {
        // Unidentified stacks always show +0, hiding their real level.
        if (stack.isEmpty() || isUnidentified(stack)) {
            return 0;
        }
        CompoundTag tag = customTag(stack);
        if (tag.contains("grandia_display_upgrade_level")) {
            return Mth.clamp(tag.getInt("grandia_display_upgrade_level"), 0, 50);
        }
        return upgradeLevel(stack);
    }

    public static boolean isUnidentified(ItemStack stack) {
        return !stack.isEmpty() && customTag(stack).getBoolean("grandia_unidentified");
    }

    public static Component hiddenDisplayName(ItemStack stack, String group) {
        // Returns null, not an empty component, when nothing should be hidden. Callers must check
        // for null.
        if (stack.isEmpty() || group == null || group.isBlank()) {
            return null;
        }
        CompoundTag tag = customTag(stack);
        // Hides both unidentified equipment and unidentified consumables.
        if (!tag.getBoolean("grandia_unidentified") && !tag.getBoolean("grandia_unidentified_consumable")) {
            return null;
        }
        return Component.translatable("item.grandia_dungeons.unidentified_" + group);
    }

    public static boolean isCursed(ItemStack stack) {
        return !stack.isEmpty() && customTag(stack).getBoolean("grandia_cursed");
    }

    public static boolean hasSupportedCurseMarker(ItemStack stack) {
        return isCursed(stack) || hasVanillaBindingCurse(stack);
    }

    public static boolean isCurseRevealed(ItemStack stack) {
        return !stack.isEmpty() && customTag(stack).getBoolean("grandia_curse_revealed");
    }

    public static boolean isGrandiaLoot(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        CompoundTag tag = customTag(stack);
        return tag.getBoolean("grandia_loot_item") || tag.getBoolean("grandia_starter_item");
    }

    public static boolean isRingStack(ItemStack stack) {
        // The stored actual type wins. Otherwise the registry path is matched against the ring
        // types.
        return !stack.isEmpty() && GrandiaItems.RING_TYPES.contains(actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()));
    }

    public static boolean isWandStack(ItemStack stack) {
        return !stack.isEmpty() && isWandType(actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()));
    }

    public static boolean isStaffStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        String itemPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        CompoundTag tag = customTag(stack);
        String equipmentType = tag.getString("grandia_equipment_type").toLowerCase(Locale.ROOT);
        String equipmentKind = tag.getString("grandia_equipment_kind").toLowerCase(Locale.ROOT);
        String actual = actualTypeOr(stack, itemPath);
        // Any one signal is enough. The name match on staff, scepter or sceptre applies only to
        // Grandia loot, so unrelated items with such names are not treated as staffs.
        return stack.is(GrandiaItems.MAGE_STARTER_STAFF.get())
                || "mage_starter_staff".equals(actual)
                || "staff".equals(equipmentType)
                || "staff".equals(equipmentKind)
                || !tag.getString("grandia_staff_absorbed_ability").isBlank()
                || (isGrandiaLoot(stack) && (itemPath.contains("staff") || itemPath.contains("scepter") || itemPath.contains("sceptre")));
    }

}
