/*
 * Tracks NPC quests for each player. There is one QuestState per floor and NPC id, built from the
 * player's UUID, floor and NPC id the first time it is requested. States are cached in memory and
 * mirrored to GrandiaDiskData under "quest." keys. A quest moves through accept, progress and
 * claim. Game events such as kills, coins, items, brewing and exploration feed progress, which
 * advances only accepted, unclaimed quests of the matching type and announces completion once.
 * Every change ends in save, which rewrites all quest entries from the cache and does nothing when
 * the player's quests were never loaded.
 */
package ru.rensafen.dungeons.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;

public final class GrandiaQuestData {
    public static final int BUTTON_ACCEPT = 0;
    public static final int BUTTON_DECLINE = 1;
    public static final int BUTTON_CLAIM = 2;

    /**
     * Player UUID mapped to quest key ("floor.npcId", as built by key) mapped to that quest's
     * state.
     */
    private static final Map<UUID, Map<String, QuestState>> QUESTS = new ConcurrentHashMap<>();

    private GrandiaQuestData() {
    }

    public static void reloadForCurrentWorld(UUID uuid) {
        QUESTS.remove(uuid);
    }

    public static void clearAllRuntimeData() {
        QUESTS.clear();
    }

    /**
     * Clears the cache and deletes every "quest." entry on disk, so the next stateFor builds new
     * quests with no progress.
     */
    public static void resetRunQuests(UUID uuid) {
        QUESTS.remove(uuid);
        GrandiaDiskData.save(uuid, properties -> {
            List<String> keys = properties.stringPropertyNames().stream()
                    .filter(key -> key.startsWith("quest."))
                    .toList();
            keys.forEach(properties::remove);
        });
    }

    /**
     * The floor is at least 1, but key clamps it to 30. Floors 31 and 32 both map to "30.npc", so
     * the stored floor is compared as well, and a mismatch builds a new quest that replaces the
     * old one.
     */
    public static QuestState stateFor(ServerPlayer player, String npcId) {
        UUID uuid = player.getUUID();
        GrandiaPlayerData.ensure(uuid);
        int floor = Math.max(1, GrandiaPlayerData.getFloor(uuid));
        Map<String, QuestState> quests = quests(uuid);
        String key = key(floor, npcId);
        QuestState state = quests.get(key);
        if (state == null || state.floor() != floor) {
            state = create(player, npcId, floor);
            quests.put(key, state);
            save(uuid);
        }
        return state;
    }

    /**
     * Several NPC ids share one role. A null id or any unknown id becomes "blacksmith".
     */
    public static String roleForNpc(String npcId) {
        String role;
        switch (npcId == null ? "" : npcId) {
            case "quest_wand", "alchemist" -> role = "alchemist";
            case "quest_elite", "scout", "hunter" -> role = "scout";
            case "lost_adventurer" -> role = "lost_adventurer";
            case "cursed_monk" -> role = "cursed_monk";
            case "trader", "merchant" -> role = "merchant";
            default -> role = "blacksmith";
        }
        return role;
    }

    /**
     * The role goes through roleForNpc again, which leaves every role name unchanged because each
     * role maps to itself. The variant is clamped to 1 or 2.
     */
    public static Component npcName(String role, int variant) {
        return Component.translatable("npc.grandia_dungeons." + roleForNpc(role) + ".name." + Mth.clamp(variant, 1, 2));
    }

    public static int nameVariantFor(String npcId, int floor, long salt) {
        // floorMod keeps the result at 1 or 2 even when the mixed hash is negative. The same id,
        // floor and salt always give the same variant.
        return 1 + Math.floorMod((npcId == null ? "" : npcId).hashCode() ^ (floor * 31) ^ Long.hashCode(salt), 2);
    }

    public static boolean accept(ServerPlayer player, String npcId) {
        QuestState state = stateFor(player, npcId);
        // A quest that is already accepted or claimed cannot be accepted again.
        if (state.accepted() || state.claimed()) {
            return false;
        }
        state.accepted(true);
        save(player.getUUID());
        return true;
    }

