/*
 * Keeps each player's accessory container (7 slots) and storage container (40 slots) in memory,
 * loading each one from GrandiaDiskData the first time it is requested and writing it back under
 * "accessories." and "storage." keys. The containers are PersistentContainer instances, so any
 * setChanged call saves every cached container for that player. The one exception is while
 * loadContainer is filling them. The backpack level is the higher of the equipped backpack item's
 * level and the purchased level kept in GrandiaPlayerData. reloadForCurrentWorld and
 * clearAllRuntimeData drop cached containers, so the next getter reads from disk again.
 */
package ru.rensafen.dungeons.data;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import ru.rensafen.dungeons.registry.GrandiaItems;

public final class GrandiaExtraSlotsData {
    /**
     * Slot layout of the accessory container: indexes 0 to 4 are rings, 5 is the artifact and 6 is
     * the backpack, which is 7 slots in all.
     */
    public static final int RING_SLOT_START = 0;
    public static final int RING_SLOT_COUNT = 5;
    public static final int ARTIFACT_SLOT = 5;
    public static final int BACKPACK_SLOT = 6;
    public static final int ACCESSORY_SLOT_COUNT = 7;
    public static final int STORAGE_SLOT_COUNT = 40;

    /**
     * One cached container per player UUID, kept in concurrent maps so lookups and inserts from
     * several threads don't corrupt them.
     */
    private static final Map<UUID, SimpleContainer> ACCESSORIES = new ConcurrentHashMap<>();
    private static final Map<UUID, SimpleContainer> STORAGE = new ConcurrentHashMap<>();

    private GrandiaExtraSlotsData() {
    }

    /**
     * Drops the cached containers without saving them, so the next getAccessories or getStorage
     * call rebuilds them from disk.
     */
    public static void reloadForCurrentWorld(UUID uuid) {
        ACCESSORIES.remove(uuid);
        STORAGE.remove(uuid);
    }

    public static void clearAllRuntimeData() {
        ACCESSORIES.clear();
        STORAGE.clear();
    }

    public static SimpleContainer getAccessories(UUID uuid) {
        // computeIfAbsent loads from disk only when no container is cached for this UUID. Later
        // calls return the same instance.
        return ACCESSORIES.computeIfAbsent(uuid, ignored -> loadContainer(uuid, "accessories", ACCESSORY_SLOT_COUNT));
    }

    public static SimpleContainer getStorage(UUID uuid) {
        return STORAGE.computeIfAbsent(uuid, ignored -> loadContainer(uuid, "storage", STORAGE_SLOT_COUNT));
    }

    private static SimpleContainer loadContainer(UUID uuid, String prefix, int size) {
        PersistentContainer container = new PersistentContainer(uuid, size);
        Properties properties = GrandiaDiskData.load(uuid);
        // setItem on a SimpleContainer calls setChanged. The flag stops that from triggering a
        // save for each slot while it is being filled from disk.
        container.loading = true;
        for (int i = 0; i < size; i++) {
            ItemStack stack = GrandiaDiskData.getStack(properties, prefix, i);
            // Empty stacks read from disk are skipped, so those slots stay empty.
            if (!stack.isEmpty()) {
                container.setItem(i, stack);
            }
        }
        container.loading = false;
        return container;
    }

    /**
     * Example: an equipped level-2 backpack with a purchased level of 3 gives 3. An empty backpack
     * slot counts as level 0.
     */
    public static int getBackpackLevel(UUID uuid) {
        ItemStack backpack = getAccessories(uuid).getItem(BACKPACK_SLOT);
        int equippedLevel = backpack.isEmpty() ? 0 : GrandiaItems.getBackpackLevel(backpack.getItem());
        int purchasedLevel = GrandiaPlayerData.getBackpackLevel(uuid);
        return Math.max(equippedLevel, purchasedLevel);
    }

    /**
     * Clamps the level to 0..5, puts the matching backpack item into the backpack slot (or empties it)
     * and stores the level in the player data.
     */
    public static void setBackpackLevel(UUID uuid, int level) {
        // Example: 7 becomes 5 and -1 becomes 0. Level 0 empties the backpack slot.
        int clamped = Math.max(0, Math.min(5, level));
        SimpleContainer accessories = getAccessories(uuid);
        if (clamped <= 0) {
            accessories.setItem(BACKPACK_SLOT, ItemStack.EMPTY);
        } else {
            Item item = GrandiaItems.getBackpackByLevel(clamped);
            // When there is no backpack item for the level, the slot keeps its current item, but
            // the level is still stored.
            if (item != null) {
                accessories.setItem(BACKPACK_SLOT, new ItemStack(item));
            }
        }
        GrandiaPlayerData.setBackpackLevel(uuid, clamped);
        accessories.setChanged();
        save(uuid);
    }

    /**
     * One visible storage row per backpack level, so level 0 shows no rows.
     */
    public static int getVisibleStorageRows(UUID uuid) {
        return getBackpackLevel(uuid);
    }

    /**
     * Loads both containers if needed, empties every slot and writes the empty state to disk.
     */
    public static void clearDungeonInventory(UUID uuid) {
        SimpleContainer accessories = getAccessories(uuid);
        SimpleContainer storage = getStorage(uuid);
        accessories.clearContent();
        storage.clearContent();
        accessories.setChanged();
        storage.setChanged();
        save(uuid);
    }

    public static void save(UUID uuid) {
        SimpleContainer accessories = ACCESSORIES.get(uuid);
        SimpleContainer storage = STORAGE.get(uuid);
        // With neither container cached there is nothing to write, and the disk entries stay as
        // they are.
        if (accessories == null && storage == null) {
            return;
        }
        // All entries under the prefix of each cached container are removed before rewriting, so
        // nothing from an earlier save of that container survives unless it is written again.
        GrandiaDiskData.save(uuid, properties -> {
            // Matching keys are collected first and removed afterwards, in a second pass.
            ArrayList<String> remove = new ArrayList<>();
            for (String key : properties.stringPropertyNames()) {
                if ((accessories != null && key.startsWith("accessories."))
                        || (storage != null && key.startsWith("storage."))) {
                    remove.add(key);
                }
            }
            for (String key : remove) {
                properties.remove(key);
            }
            if (accessories != null) {
                for (int i = 0; i < accessories.getContainerSize(); i++) {
                    // Every slot index is passed to putStack, empty or not.
                    GrandiaDiskData.putStack(properties, "accessories", i, accessories.getItem(i));
                }
            }
            if (storage != null) {
                for (int i = 0; i < storage.getContainerSize(); i++) {
                    GrandiaDiskData.putStack(properties, "storage", i, storage.getItem(i));
                }
            }
        });
    }

    /**
     * Container that saves its owner's cached containers on every change unless loading is set.
     */
    private static final class PersistentContainer extends SimpleContainer {
        private final UUID uuid;
        /**
         * Set by loadContainer only for the duration of the initial fill.
         */
        private boolean loading;

        private PersistentContainer(UUID uuid, int size) {
            super(size);
            this.uuid = uuid;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            if (!this.loading) {
                GrandiaExtraSlotsData.save(this.uuid);
            }
        }
    }
}
