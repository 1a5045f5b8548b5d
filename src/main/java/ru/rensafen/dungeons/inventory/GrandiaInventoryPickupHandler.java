/*
 * Routes item pickup for server players. Hotbar slots 0 to 8 are filled first, then the visible
 * part of a per-player extra storage container of rows times 8 slots. Cursed coins and the three
 * key items become counters in GrandiaPlayerData, and dew drops go to GrandiaGrassDew. The same
 * routing runs from the pre-pickup event and from a per-tick scan of nearby item entities. The
 * tick also sweeps currency out of the inventory and storage, and moves anything in vanilla slots
 * 9 and up into the hotbar or visible storage.
 */
package ru.rensafen.dungeons.inventory;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaQuestData;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaGrassDew;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaInventoryPickupHandler {
    private GrandiaInventoryPickupHandler() {
    }

    @SubscribeEvent
    public static void onItemPickupPre(ItemEntityPickupEvent.Pre event) {
        // A player that is not a ServerPlayer returns without setting a result, so the event keeps
        // its default decision.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        ItemEntity itemEntity = event.getItemEntity();
        // An item with a pickup delay, or one targeted at a different player, is refused outright
        // rather than routed.
        if (itemEntity.isRemoved() || itemEntity.hasPickUpDelay() || !canPickup(player, itemEntity)) {
            event.setCanPickup(TriState.FALSE);
            return;
        }

        int rows = GrandiaExtraSlotsData.getVisibleStorageRows(player.getUUID());
        // For example, 3 rows gives 24 slots, indices 0 to 23; storage slots from visibleSlots
        // upward are never filled by pickup.
        int visibleSlots = rows * 8;
        SimpleContainer storage = GrandiaExtraSlotsData.getStorage(player.getUUID());

        ItemStack stack = itemEntity.getItem();
        // Normalization works on the entity's own stack in place and may leave it empty, so the
        // empty check must come after it.
        GrandiaEquipment.normalizeStackableConsumable(player, stack);
        if (stack.isEmpty()) {
            event.setCanPickup(TriState.FALSE);
            return;
        }

        // Absorbed currency uses up the whole stack, so the entity is discarded and the sound is
        // played here, since vanilla pickup is refused.
        if (tryAbsorbCurrencyStack(player, stack)) {
            itemEntity.discard();
            playPickupSound(player);
            event.setCanPickup(TriState.FALSE);
            return;
        }
        if (GrandiaGrassDew.collectDewDrop(player, stack)) {
            itemEntity.discard();
            playPickupSound(player);
            event.setCanPickup(TriState.FALSE);
            return;
        }

        int originalCount = stack.getCount();
        // A copy is routed so the entity's stack keeps its full count until the moved amount is
        // known.
        ItemStack remaining = insertIntoHotbar(stack.copy(), player);
        if (!remaining.isEmpty() && visibleSlots > 0) {
            remaining = insertIntoGrandiaStorage(remaining, storage, 0, visibleSlots, player);
        }

        // For example, 64 items with 40 fitting the hotbar and 10 fitting storage leaves 14, so
        // moved is 50 and the entity keeps 14.
        int moved = originalCount - remaining.getCount();
        if (moved <= 0) {
            event.setCanPickup(TriState.FALSE);
            return;
        }

        if (remaining.isEmpty()) {
            itemEntity.discard();
        } else {
            itemEntity.setItem(remaining);
        }
        // The moved stack is built from the original stack, because remaining can be empty and
        // report a count of 0.
        ItemStack movedStack = stack.copy();
        movedStack.setCount(moved);
        GrandiaQuestData.onItemCollected(player, movedStack);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2F, ((player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 0.7F + 1.0F) * 2.0F);
        // Pickup is refused even on success, because the items are already placed and vanilla must
        // not add them a second time.
        event.setCanPickup(TriState.FALSE);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Currency is converted before hidden slots are moved, so coins and keys in slots 9 and up
        // become counters instead of being shifted. Spectators and dead players still get this
        // inventory upkeep but do not collect nearby items.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        int rows = GrandiaExtraSlotsData.getVisibleStorageRows(player.getUUID());
        int visibleSlots = rows * 8;
        SimpleContainer storage = GrandiaExtraSlotsData.getStorage(player.getUUID());

        convertPlayerCurrencyItems(player);
        convertStorageCurrencyItems(player, storage);
        transferHiddenVanillaInventory(player, storage, visibleSlots);
        GrandiaEquipment.compactStackableConsumables(player);
        if (player.isSpectator() || !player.isAlive()) {
            return;
        }

        // The player's box is grown by 1.25 horizontally and 0.75 vertically, and the filter uses
        // the same checks as the pickup event.
        List<ItemEntity> items = player.level().getEntitiesOfClass(
                ItemEntity.class,
                player.getBoundingBox().inflate(1.25, 0.75, 1.25),
                item -> !item.isRemoved() && !item.hasPickUpDelay() && canPickup(player, item)
        );

        for (ItemEntity itemEntity : items) {
            // This is the entity's own stack, not a copy, so normalizing or absorbing it changes
            // the entity directly before it is discarded.
            ItemStack before = itemEntity.getItem();
            GrandiaEquipment.normalizeStackableConsumable(player, before);
            if (before.isEmpty()) {
                continue;
            }

            if (tryAbsorbCurrencyStack(player, before)) {
                itemEntity.discard();
                playPickupSound(player);
                continue;
            }
            if (GrandiaGrassDew.collectDewDrop(player, before)) {
                itemEntity.discard();
                playPickupSound(player);
                continue;
            }

            int originalCount = before.getCount();
            ItemStack remaining = insertIntoHotbar(before.copy(), player);
            if (!remaining.isEmpty() && visibleSlots > 0) {
                remaining = insertIntoGrandiaStorage(remaining, storage, 0, visibleSlots, player);
            }
            int moved = originalCount - remaining.getCount();
            // Nothing fit, so the entity stays in the world and is tried again on later ticks.
            if (moved <= 0) {
                continue;
            }

            if (remaining.isEmpty()) {
                itemEntity.discard();
            } else {
                itemEntity.setItem(remaining);
            }

            ItemStack movedStack = before.copy();
            movedStack.setCount(moved);
            GrandiaQuestData.onItemCollected(player, movedStack);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2F, ((player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 0.7F + 1.0F) * 2.0F);
        }
    }

    /**
     * Returns true only when the whole stack was converted. The count is set to 0 in place, so
     * every holder of this reference sees it empty. Coins add to the coin total and to quest
     * progress; keys are recorded by item type with their count.
     */
    private static boolean tryAbsorbCurrencyStack(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.is(GrandiaItems.CURSED_COIN.get())) {
            int count = stack.getCount();
            GrandiaPlayerData.addCoins(player.getUUID(), count);
            GrandiaQuestData.onCoinsCollected(player, count);
            stack.setCount(0);
            return true;
        }
        if (isKeyCurrency(stack)) {
            GrandiaPlayerData.addKey(player.getUUID(), stack.getItem(), stack.getCount());
            stack.setCount(0);
            return true;
        }
        return false;
    }

    private static boolean isKeyCurrency(ItemStack stack) {
        return stack.is(GrandiaItems.DUNGEON_KEY.get())
                || stack.is(GrandiaItems.GOLDEN_KEY.get())
                || stack.is(GrandiaItems.PLATINUM_KEY.get());
    }

    /**
     * Scans every slot in the items list, hotbar included, and plays one sound per tick however
     * many slots were converted.
     */
    private static void convertPlayerCurrencyItems(ServerPlayer player) {
        boolean changed = false;
        for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
            ItemStack stack = player.getInventory().items.get(slot);
            if (tryAbsorbCurrencyStack(player, stack)) {
                player.getInventory().items.set(slot, ItemStack.EMPTY);
                changed = true;
            }
        }
        if (changed) {
            player.getInventory().setChanged();
            playPickupSound(player);
        }
    }

    /**
     * Covers the whole container, including slots past the visible rows, so currency is removed
     * from hidden storage slots too.
     */
    private static void convertStorageCurrencyItems(ServerPlayer player, SimpleContainer storage) {
        boolean changed = false;
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            ItemStack stack = storage.getItem(slot);
            if (tryAbsorbCurrencyStack(player, stack)) {
                storage.setItem(slot, ItemStack.EMPTY);
                changed = true;
            }
        }
        if (changed) {
            storage.setChanged();
            playPickupSound(player);
        }
    }

    private static void playPickupSound(ServerPlayer player) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2F, ((player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 0.7F + 1.0F) * 2.0F);
    }

    /**
     * Starts at 9 to skip the hotbar. Whatever fits neither the hotbar nor visible storage stays
     * in its vanilla slot.
     */
    private static void transferHiddenVanillaInventory(ServerPlayer player, SimpleContainer storage, int visibleSlots) {
        for (int i = 9; i < player.getInventory().items.size(); i++) {
            ItemStack stack = player.getInventory().items.get(i);
            if (stack.isEmpty()) {
                continue;
            }

            ItemStack remaining = insertIntoHotbar(stack.copy(), player);
            if (!remaining.isEmpty() && visibleSlots > 0) {
                remaining = insertIntoGrandiaStorage(remaining, storage, 0, visibleSlots, player);
            }
            // A slot is written back, and the inventory marked changed, only when some of its
            // count actually moved.
            if (remaining.getCount() != stack.getCount()) {
                if (remaining.isEmpty()) {
                    player.getInventory().items.set(i, ItemStack.EMPTY);
                } else {
                    player.getInventory().items.set(i, remaining);
                }
                player.getInventory().setChanged();
            }
        }
    }

    /**
     * Changes and returns the given stack as the leftover; empty input returns ItemStack.EMPTY.
     * The first pass tops up matching stacks and the second fills empty slots, so partial stacks
     * are completed before new slots are used.
     */
    private static ItemStack insertIntoHotbar(ItemStack stack, ServerPlayer player) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        GrandiaEquipment.normalizeStackableConsumable(player, stack);

        for (int slot = 0; slot < 9 && !stack.isEmpty(); slot++) {
            ItemStack existing = player.getInventory().items.get(slot);
            // Hotbar stacks are normalized before comparing, so stacks that match after
            // normalization can merge.
            GrandiaEquipment.normalizeStackableConsumable(player, existing);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                // The cap is the lower of the item's own stack size and the inventory's limit.
                int limit = Math.min(existing.getMaxStackSize(), player.getInventory().getMaxStackSize());
                int space = limit - existing.getCount();
                if (space > 0) {
                    int move = Math.min(space, stack.getCount());
                    existing.grow(move);
                    stack.shrink(move);
                }
            }
        }

        // For example, 100 of an item that stacks to 64, with two empty slots, puts 64 in the
        // first and 36 in the second.
        for (int slot = 0; slot < 9 && !stack.isEmpty(); slot++) {
            ItemStack existing = player.getInventory().items.get(slot);
            if (existing.isEmpty()) {
                int limit = Math.min(stack.getMaxStackSize(), player.getInventory().getMaxStackSize());
                int move = Math.min(limit, stack.getCount());
                ItemStack placed = stack.copy();
                placed.setCount(move);
                player.getInventory().items.set(slot, placed);
                stack.shrink(move);
            }
        }

        // Marked changed on every call, even when nothing moved.
        player.getInventory().setChanged();
        return stack;
    }

    /**
     * An item with no target may be picked up by anyone; otherwise only by the player whose UUID
     * matches.
     */
    private static boolean canPickup(ServerPlayer player, ItemEntity item) {
        UUID target = item.getTarget();
        return target == null || target.equals(player.getUUID());
    }

    /**
     * Without a player, neither the incoming stack nor the stored stacks are normalized.
     */
    public static ItemStack insertIntoGrandiaStorage(ItemStack stack, SimpleContainer storage, int start, int end) {
        return insertIntoGrandiaStorage(stack, storage, start, end, null);
    }

    public static ItemStack insertIntoGrandiaStorage(ItemStack stack, SimpleContainer storage, int start, int end, ServerPlayer player) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (player != null) {
            GrandiaEquipment.normalizeStackableConsumable(player, stack);
        }

        // The range is clamped to the container: a negative start becomes 0 and an end past the
        // size becomes the size. If start is not below end, the stack comes back unchanged.
        int minStart = Math.max(0, start);
        int maxEnd = Math.min(end, storage.getContainerSize());

        for (int i = minStart; i < maxEnd && !stack.isEmpty(); i++) {
            ItemStack existing = storage.getItem(i);
            if (player != null) {
                GrandiaEquipment.normalizeStackableConsumable(player, existing);
            }
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                // Uses the same merge-then-fill order and the same stack cap as the hotbar, but
                // with the container's own maximum stack size.
                int limit = Math.min(existing.getMaxStackSize(), storage.getMaxStackSize());
                int space = limit - existing.getCount();
                if (space > 0) {
                    int move = Math.min(space, stack.getCount());
                    existing.grow(move);
                    stack.shrink(move);
                    // The container is marked changed after each merge or placement rather than
                    // once at the end.
                    storage.setChanged();
                }
            }
        }

        for (int i = minStart; i < maxEnd && !stack.isEmpty(); i++) {
            ItemStack existing = storage.getItem(i);
            if (existing.isEmpty()) {
                int limit = Math.min(stack.getMaxStackSize(), storage.getMaxStackSize());
                int move = Math.min(limit, stack.getCount());
                ItemStack placed = stack.copy();
                placed.setCount(move);
                storage.setItem(i, placed);
                stack.shrink(move);
                storage.setChanged();
            }
        }

        // The leftover is empty when everything fit, and otherwise holds what is left of the
        // caller's stack.
        return stack;
    }
}