    /**
     * Declining keeps the quest but resets its progress and notice flag, so it can be accepted
     * again from zero. Claimed quests cannot be declined.
     */
    public static boolean decline(ServerPlayer player, String npcId) {
        QuestState state = stateFor(player, npcId);
        if (state.claimed()) {
            return false;
        }
        state.accepted(false);
        state.progress(0);
        state.completedNotified(false);
        save(player.getUUID());
        return true;
    }

    public static boolean claim(ServerPlayer player, String npcId) {
        QuestState state = stateFor(player, npcId);
        // Claiming needs an accepted, complete, unclaimed quest. claimed is set before the rewards
        // are paid, so a second claim returns false.
        if (!state.accepted() || !state.complete() || state.claimed()) {
            return false;
        }
        state.claimed(true);
        GrandiaPlayerData.addCoins(player.getUUID(), state.rewardCoins());
        GrandiaPlayerData.addExp(player, state.rewardExp());
        giveBonusReward(player, state);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.quest_reward_claimed"), true);
        save(player.getUUID());
        return true;
    }

    /**
     * A single kill can advance up to three quest types. The tier is compared without regard to
     * case.
     */
    public static void onMobKilled(ServerPlayer player, String tier, boolean boss) {
        if (player == null) {
            return;
        }
        progress(player, "hunt_monsters", 1);
        if ("elite".equalsIgnoreCase(tier) || "miniboss".equalsIgnoreCase(tier)) {
            progress(player, "hunt_elites", 1);
        }
        if (boss) {
            progress(player, "boss_floor_task", 1);
        }
    }

    public static void onCoinsCollected(ServerPlayer player, int amount) {
        // Negative amounts become 0, which progress then ignores.
        progress(player, "collect_coins", Math.max(0, amount));
    }

    public static void onItemCollected(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // The quest group comes from GrandiaEquipment.actualTypeOr, with the item's registry path
        // as the fallback type.
        String type = GrandiaEquipment.actualTypeOr(stack, stack.getItem().builtInRegistryHolder().key().location().getPath());
        String group = GrandiaItems.groupForType(type);
        if ("seed".equals(group)
                || "rune".equals(group)
                || "scroll".equals(group)
                || "potion".equals(group)) {
            // The whole stack count is added. A potion counts toward both collect_items and
            // use_alchemy.
            progress(player, "collect_items", stack.getCount());
        }
        if ("potion".equals(group)) {
            progress(player, "use_alchemy", stack.getCount());
        }
    }

    public static void onPotionBrewed(ServerPlayer player) {
        progress(player, "use_alchemy", 1);
    }

    public static void onAreaExplored(ServerPlayer player) {
        progress(player, "rescue_or_find", 1);
    }

    /**
     * Progress is capped at required. Example: required 5, progress 4, amount 3 gives 5. The
     * completion notice fires only on the step into completion and only while completedNotified is
     * false. The quests are saved only if some quest matched.
     */
    private static void progress(ServerPlayer player, String type, int amount) {
        if (amount <= 0) {
            return;
        }
        UUID uuid = player.getUUID();
        boolean changed = false;
        for (QuestState state : quests(uuid).values()) {
            if (!state.accepted() || state.claimed() || !state.type().equals(type)) {
                continue;
            }
            boolean wasComplete = state.complete();
            state.progress(Math.min(state.required(), state.progress() + amount));
            if (!wasComplete && state.complete() && !state.completedNotified()) {
                notifyQuestCompleted(player, state);
                state.completedNotified(true);
            }
            changed = true;
        }
        if (changed) {
            save(uuid);
        }
    }

    private static void notifyQuestCompleted(ServerPlayer player, QuestState state) {
        player.displayClientMessage(
                Component.translatable("message.grandia_dungeons.quest_completed", Component.translatable(state.titleKey())),
                false
        );
    }

