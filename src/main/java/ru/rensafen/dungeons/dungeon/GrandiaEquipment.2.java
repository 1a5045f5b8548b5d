package ru.rensafen.dungeons.dungeon;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.common.EventBusSubscriber;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.registry.GrandiaItems;

/**
 * Server-side rules for dungeon equipment: identification and mapping checks, scroll upgrades,
 * smith merges, accessory slots, curses, consumable discovery and wand charges.
 */
@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {

    /**
     * Both validators put the number of problems found in removedCount and always put 0 in
     * consumableCount.
     */
    public record LootValidationResult(int equipmentCount, int consumableCount, int removedCount, List<String> warnings) {}

    /**
     * Checks the tags on every inventory and armor stack, plus the player's stored type lists.
     * checked counts every slot visited, empty ones included. Wand and artifact types get a
     * known-type check but no mapping check.
     */
    public static LootValidationResult validateIdentification(ServerPlayer player) {
        List<String> warnings = new ArrayList<>();
        int checked = 0;
        int invalid = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            invalid += validateIdentificationStack(player.getInventory().getItem(slot), warnings);
            checked++;
        }
        for (ItemStack stack : player.getArmorSlots()) {
            invalid += validateIdentificationStack(stack, warnings);
            checked++;
        }
        for (String type : GrandiaPlayerData.identifiedConsumableTypes(player.getUUID(), "scroll")) {
            if (type == null || type.isBlank()) {
                warnings.add("Blank known scroll type");
                invalid++;
            }
        }
        for (String type : GrandiaPlayerData.identifiedConsumableTypes(player.getUUID(), "potion")) {
            if (type == null || type.isBlank()) {
                warnings.add("Blank known potion type");
                invalid++;
            }
        }
        invalid += validateKnownTypes(player, "potion", GrandiaItems.POTION_TYPES, warnings);
        invalid += validateKnownTypes(player, "scroll", GrandiaItems.SCROLL_TYPES, warnings);
        invalid += validateKnownTypes(player, "ring", GrandiaItems.RING_TYPES, warnings);
        invalid += validateKnownTypes(player, "wand", GrandiaItems.WAND_TYPES, warnings);
        invalid += validateKnownTypes(player, "artifact", GrandiaItems.ARTIFACT_TYPES, warnings);
        invalid += validateMapping(player, "potion", GrandiaItems.POTION_TYPES, warnings);
        invalid += validateMapping(player, "scroll", GrandiaItems.SCROLL_TYPES, warnings);
        invalid += validateMapping(player, "ring", GrandiaItems.RING_TYPES, warnings);
        return new LootValidationResult(checked, 0, invalid, warnings);
    }

    /**
     * Mappings are created first if absent, so only mappings that are still missing or blank are
     * reported. equipmentCount here is the number of potion, scroll and ring types that need a
     * mapping.
     */
    public static LootValidationResult validateItemMappings(ServerPlayer player) {
        List<String> warnings = new ArrayList<>();
        int invalid = 0;
        GrandiaPlayerData.ensureRunItemMappings(player.getUUID());
        invalid += validateMapping(player, "potion", GrandiaItems.POTION_TYPES, warnings);
        invalid += validateMapping(player, "scroll", GrandiaItems.SCROLL_TYPES, warnings);
        invalid += validateMapping(player, "ring", GrandiaItems.RING_TYPES, warnings);
        invalid += validateKnownTypes(player, "potion", GrandiaItems.POTION_TYPES, warnings);
        invalid += validateKnownTypes(player, "scroll", GrandiaItems.SCROLL_TYPES, warnings);
        invalid += validateKnownTypes(player, "ring", GrandiaItems.RING_TYPES, warnings);
        invalid += validateKnownTypes(player, "wand", GrandiaItems.WAND_TYPES, warnings);
        invalid += validateKnownTypes(player, "artifact", GrandiaItems.ARTIFACT_TYPES, warnings);
        return new LootValidationResult(GrandiaItems.POTION_TYPES.size() + GrandiaItems.SCROLL_TYPES.size() + GrandiaItems.RING_TYPES.size(), 0, invalid, warnings);
    }

    private static int validateKnownTypes(ServerPlayer player, String group, List<String> validTypes, List<String> warnings) {
        int invalid = 0;
        for (String known : GrandiaPlayerData.knownTypes(player.getUUID(), group)) {
            // A known type recorded as strength_potion is checked under the name
            // potion_of_strength, so it is not reported as invalid.
            String normalized = "strength_potion".equals(known) ? "potion_of_strength" : known;
            if (!validTypes.contains(normalized)) {
                warnings.add("Invalid known " + group + " type: " + known);
                invalid++;
            }
        }
        return invalid;
    }

    private static int validateMapping(ServerPlayer player, String group, List<String> validTypes, List<String> warnings) {
        int invalid = 0;
        Map<String, String> mappings = GrandiaPlayerData.itemMappings(player.getUUID(), group);
        for (String type : validTypes) {
            // A type with a blank mapping counts the same as a type with no entry.
            if (!mappings.containsKey(type) || mappings.get(type).isBlank()) {
                warnings.add("Missing " + group + " mapping: " + type);
                invalid++;
            }
        }
        return invalid;
    }

    /**
     * Returns how many rules this stack breaks, from 0 to 5. An empty stack always gives 0.
     */
    private static int validateIdentificationStack(ItemStack stack, List<String> warnings) {
        if (stack.isEmpty()) return 0;
        CompoundTag tag = customTag(stack);
        int invalid = 0;
        if (tag.getBoolean("grandia_unidentified") && !tag.contains("grandia_actual_upgrade_level")) {
            warnings.add("Unidentified equipment has no actual upgrade: " + itemId(stack));
            invalid++;
        }
        if (tag.getBoolean("grandia_cursed") && tag.getString("grandia_curse_type").isBlank()) {
            warnings.add("Cursed item has no curse type: " + itemId(stack));
            invalid++;
        }
        if (tag.getBoolean("grandia_unidentified_consumable") && tag.getString("grandia_consumable_type").isBlank()) {
            warnings.add("Unidentified consumable has no type: " + itemId(stack));
            invalid++;
        }
        if ((tag.getBoolean("grandia_unidentified") || tag.getBoolean("grandia_unidentified_consumable")) && tag.getString("grandia_actual_type").isBlank()) {
            warnings.add("Unidentified item has no actual_type: " + itemId(stack));
            invalid++;
        }
        if (tag.getBoolean("grandia_starter_item") && (tag.getBoolean("grandia_unidentified") || tag.getBoolean("grandia_cursed"))) {
            warnings.add("Starter gear is unidentified or cursed: " + itemId(stack));
            invalid++;
        }
        return invalid;
    }

    /**
     * The 30 passed as the cap must match the 30 shown in the capped message. Effects are
     * refreshed before the sync, so the client receives the new strength and its effects together.
     */
    public static boolean drinkStrengthPotion(ServerPlayer player) {
        boolean applied = GrandiaPlayerData.addRunStrength(player, 1, 30);
        if (applied) {
            refreshClassSkillEffects(player);
            GrandiaPlayerData.syncToPlayer(player);
            int strength = GrandiaPlayerData.getStrength(player.getUUID());
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.strength_increased", strength), true);
        } else {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.strength_capped", 30), true);
        }
        return applied;
    }

    public static boolean upgradeWithScroll(ServerPlayer player, ItemStack target) {
        String type = typeFor(target);
        if (!isPlayerUpgradeableTarget(target) || (!isWeaponType(type) && !isArmorType(type) && !isGrandiaAccessoryType(type))) {
            return false;
        }
        // 50 is the upgrade cap, the same value mergeSmithUpgrade clamps to.
        if (upgradeLevel(target) >= 50) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.scroll_maxed"), true);
            return false;
        }
        if (!upgradeStack(target)) return false;
        int level = upgradeLevel(target);
        GrandiaDungeons.LOGGER.debug("[Grandia] Scroll upgraded item: item={}, type={}, level={}", itemId(target), type, level);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.scroll_upgraded", level), true);
        return true;
    }

    /**
     * Combines two matching upgradeable items into one. Neither input is changed. The result is a
     * one-item copy of first with the summed level. It is ItemStack.EMPTY when the kind, actual
     * type or item differ, or when the level cannot be set.
     */
    public static ItemStack mergeSmithUpgrade(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty() || first.getCount() < 1 || second.getCount() < 1) return ItemStack.EMPTY;
        String firstKind = typeFor(first);
        String secondKind = typeFor(second);
        if (!Objects.equals(firstKind, secondKind) || (!isWeaponType(firstKind) && !isArmorType(firstKind) && !isGrandiaAccessoryType(firstKind))) {
            return ItemStack.EMPTY;
        }
        if (!isPlayerUpgradeableTarget(first) || !isPlayerUpgradeableTarget(second)) {
            return ItemStack.EMPTY;
        }
        // The actual type falls back to the item id, so two stacks with no stored type are matched
        // by id and by the item check below.
        String firstType = actualTypeOr(first, itemId(first));
        String secondType = actualTypeOr(second, itemId(second));
        if (!Objects.equals(firstType, secondType) || first.getItem() != second.getItem()) {
            return ItemStack.EMPTY;
        }
        int sum = upgradeLevel(first) + upgradeLevel(second);
        // Levels add up, capped at 50 and never below 1. So 3 and 4 give 7, 30 and 30 give 50, and
        // 0 and 0 give 1.
        int next = Mth.clamp(sum <= 0 ? 1 : sum, 1, 50);
        ItemStack result = first.copy();
        result.setCount(1);
        return setUpgradeLevel(result, next) ? result : ItemStack.EMPTY;
    }

    public static boolean upgradeHeldOrEquippedWithScroll(ServerPlayer player, InteractionHand scrollHand) {
        // The scroll's own hand is skipped, and the item in the other hand is the target.
        InteractionHand targetHand = scrollHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (upgradeWithScroll(player, player.getItemInHand(targetHand))) {
            return true;
        }
        // Accessories are tried only when the item in the other hand could not be upgraded.
        return upgradeFirstEquippedAccessoryWithScroll(player);
    }

    public static boolean upgradeFirstEquippedAccessoryWithScroll(ServerPlayer player) {
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        // Accessory slots 0 to 4 hold rings and slot 5 holds the artifact. The artifact is tried
        // first, then the rings in order. Only the first item that accepts the upgrade is changed.
        int[] order = new int[] {5, 0, 1, 2, 3, 4};
        for (int slot : order) {
            ItemStack stack = accessories.getItem(slot);
            if (stack.isEmpty() || !isPlayerUpgradeableTarget(stack)) continue;
            String actualType = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
            if (!GrandiaItems.ARTIFACT_TYPES.contains(actualType) && !GrandiaItems.RING_TYPES.contains(actualType)) continue;
            if (upgradeWithScroll(player, stack)) {
                accessories.setChanged();
                return true;
            }
        }
        return false;
    }

    public static boolean equipHeldAccessory(ServerPlayer player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) return false;
        boolean ring = isRingStack(held);
        boolean artifact = isArtifactStack(held);
        if (!ring && !artifact) return false;
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        int targetSlot = -1;
        if (ring) {
            // A ring goes into the first empty ring slot. When all five are full, it replaces the
            // ring in slot 0.
            for (int i = 0; i < 5; i++) {
                if (accessories.getItem(i).isEmpty()) {
                    targetSlot = i;
                    break;
                }
            }
            if (targetSlot < 0) targetSlot = 0;
        } else {
            targetSlot = 5;
        }
        ItemStack equipped = accessories.getItem(targetSlot);
        // A cursed item in the target slot blocks the swap, so a curse cannot be escaped by
        // equipping over it.
        if (!equipped.isEmpty() && isCursed(equipped)) {
            showCursedEquipmentLocked(player, equipped);
            return false;
        }
        // Only single items are equipped. A larger stack is refused without a message, and this
        // check comes after the curse check.
        if (held.getCount() > 1) return false;
        // This is a swap. The held item goes into the slot, and whatever was equipped there,
        // possibly empty, goes back into the hand.
        accessories.setItem(targetSlot, held.copy());
        held = equipped.copy();
        player.setItemInHand(hand, held);
        accessories.setChanged();
        player.getInventory().setChanged();
        player.displayClientMessage(Component.translatable(ring ? "message.grandia_dungeons.ring_equipped" : "message.grandia_dungeons.artifact_equipped"), true);
        return true;
    }

    /**
     * Search order is equipment in the other hand, then the used hand, then the inventory. Only
     * after that are consumables searched, in the other hand and then the inventory. The used hand
     * is never searched for consumables. Only the first identified item counts.
     */
    public static boolean identifyFirstAvailable(ServerPlayer player, InteractionHand usedHand) {
        InteractionHand other = usedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (identifyStack(player, player.getItemInHand(other), true)) return true;
        if (identifyStack(player, player.getItemInHand(usedHand), true)) return true;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (identifyStack(player, player.getInventory().getItem(slot), true)) return true;
        }
        if (identifyConsumableStack(player, player.getItemInHand(other))) return true;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (identifyConsumableStack(player, player.getInventory().getItem(slot))) return true;
        }
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.no_unidentified_item"), true);
        return false;
    }

    public static boolean removeCurseFromHeldOrEquipped(ServerPlayer player, InteractionHand usedHand) {
        return removeCurseFromCarriedItems(player, usedHand, false);
    }

    /**
     * Searches the other hand, the used hand, armor, inventory, accessories, then storage. Without
     * removeAll, the first item whose curse is removed ends the search. With removeAll, every
     * place is processed and all containers are marked changed once at the end.
     */
    public static boolean removeCurseFromCarriedItems(ServerPlayer player, InteractionHand usedHand, boolean removeAll) {
        InteractionHand other = usedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        SimpleContainer storage = GrandiaExtraSlotsData.getStorage(player.getUUID());
        boolean removed = false;
        removed |= removeCurse(player.getItemInHand(other));
        if (removed && !removeAll) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
            return true;
        }
        removed |= removeCurse(player.getItemInHand(usedHand));
        if (removed && !removeAll) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
            return true;
        }
        for (ItemStack stack : player.getArmorSlots()) {
            if (removeCurse(stack)) {
                removed = true;
                if (!removeAll) {
                    player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
                    return true;
                }
            }
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (removeCurse(player.getInventory().getItem(slot))) {
                removed = true;
                if (!removeAll) {
                    player.getInventory().setChanged();
                    player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
                    return true;
                }
            }
        }
        for (int slot = 0; slot < accessories.getContainerSize(); slot++) {
            if (removeCurse(accessories.getItem(slot))) {
                removed = true;
                if (!removeAll) {
                    accessories.setChanged();
                    player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
                    return true;
                }
            }
        }
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            if (removeCurse(storage.getItem(slot))) {
                removed = true;
                if (!removeAll) {
                    storage.setChanged();
                    player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
                    return true;
                }
            }
        }
        if (removed) {
            player.getInventory().setChanged();
            accessories.setChanged();
            storage.setChanged();
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
            return true;
        }
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.no_cursed_item"), true);
        return false;
    }

    /**
     * Potions and scrolls are marked known through the player's data. Rings, wands and artifacts
     * get their identification flags set directly on this stack.
     */
    public static void discoverConsumable(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        String type = consumableTypeFor(stack);
        if (type.isBlank()) return;
        String group = groupForStack(stack, type);
        if (!List.of("potion", "scroll", "ring", "wand", "artifact").contains(group)) return;
        GrandiaPlayerData.discoverItemType(player.getUUID(), group, type);
        if ("potion".equals(group) || "scroll".equals(group)) {
            markKnownConsumable(player, stack, group, type);
        } else {
            putBoolean(stack, "grandia_unidentified_consumable", false);
            putBoolean(stack, "grandia_unidentified", false);
            putBoolean(stack, "grandia_identified", true);
        }
        GrandiaDungeons.LOGGER.debug("[Grandia] Consumable discovered: {}", type);
    }

    /**
     * Precedence is the stored actual type, then the consumable type, then the fallback. A null
     * fallback gives "".
     */
    public static String actualTypeOr(ItemStack stack, String fallback) {
        if (!stack.isEmpty()) {
            String actual = customTag(stack).getString("grandia_actual_type");
            if (!actual.isBlank()) return actual;
            String consumable = customTag(stack).getString("grandia_consumable_type");
            if (!consumable.isBlank()) return consumable;
        }
        return fallback == null ? "" : fallback;
    }

    private static String groupForStack(ItemStack stack, String type) {
        // Uses the same strength_potion alias as validateKnownTypes. A group found for the type
        // wins. Otherwise the stack's item decides, and anything unmatched counts as a scroll.
        String group = GrandiaItems.groupForType("strength_potion".equals(type) ? "potion_of_strength" : type);
        if (!group.isBlank()) return group;
        if (isRingStack(stack)) return "ring";
        if (isWandStack(stack)) return "wand";
        if (isArtifactStack(stack)) return "artifact";
        return stack.is(GrandiaItems.STRENGTH_POTION.get()) ? "potion" : "scroll";
    }

    public static void grantPotionExperience(ServerPlayer player) {
        // Grants half of getExpNeed, never less than 50. A need of 300 gives 150, and a need of 60
        // gives 50.
        GrandiaPlayerData.addExp(player, Math.max(50, GrandiaPlayerData.getExpNeed(player.getUUID()) / 2));
    }

    public static boolean consumeWandCharge(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Charges earned over time are added before anything is read, so a wand that was empty at
        // its last use can fire now.
        rechargeWandFromTime(player, stack);
        CompoundTag tag = customTag(stack);
        int max = maxWandCharges(player, stack);
        // The maximum is written back only when it differs from the stored one, so the tag follows
        // changes in the player's maximum.
        if (tag.getInt("grandia_wand_max_charges") != max) {
            putInt(stack, "grandia_wand_max_charges", max);
        }
        // A stack with no charges tag counts as fully charged. A stored count above the current
        // maximum is read as the maximum.
        int charges = tag.contains("grandia_wand_charges") ? Mth.clamp(tag.getInt("grandia_wand_charges"), 0, max) : max;
        if (charges <= 0) {
            playWandSound(player, "grandia_dungeons:wand.fail", stack, 0.75F, 0.92F);
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.wand_no_charges"), true);
            return false;
        }
        int mana = activeSkillLevel(player, GrandiaSkill.MAGE_MANA);
        // The free cast chance is 1% per MAGE_MANA level, capped at 18%. Level 5 gives 5%, and
        // level 18 or more gives 18%. A free cast keeps the charge count but still resets the
        // recharge tick below.
        boolean freeCast = mana > 0 && player.getRandom().nextFloat() < Math.min(0.18F, mana * 0.01F);
        putInt(stack, "grandia_wand_charges", freeCast ? charges : charges - 1);
        // Game time is a long. It is capped at Integer.MAX_VALUE so it fits the int tag.
        putInt(stack, "grandia_wand_last_recharge_tick", (int) Math.min(Integer.MAX_VALUE, player.level().getGameTime()));
        if (isUnidentified(stack)) {
            // Firing an unidentified wand identifies it.
            identifyStack(player, stack, true);
        }
        GrandiaDungeons.LOGGER.debug("[Grandia] Wand fired: type={}, charges={}/{}", actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()), freeCast ? charges : charges - 1, max);
        return true;
    }

    public static void rechargeHeldWands(ServerPlayer player) {
        // Both hands are refilled to their current maximum. The message is sent even when no wand
        // is held.
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (isWandStack(stack)) {
                putInt(stack, "grandia_wand_charges", maxWandCharges(player, stack));
                playWandSound(player, "grandia_dungeons:wand.charge_full", stack, 0.7F, 1.05F);
            }
        }
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.wands_recharged"), true);
    }

    /**
     * An empty chest slot gets a new leather chestplate. Otherwise the item already worn there is
     * tagged as hero armor.
     */
    public static void grantHeroArmor(ServerPlayer player) {
        ItemStack armor = player.getItemBySlot(EquipmentSlot.CHEST);
        if (armor.isEmpty()) {
            armor = new ItemStack(Items.LEATHER_CHESTPLATE);
            player.setItemSlot(EquipmentSlot.CHEST, armor);
        }
        putBoolean(armor, "grandia_hero_armor", true);
        putString(armor, "grandia_class", GrandiaPlayerData.getGrandiaClass(player.getUUID()).id());
        putBoolean(armor, "grandia_loot_item", true);
        putBoolean(armor, "grandia_identified", true);
        putString(armor, "grandia_equipment_type", "armor");
        markUnbreakable(armor);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.hero_armor_unlocked"), true);
        GrandiaDungeons.LOGGER.debug("[Grandia] Hero armor granted: class={}", GrandiaPlayerData.getGrandiaClass(player.getUUID()).id());
    }

    /**
     * True when any armor slot holds a stack flagged as hero armor.
     */
    public static boolean hasHeroArmor(ServerPlayer player) {
        for (ItemStack stack : player.getArmorSlots()) {
            if (customTag(stack).getBoolean("grandia_hero_armor")) {
                return true;
            }
        }
        return false;
    }

}
