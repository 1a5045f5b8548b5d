package ru.rensafen.dungeons.dungeon;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.inventory.PlayerEquipmentContainer;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaGrimoireSummons;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {
    /**
     * Per-player stacks that were combat-carry locked on the previous tick. Entries are compared
     * by item and components, not identity, so a copied or re-created stack still matches.
     */
    private static final Map<UUID, List<ItemStack>> LAST_COMBAT_CARRY_LOCKS = new ConcurrentHashMap<>();

    private static StrengthConfig strengthConfig;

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
        /**
         * Floor range defaults to 1..5 when the entry gives none.
         */
        public int min_floor = 1;
        public int max_floor = 5;
        public String loot_category = "forbidden";
        public boolean loot_enabled = true;
        int baseRequired() {
            // A positive base_required_strength wins. Otherwise the current requirement is used,
            // so base 0 with required 12 gives 12.
            return base_required_strength > 0 ? base_required_strength : required_strength;
        }

    }

    public static String typeFor(ItemStack stack) {
        // Lookup order: an embedded type tag wins, then the ring, wand, artifact and grimoire
        // groups, then the config entry, then item inspection. Empty stacks and unclassified items
        // give "".
        if (stack.isEmpty()) return "";
        String embedded = customTag(stack).getString("grandia_equipment_type");
        if (!embedded.isBlank()) return embedded.toLowerCase(Locale.ROOT);
        String groupType = GrandiaItems.groupForType(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        if (Objects.equals(groupType, "ring") || Objects.equals(groupType, "wand")
                || Objects.equals(groupType, "artifact") || Objects.equals(groupType, "grimoire")) return groupType;
        if (isWandType(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath())) return "wand";
        if (GrandiaGrimoireSummons.isGrimoireStack(stack)) return "grimoire";
        StrengthEntry entry = strengthConfig().items.get(itemId(stack));
        if (entry != null && entry.type != null) return entry.type.toLowerCase(Locale.ROOT);
        EquipmentInfo info = inspectItem(itemId(stack), stack.getItem());
        if (info != null && info.is_weapon) return classifyEquipmentType(info);
        if (info != null && info.is_armor) return "armor";
        return "";
    }

    public static boolean isWandOrStaffStack(ItemStack stack) {
        return isWandStack(stack) || isStaffStack(stack);
    }

    public static String wandAbilityId(ItemStack stack) {
        if (!isWandStack(stack)) return "";
        String basePath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        String actual = actualTypeOr(stack, basePath);
        // A starter staff reports its absorbed ability, or blank if it has none, instead of its
        // own type.
        return "mage_starter_staff".equals(actual)
                ? customTag(stack).getString("grandia_staff_absorbed_ability")
                : actual;
    }

    public static String staffAbsorbedAbility(ItemStack stack) {
        return stack.isEmpty() ? "" : customTag(stack).getString("grandia_staff_absorbed_ability");
    }

    public static boolean isTransferableWandStack(ItemStack stack) {
        return isWandStack(stack) && !isStaffStack(stack);
    }

    /**
     * Charges are read before the level rises and then clamped into 0..new max, so a wand never
     * holds more charges than its new maximum. For example, 7 old charges with a new max of 6
     * become 6. Upgrades stop at level 50.
     */
    public static boolean upgradeWandOrStaff(ItemStack stack) {
        if (!isWandOrStaffStack(stack) || upgradeLevel(stack) >= 50) {
            return false;
        }
        int oldCharges = wandCharges(stack);
        if (!setUpgradeLevel(stack, upgradeLevel(stack) + 1)) return false;
        if (isWandStack(stack)) {
            putInt(stack, "grandia_wand_max_charges", maxWandCharges(stack));
            putInt(stack, "grandia_wand_charges", Mth.clamp(oldCharges, 0, maxWandCharges(stack)));
        }
        applyStaffUpgradeAttributes(stack);
        return true;
    }

    public static void applyStaffUpgradeAttributes(ItemStack stack) {
        if (!isStaffStack(stack)) return;
        putInt(stack, "grandia_staff_attributes_upgrade_level", upgradeLevel(stack));
    }

    /**
     * Non-staffs always count as current. A staff is current when its recorded attribute level
     * equals its upgrade level.
     */
    public static boolean staffUpgradeAttributesCurrent(ItemStack stack) {
        return !isStaffStack(stack)
                || customTag(stack).getInt("grandia_staff_attributes_upgrade_level") == upgradeLevel(stack);
    }

    public static boolean absorbWandAbilityIntoStaff(ServerPlayer player, ItemStack staff, ItemStack wand) {
        // Identity check stops a stack from absorbing itself. Only one ability per staff, and the
        // starter staff id itself is refused as an ability.
        if (!isStaffStack(staff) || !isTransferableWandStack(wand) || staff == wand) return false;
        String existing = staffAbsorbedAbility(staff);
        if (!existing.isBlank()) {
            player.displayClientMessage(
                    Component.translatable("message.grandia_dungeons.staff_already_has_ability"),
                    true);
            return false;
        }
        String ability = wandAbilityId(wand);
        if (ability.isBlank() || "mage_starter_staff".equals(ability)) return false;
        putString(staff, "grandia_staff_absorbed_ability", ability);
        putString(staff, "grandia_actual_type", ability);
        putInt(staff, "grandia_wand_max_charges", maxWandCharges(staff));
        putInt(staff, "grandia_wand_charges", Math.min(wandCharges(staff), maxWandCharges(staff)));
        applyStaffUpgradeAttributes(staff);
        // Tags are written to the staff before one wand is consumed.
        wand.shrink(1);
        player.getInventory().setChanged();
        player.displayClientMessage(
                Component.translatable("message.grandia_dungeons.staff_absorbed_wand",
                        Component.translatable("item.grandia_dungeons." + ability)),
                true);
        return true;
    }

    public static boolean isArtifactStack(ItemStack stack) {
        return !stack.isEmpty()
                && GrandiaItems.ARTIFACT_TYPES.contains(actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()));
    }

    public static boolean isGrimoireStack(ItemStack stack) {
        return GrandiaGrimoireSummons.isGrimoireStack(stack);
    }

    public static boolean isCursedEquippedLocked(ItemStack stack) {
        return isCursedEquipmentItem(stack);
    }

    public static boolean isHotbarLockedCombatItem(ItemStack stack) {
        return isCursedCombatItem(stack);
    }

    public static boolean isCursedCombatItem(ItemStack stack) {
        return !stack.isEmpty() && hasSupportedCurseMarker(stack) && isCombatItem(stack);
    }

    public static boolean isCursedEquipmentItem(ItemStack stack) {
        if (stack.isEmpty() || !hasSupportedCurseMarker(stack)) return false;
        // Any armor item with a supported curse marker counts, whatever slot it sits in.
        if (stack.getItem() instanceof ArmorItem) return true;
        return isRingStack(stack) || isArtifactStack(stack);
    }

    public static boolean isEquippedSlot(Slot slot) {
        return slot != null && slot.container instanceof PlayerEquipmentContainer;
    }

    public static boolean canMoveFromSlot(
            Player player,
            boolean sourceEquippedSlot,
            boolean sourceHotbarSlot,
            ItemStack stack,
            ClickType clickType) {
        // Empty stacks always move. Cursed equipment is pinned in equipped slots and cursed combat
        // items in hotbar slots.
        if (stack.isEmpty()) return true;
        if (sourceEquippedSlot && isCursedEquipmentItem(stack)) return false;
        if (sourceHotbarSlot && isCursedCombatItem(stack)) return false;
        return true;
    }

    public static boolean canMoveFromSlot(Player player, Slot slot, ItemStack stack, ClickType clickType) {
        if (slot == null || stack.isEmpty()) return true;
        if (isEquippedSlot(slot) && isCursedEquipmentItem(stack)) return false;
        // Only slots of the player's own inventory at a combat-carry index count here.
        if (slot.container instanceof Inventory && isPlayerCombatCarrySlot(slot.getSlotIndex())
                && isCursedCombatItem(stack)) return false;
        return true;
    }

    public static boolean isPlayerHotbarSlot(int slotIndex) {
        // Hotbar indices are 0..8.
        return slotIndex >= 0 && slotIndex < 9;
    }

    // Hotbar slots plus the offhand slot (40).
    public static boolean isPlayerCombatCarrySlot(int slotIndex) {
        return isPlayerHotbarSlot(slotIndex) || slotIndex == 40;
    }

    public static void showCursedEquipmentLocked(Player player, ItemStack stack) {
        if (player instanceof ServerPlayer serverPlayer) {
            revealCurse(serverPlayer, stack);
        }
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.cursed_equipment_locked"), true);
    }

    public static void showHotbarItemLocked(Player player) {
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.cursed_combat_locked"), true);
    }

    public static void showCursedCombatLocked(Player player, ItemStack stack) {
        if (player instanceof ServerPlayer serverPlayer) {
            revealCurse(serverPlayer, stack);
        }
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.cursed_combat_locked"), true);
    }

    public static boolean isHotbarLockedForPlayer(Player player, ItemStack stack) {
        return player != null && isCursedCombatItem(stack);
    }

    public static void applyHeldEquipmentPenalties(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        revealCurse(player, held);
        applyWeaponEffects(player, held);

        int strength = GrandiaPlayerData.getStrength(player.getUUID());
        boolean armorPenalty = false;
        for (ItemStack stack : player.getArmorSlots()) {
            revealCurse(player, stack);
            // A heavy curse slows the wearer whatever their strength.
            if (isCursed(stack) && Objects.equals(customTag(stack).getString("grandia_curse_type"), "heavy")) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 0, true, false, true));
            }
            Optional<StrengthEntry> entry = strengthEntry(stack);
            if (entry.isEmpty()) continue;
            String type = normalizedType(entry.get());
            if (!isArmorType(type)) continue;
            if (ignoresStrengthRequirement(stack)) continue;
            // The deficit is required minus current strength. For example, required 12 with
            // strength 8 gives 4, which adds mining fatigue on top of slowness, while a deficit of
            // 3 gives slowness only. The effects last 70 ticks at amplifier 0 with no particles.
            int deficit = entry.get().required_strength - strength;
            if (deficit <= 0) continue;
            armorPenalty = true;
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 0, true, false, true));
            if (deficit >= 4) {
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 70, 0, true, false, true));
            }
            GrandiaDungeons.LOGGER.debug("[Grandia] Applied strength penalty: item={}, required={}, current={}", itemId(stack), entry.get().required_strength, strength);
        }
        // The attack speed penalty is kept while any worn armor is under-strength, even if the
        // held weapon needs none.
        if (!armorPenalty && !weaponNeedsAttackSpeedPenalty(player, held)) {
            removeAttackSpeedPenalty(player);
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (appendBagTooltip(event, stack)) return;
        Optional<StrengthEntry> entry = strengthEntry(stack);
        int upgrade = displayUpgradeLevel(stack);
        // Items with no strength entry, no upgrade and no mod-specific marker get no extra lines.
        if (entry.isEmpty()
                && upgrade <= 0
                && !isGrandiaLoot(stack)
                && !hasGrandiaConsumableData(stack)
                && !isStackableGrandiaConsumable(stack)
                && !isRingStack(stack)
                && !isWandStack(stack)
                && !isArtifactStack(stack)
                && !isGrimoireStack(stack)) return;
        // The show_tooltips setting is checked only after the filter, and consumables then take
        // their own tooltip path.
        if (!strengthConfig().show_tooltips) return;
        if (appendConsumableTooltip(event, stack)) return;
        int required = entry.map(value -> value.required_strength).orElseGet(() -> requiredStrength(stack).orElse(0));
        String type = entry.map(GrandiaEquipment::normalizedType).orElseGet(() -> typeFor(stack));
        // Base requirement precedence: the value stored on the stack, then the entry's base if
        // positive, otherwise the entry's requirement, then the current requirement.
        int baseRequired = baseRequiredStrength(stack)
                .orElseGet(() -> entry.map(value -> value.base_required_strength > 0 ? value.base_required_strength : value.required_strength)
                .orElse(required));
        // Unidentified items hide their strength and upgrade. A curse shows only once it has been
        // revealed.
        if (isUnidentified(stack)) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.unidentified_item").withStyle(ChatFormatting.DARK_PURPLE));
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.required_strength_unknown").withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.upgrade_unknown").withStyle(ChatFormatting.AQUA));
            if (isCursed(stack) && isCurseRevealed(stack)) {
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.cursed").withStyle(ChatFormatting.RED));
            }
            return;
        }
        if (required > 0) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.required_strength", required).withStyle(ChatFormatting.GRAY));
        }
        if (isWeaponType(type)) {
            GrandiaEpicFightCompat.fightingStyle(itemId(stack)).ifPresent(style -> {
                String key = GrandiaEpicFightCompat.styleTranslationKey(style);
                Component label = key.isBlank() ? Component.literal(style) : Component.translatable(key);
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.fighting_style", label)
                        .withStyle(ChatFormatting.DARK_GREEN));
            });
        }
        if (upgrade > 0) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.upgrade", upgrade).withStyle(ChatFormatting.AQUA));
            // This shows how much upgrades lowered the requirement. For example, base 14 with
            // required 10 shows 4. It never goes negative.
            int reduced = Math.max(0, baseRequired - required);
            if (reduced > 0) {
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.requirement_reduced", reduced).withStyle(ChatFormatting.GREEN));
            }
            if (isWeaponType(type)) {
                // Weapon bonus is 0.02 per level, shown to two decimals, so level 5 gives "0.10".
                // Armor bonus is 4 per level, so level 5 gives 20.
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.weapon_upgrade_bonus", upgrade, String.format(Locale.ROOT, "%.2f", upgrade * 0.02D)).withStyle(ChatFormatting.DARK_AQUA));
            } else if (isArmorType(type)) {
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.armor_upgrade_bonus", Math.round(upgrade * 4.0D)).withStyle(ChatFormatting.DARK_AQUA));
            }
        }
        if (isGrandiaLoot(stack) && customTag(stack).getBoolean("grandia_starter_item")) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.starter_item").withStyle(ChatFormatting.DARK_GRAY));
        }
        if (isWandStack(stack)) {
            int max = maxWandCharges(event.getEntity(), stack);
            int charges = wandCharges(event.getEntity(), stack);
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.wand_charges", charges, max).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (isCursed(stack) && isCurseRevealed(stack)) {
            String curseType = customTag(stack).getString("grandia_curse_type");
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.cursed_type", curseType).withStyle(ChatFormatting.RED));
        }
        // Tooltips can be built without a player. Strength then counts as 0 and the penalty line
        // is skipped.
        int strength = event.getEntity() == null ? 0 : GrandiaPlayerData.getStrength(event.getEntity().getUUID());
        if (event.getEntity() != null && required > strength && !ignoresStrengthRequirement(stack)) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.penalty").withStyle(ChatFormatting.RED));
        }
    }

    private static boolean appendBagTooltip(ItemTooltipEvent event, ItemStack stack) {
        if (stack.isEmpty()) return false;
        String key = null;
        if (stack.is(GrandiaItems.SEED_BAG.get())) {
            key = "seed";
        } else if (stack.is(GrandiaItems.WAND_BAG.get())) {
            key = "wand";
        } else if (stack.is(GrandiaItems.RING_ARTIFACT_BAG.get())) {
            key = "trinket";
        } else if (stack.is(GrandiaItems.ARMOR_WEAPON_BAG.get())) {
            key = "equipment";
        } else if (stack.is(GrandiaItems.SCROLL_BAG.get())) {
            key = "scroll";
        } else if (stack.is(GrandiaItems.POTION_BAG.get())) {
            key = "potion";
        }
        // Returns true only when a bag line was added, and the caller then skips all other tooltip
        // lines.
        if (key == null) return false;
        event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.bag." + key).withStyle(ChatFormatting.GRAY));
        return true;
    }

    @SubscribeEvent
    public static void onScrollStacked(ItemStackedOnOtherEvent event) {
        // Runs only on the server and only for secondary-button clicks.
        if (!(event.getPlayer() instanceof ServerPlayer player) || event.getClickAction() != ClickAction.SECONDARY) return;
        ItemStack scroll = event.getCarriedItem();
        ItemStack target = event.getStackedOnItem();
        // Both stacks are normalized on every server-side right-click stack, before checking
        // whether the carried item is an upgrade scroll.
        normalizeStackableConsumable(player, scroll);
        normalizeStackableConsumable(player, target);
        if (!scroll.is(GrandiaItems.SCROLL_OF_UPGRADE.get()) || target.isEmpty()) return;
        if (!upgradeWithScroll(player, target)) return;
        // Creative players keep the scroll. The shrunk stack is written back through the carried
        // slot access, and cancelling stops the default stacking or swap.
        if (!player.getAbilities().instabuild) {
            scroll.shrink(1);
            SlotAccess carried = event.getCarriedSlotAccess();
            carried.set(scroll);
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().getItem();
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // A cursed combat item is held back only if it was in last tick's locked set. The toss is
        // cancelled and a copy is put back into the inventory.
        if (isCursedCombatItem(stack) && wasCombatCarryLockedLastTick(player, stack)) {
            event.setCanceled(true);
            restoreTossedHotbarItem(player, stack);
            showCursedCombatLocked(player, stack);
        }
    }

    @SubscribeEvent
    public static void onPlayerContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        for (Slot slot : event.getContainer().slots) {
            ItemStack stack = slot.getItem();
            // Only slots outside the player's own hotbar and offhand are pulled back. A locked
            // item left in a chest or in the main inventory returns to the hotbar when the screen
            // closes.
            if (isCursedCombatItem(stack)
                    && wasCombatCarryLockedLastTick(player, stack)
                    && (slot.container != player.getInventory() || !isPlayerCombatCarrySlot(slot.getSlotIndex()))) {
                returnHotbarLockedStack(player, slot, stack);
            }
        }
    }

    private static boolean wasCombatCarryLockedLastTick(ServerPlayer player, ItemStack stack) {
        List<ItemStack> locked = LAST_COMBAT_CARRY_LOCKS.getOrDefault(player.getUUID(), List.of());
        for (ItemStack previous : locked) {
            if (ItemStack.isSameItemSameComponents(previous, stack)) {
                return true;
            }
        }
        return false;
    }

    private static void restoreTossedHotbarItem(ServerPlayer player, ItemStack tossed) {
        ItemStack restore = tossed.copy();
        Inventory inventory = player.getInventory();
        // Clamped so the index always addresses one of hotbar slots 0..8.
        int selected = Mth.clamp(inventory.selected, 0, 8);
        ItemStack current = inventory.getItem(selected);
        // Placement order: the empty selected slot first, then merging into a matching selected
        // stack if the total fits, then anywhere in the inventory. Whatever still cannot be placed
        // is dropped at the player.
        if (current.isEmpty()) {
            inventory.setItem(selected, restore);
        } else if (ItemStack.isSameItemSameComponents(current, restore)
                && current.getCount() + restore.getCount() <= current.getMaxStackSize()) {
            current.grow(restore.getCount());
        } else if (!inventory.add(restore)) {
            player.drop(restore, false);
        }
        inventory.setChanged();
        markHotbarLockedCombatItems(player);
    }

    private static void returnHotbarLockedStack(ServerPlayer player, Slot sourceSlot, ItemStack stack) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < 9; i++) {
            if (!inventory.getItem(i).isEmpty()) continue;
            inventory.setItem(i, stack.copy());
            // The source slot is cleared only after a copy is placed in the hotbar, so the stack
            // is moved rather than duplicated.
            sourceSlot.set(ItemStack.EMPTY);
            sourceSlot.setChanged();
            inventory.setChanged();
            showHotbarItemLocked(player);
            return;
        }
        // When all nine hotbar slots are full, the locked stack swaps with the selected slot and
        // the displaced item goes back into the source slot. The offhand is never used as a
        // target.
        int selected = Mth.clamp(inventory.selected, 0, 8);
        ItemStack displaced = inventory.getItem(selected).copy();
        inventory.setItem(selected, stack.copy());
        sourceSlot.set(displaced);
        sourceSlot.setChanged();
        inventory.setChanged();
        showHotbarItemLocked(player);
    }

}