    private static QuestState create(ServerPlayer player, String npcId, int floor) {
        String role = roleForNpc(npcId);
        // Mixes both halves of the UUID, the floor (with long arithmetic) and the NPC id hash, so
        // the same player, floor and NPC always get the same quest and rewards.
        long seed = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits() ^ (floor * 341873128712L) ^ npcId.hashCode();
        String type = chooseType(role, floor, seed);
        int required = requiredFor(type, floor, seed);
        // Text variant 1 to 4, taken from the seed.
        int variant = 1 + Math.floorMod(Long.hashCode(seed), 4);
        // Example: floor 5, hunt_monsters, required 5 gives 24+45+30 = 99 coins and 16+25+15 = 56
        // experience.
        int coins = 24 + floor * 9 + required * 6;
        int exp = 16 + floor * 5 + required * 3;
        String objectKey = objectKeyFor(type, role, seed);
        return new QuestState(key(floor, npcId), npcId, role, type, floor, titleKey(type, variant), descKey(type, variant), objectKey, required, 0, coins, exp, false, false, false, seed);
    }

    /**
     * Builds a pool of types and picks one entry by seed. Duplicates raise a type's chance.
     * Example: a scout on floor 5 gets boss_floor_task, hunt_monsters, collect_coins,
     * collect_items, rescue_or_find and hunt_monsters again, which is 6 entries, 2 of them
     * hunt_monsters.
     */
    private static String chooseType(String role, int floor, long seed) {
        List<String> pool = new ArrayList<>();
        if (floor % 5 == 0) {
            pool.add("boss_floor_task");
        }
        if (floor >= 7) {
            pool.add("hunt_elites");
        }
        pool.add("hunt_monsters");
        pool.add("collect_coins");
        pool.add("collect_items");
        pool.add("rescue_or_find");
        if ("alchemist".equals(role) && floor >= 3) {
            pool.add("use_alchemy");
        }
        if ("scout".equals(role) || "cursed_monk".equals(role)) {
            pool.add("hunt_monsters");
        }
        if (floor < 7) {
            pool.removeIf("hunt_elites"::equals);
        }
        // floorMod keeps the index inside 0..size-1 for negative hashes.
        return pool.get(Math.floorMod(Long.hashCode(seed), pool.size()));
    }

    private static int requiredFor(String type, int floor, long seed) {
        int required;
        switch (type) {
            // One elite below floor 15, and 2 or 3 from the seed at floor 15 and above.
            case "hunt_elites" -> required = floor < 15 ? 1 : 2 + Math.floorMod(Long.hashCode(seed), 2);
            // Example: floor 10 needs 35+80 = 115 coins.
            case "collect_coins" -> required = 35 + floor * 8;
            // Floor 1 needs 2 items, and floor 30 reaches the cap of 7.
            case "collect_items" -> required = Mth.clamp(2 + floor / 6, 2, 7);
            case "use_alchemy", "boss_floor_task" -> required = 1;
            // Floor 1 needs 3, and floor 24 or higher reaches the cap of 9.
            case "rescue_or_find" -> required = Mth.clamp(3 + floor / 4, 3, 9);
            // Used for hunt_monsters and any other type. Floor 1 needs 4, and floor 30 reaches 14.
            default -> required = Mth.clamp(4 + floor / 3, 4, 14);
        }
        return required;
    }

    /**
     * Only collect_items quests get an object text key, chosen from three by seed. onItemCollected
     * does not read this key.
     */
    private static String objectKeyFor(String type, String role, long seed) {
        if (!"collect_items".equals(type)) {
            return "quest.grandia_dungeons.object.none";
        }
        String objectKey;
        switch (Math.floorMod(Long.hashCode(seed), 3)) {
            case 0 -> objectKey = "quest.grandia_dungeons.object.seeds";
            case 1 -> objectKey = "quest.grandia_dungeons.object.scrolls";
            default -> objectKey = "quest.grandia_dungeons.object.runes";
        }
        return objectKey;
    }

    private static String titleKey(String type, int variant) {
        return "quest.grandia_dungeons." + type + ".title." + Mth.clamp(variant, 1, 4);
    }

    private static String descKey(String type, int variant) {
        return "quest.grandia_dungeons." + type + ".desc." + Mth.clamp(variant, 1, 4);
    }

