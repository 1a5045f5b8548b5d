package ru.rensafen.dungeons.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import ru.rensafen.dungeons.data.GrandiaQuestData;
import ru.rensafen.dungeons.registry.GrandiaMenuTypes;

/**
 * A menu with no slots that shows a snapshot of one NPC's quest state. Every action goes through
 * menu buttons.
 */
public final class GrandiaQuestNpcMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = GrandiaInventoryMenu.MAIN_DRAW_W;
    public static final int PANEL_DRAW_W = 316;
    public static final int PANEL_X = (IMAGE_WIDTH - PANEL_DRAW_W) / 2;
    public static final int IMAGE_HEIGHT = 196;

    private final String npcId;
    private final String npcName;
    private final String role;
    private final String titleKey;
    private final String descKey;
    private final String objectKey;
    private final int required;
    private final int progress;
    private final int rewardCoins;
    private final int rewardExp;
    private final boolean accepted;
    private final boolean claimed;

    /**
     * Client-side constructor. The read order must match writeOpenData field by field, or every
     * later value is misread.
     */
    public GrandiaQuestNpcMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        super(GrandiaMenuTypes.QUEST_NPC.get(), containerId);
        this.npcId = buf.readUtf();
        this.npcName = buf.readUtf();
        this.role = buf.readUtf();
        this.titleKey = buf.readUtf();
        this.descKey = buf.readUtf();
        this.objectKey = buf.readUtf();
        this.required = buf.readVarInt();
        this.progress = buf.readVarInt();
        this.rewardCoins = buf.readVarInt();
        this.rewardExp = buf.readVarInt();
        this.accepted = buf.readBoolean();
        this.claimed = buf.readBoolean();
    }

    /**
     * Server-side constructor. npcName stays empty here. Without a server player there is no quest
     * state, and placeholder keys are used.
     */
    public GrandiaQuestNpcMenu(int containerId, Inventory playerInventory, String npcId) {
        super(GrandiaMenuTypes.QUEST_NPC.get(), containerId);
        this.npcId = npcId;
        GrandiaQuestData.QuestState state = playerInventory.player instanceof ServerPlayer serverPlayer
                ? GrandiaQuestData.stateFor(serverPlayer, npcId)
                : null;
        this.npcName = "";
        this.role = state == null ? GrandiaQuestData.roleForNpc(npcId) : state.role();
        this.titleKey = state == null ? "quest.grandia_dungeons.hunt_monsters.title.1" : state.titleKey();
        this.descKey = state == null ? "quest.grandia_dungeons.hunt_monsters.desc.1" : state.descKey();
        this.objectKey = state == null ? "quest.grandia_dungeons.object.none" : state.objectKey();
        // When there is no state, required is 1 and progress is 0, so complete() is false.
        this.required = state == null ? 1 : state.required();
        this.progress = state == null ? 0 : state.progress();
        this.rewardCoins = state == null ? 0 : state.rewardCoins();
        this.rewardExp = state == null ? 0 : state.rewardExp();
        this.accepted = state != null && state.accepted();
        this.claimed = state != null && state.claimed();
    }

    /**
     * Writes the fields in exactly the order the buffer constructor reads them.
     */
    public static void writeOpenData(RegistryFriendlyByteBuf buf, ServerPlayer player, String npcId, String npcName) {
        GrandiaQuestData.QuestState state = GrandiaQuestData.stateFor(player, npcId);
        buf.writeUtf(npcId);
        // A null or blank NPC name falls back to the viewing player's name.
        buf.writeUtf(npcName == null || npcName.isBlank() ? player.getName().getString() : npcName);
        buf.writeUtf(state.role());
        buf.writeUtf(state.titleKey());
        buf.writeUtf(state.descKey());
        buf.writeUtf(state.objectKey());
        buf.writeVarInt(state.required());
        buf.writeVarInt(state.progress());
        buf.writeVarInt(state.rewardCoins());
        buf.writeVarInt(state.rewardExp());
        buf.writeBoolean(state.accepted());
        buf.writeBoolean(state.claimed());
    }

    /**
     * Buttons: 0 accepts, 1 declines, 2 claims. These act only on the server; on the client, and
     * for any other id, the result is false.
     */
    @Override
    public boolean clickMenuButton(@NotNull Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        return switch (id) {
            case GrandiaQuestData.BUTTON_ACCEPT -> GrandiaQuestData.accept(serverPlayer, npcId);
            case GrandiaQuestData.BUTTON_DECLINE -> GrandiaQuestData.decline(serverPlayer, npcId);
            case GrandiaQuestData.BUTTON_CLAIM -> GrandiaQuestData.claim(serverPlayer, npcId);
            default -> false;
        };
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        return true;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int index) {
        // There are no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    public String npcId() {
        return npcId;
    }

    public String npcName() {
        return npcName;
    }

    public String role() {
        return role;
    }

    public String titleKey() {
        return titleKey;
    }

    public String descKey() {
        return descKey;
    }

    public String objectKey() {
        return objectKey;
    }

    public int required() {
        return required;
    }

    public int progress() {
        return progress;
    }

    public int rewardCoins() {
        return rewardCoins;
    }

    public int rewardExp() {
        return rewardExp;
    }

    public boolean accepted() {
        return accepted;
    }

    public boolean claimed() {
        return claimed;
    }

    /**
     * True once progress reaches required. With required 0, it is true right away.
     */
    public boolean complete() {
        return progress >= required;
    }
}