    private static void giveBonusReward(ServerPlayer player, QuestState state) {
        // On floor 10 or higher, 14 of the 100 seed residues give a ring chosen from RING_TYPES by
        // the same seed. Otherwise the reward depends on the role, and the roles not listed get no
        // bonus item.
        if (state.floor() >= 10 && Math.floorMod(Long.hashCode(state.rewardSeed()), 100) < 14) {
            String type = GrandiaItems.RING_TYPES.get(Math.floorMod(Long.hashCode(state.rewardSeed()), GrandiaItems.RING_TYPES.size()));
            giveTyped(player, type);
            return;
        }
        if ("alchemist".equals(state.role())) {
            giveTyped(player, "potion_of_healing");
        } else if ("cursed_monk".equals(state.role())) {
            giveTyped(player, "scroll_of_remove_curse");
        } else if ("scout".equals(state.role())) {
            giveTyped(player, "scroll_of_mapping");
        }
    }

    private static void giveTyped(ServerPlayer player, String type) {
        Item item = GrandiaItems.itemByType(type);
        // A type with no item gives bread, which skips prepareTypedLoot.
        ItemStack stack = item == null ? new ItemStack(Items.BREAD) : new ItemStack(item);
        if (item != null) {
            GrandiaEquipment.prepareTypedLoot(player, stack, type, false);
        }
        // When the inventory has no room, the stack is dropped at the player instead.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private static Map<String, QuestState> quests(UUID uuid) {
        // Reads the disk entries only when the player has no cached map.
        return QUESTS.computeIfAbsent(uuid, GrandiaQuestData::load);
    }

    private static Map<String, QuestState> load(UUID uuid) {
        Map<String, QuestState> result = new ConcurrentHashMap<>();
        Properties properties = GrandiaDiskData.load(uuid);
        for (String key : properties.stringPropertyNames()) {
            // A quest exists on disk only where a "quest.<key>.type" entry is present. Its other
            // fields are read from the same base with defaults.
            if (!key.startsWith("quest.") || !key.endsWith(".type")) {
                continue;
            }
            String base = key.substring(0, key.length() - ".type".length());
            // Example: "quest.3.scout.type" gives base "quest.3.scout" and quest key "3.scout".
            String questKey = base.substring("quest.".length());
            String type = properties.getProperty(base + ".type", "hunt_monsters");
            String npcId = properties.getProperty(base + ".npc", "quest_wand");
            String role = properties.getProperty(base + ".role", roleForNpc(npcId));
            int floor = GrandiaDiskData.getInt(properties, base + ".floor", 1);
            int required = GrandiaDiskData.getInt(properties, base + ".required", 1);
            int progress = GrandiaDiskData.getInt(properties, base + ".progress", 0);
            int coins = GrandiaDiskData.getInt(properties, base + ".coins", 30);
            int exp = GrandiaDiskData.getInt(properties, base + ".exp", 20);
            boolean accepted = GrandiaDiskData.getBool(properties, base + ".accepted", false);
            boolean claimed = GrandiaDiskData.getBool(properties, base + ".claimed", false);
            // When completed_notified is missing, a quest that is already complete counts as
            // notified, so later progress won't announce it again.
            boolean completedNotified = properties.containsKey(base + ".completed_notified")
                    ? GrandiaDiskData.getBool(properties, base + ".completed_notified", false)
                    : progress >= required;
            long seed;
            try {
                // A missing or unparsable seed becomes 0.
                seed = Long.parseLong(properties.getProperty(base + ".seed", "0"));
            } catch (NumberFormatException ignored) {
                seed = 0L;
            }
            String title = properties.getProperty(base + ".title", titleKey(type, 1));
            String desc = properties.getProperty(base + ".desc", descKey(type, 1));
            String object = properties.getProperty(base + ".object", "quest.grandia_dungeons.object.none");
            result.put(questKey, new QuestState(questKey, npcId, role, type, floor, title, desc, object, required, progress, coins, exp, accepted, claimed, completedNotified, seed));
        }
        return result;
    }

    public static void saveNow(UUID uuid) {
        save(uuid);
    }

    /**
     * Rewrites every "quest." entry from the cache. With no cached map for the player, the quest
     * entries on disk stay.
     */
    private static void save(UUID uuid) {
        Map<String, QuestState> quests = QUESTS.get(uuid);
        if (quests == null) {
            return;
        }
        GrandiaDiskData.save(uuid, properties -> {
            List<String> oldKeys = properties.stringPropertyNames().stream()
                    .filter(key -> key.startsWith("quest."))
                    .toList();
            oldKeys.forEach(properties::remove);
            for (QuestState state : quests.values()) {
                String base = "quest." + state.key();
                properties.setProperty(base + ".npc", state.npcId());
                properties.setProperty(base + ".role", state.role());
                properties.setProperty(base + ".type", state.type());
                properties.setProperty(base + ".floor", Integer.toString(state.floor()));
                properties.setProperty(base + ".title", state.titleKey());
                properties.setProperty(base + ".desc", state.descKey());
                properties.setProperty(base + ".object", state.objectKey());
                properties.setProperty(base + ".required", Integer.toString(state.required()));
                properties.setProperty(base + ".progress", Integer.toString(state.progress()));
                properties.setProperty(base + ".coins", Integer.toString(state.rewardCoins()));
                properties.setProperty(base + ".exp", Integer.toString(state.rewardExp()));
                properties.setProperty(base + ".accepted", Boolean.toString(state.accepted()));
                properties.setProperty(base + ".claimed", Boolean.toString(state.claimed()));
                properties.setProperty(base + ".completed_notified", Boolean.toString(state.completedNotified()));
                properties.setProperty(base + ".seed", Long.toString(state.rewardSeed()));
            }
        });
    }

    /**
     * Example: floor 4 and "Scout" give "4.scout". Floors outside 1..30 are clamped, and a null id
     * becomes "npc".
     */
    private static String key(int floor, String npcId) {
        return Mth.clamp(floor, 1, 30) + "." + (npcId == null ? "npc" : npcId.toLowerCase(Locale.ROOT));
    }

    /**
     * One quest's fixed parameters plus four mutable fields. Their setters are private, so only
     * the enclosing class can change them. The constructor makes required at least 1, keeps
     * progress within 0..required and stops rewards from going below zero.
     */
    public static final class QuestState {
        private final String key;
        private final String npcId;
        private final String role;
        private final String type;
        private final int floor;
        private final String titleKey;
        private final String descKey;
        private final String objectKey;
        private final int required;
        private int progress;
        private final int rewardCoins;
        private final int rewardExp;
        private boolean accepted;
        private boolean claimed;
        private boolean completedNotified;
        private final long rewardSeed;

        private QuestState(String key, String npcId, String role, String type, int floor, String titleKey, String descKey, String objectKey, int required, int progress, int rewardCoins, int rewardExp, boolean accepted, boolean claimed, boolean completedNotified, long rewardSeed) {
            this.key = key;
            this.npcId = npcId;
            this.role = role;
            this.type = type;
            this.floor = floor;
            this.titleKey = titleKey;
            this.descKey = descKey;
            this.objectKey = objectKey;
            this.required = Math.max(1, required);
            this.progress = Mth.clamp(progress, 0, this.required);
            this.rewardCoins = Math.max(0, rewardCoins);
            this.rewardExp = Math.max(0, rewardExp);
            this.accepted = accepted;
            this.claimed = claimed;
            this.completedNotified = completedNotified;
            this.rewardSeed = rewardSeed;
        }

        public String key() { return key; }
        public String npcId() { return npcId; }
        public String role() { return role; }
        public String type() { return type; }
        public int floor() { return floor; }
        public String titleKey() { return titleKey; }
        public String descKey() { return descKey; }
        public String objectKey() { return objectKey; }
        public int required() { return required; }
        public int progress() { return progress; }
        public int rewardCoins() { return rewardCoins; }
        public int rewardExp() { return rewardExp; }
        public boolean accepted() { return accepted; }
        public boolean claimed() { return claimed; }
        public boolean completedNotified() { return completedNotified; }
        public long rewardSeed() { return rewardSeed; }
        public boolean complete() { return progress >= required; }

        /**
         * Every progress update goes through this clamp, so progress never goes past required.
         */
        private void progress(int value) { this.progress = Mth.clamp(value, 0, required); }
        private void accepted(boolean value) { this.accepted = value; }
        private void claimed(boolean value) { this.claimed = value; }
        private void completedNotified(boolean value) { this.completedNotified = value; }
    }
}
