package ru.rensafen.dungeons.data;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.network.GrandiaNetworking;
import ru.rensafen.dungeons.network.OpenSubclassChoicePayload;

/**
 * Server side of the class and subclass pickers.
 */
public final class GrandiaClassSelectionHandler {
    private GrandiaClassSelectionHandler() {
    }

    /**
     * Handles SelectClassPayload. The index comes unchecked from the client, so an index outside
     * GrandiaClass.values() (negatives included) or a locked class is refused. Success sets the class, hands out that class's starter gear, refreshes the
     * class skill effects and syncs the player.
     */
    public static void selectClass(ServerPlayer player, int index) {
        UUID id = player.getUUID();
        GrandiaClass[] classes = GrandiaClass.values();
        if (index < 0 || index >= classes.length) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.class.invalid"), true);
            return;
        }
        GrandiaClass grandiaClass = classes[index];
        if (!GrandiaPlayerData.isClassUnlocked(id, grandiaClass)) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.class.locked",
                    Component.translatable("class.grandia_dungeons." + grandiaClass.id())), true);
            return;
        }
        GrandiaPlayerData.setGrandiaClass(id, grandiaClass);
        GrandiaPlayerData.setClassSelected(id, true);
        GrandiaEquipment.giveStarterGear(player, grandiaClass);
        GrandiaEquipment.refreshClassSkillEffects(player);
        GrandiaNetworking.syncPlayerData(player);
        GrandiaDungeons.LOGGER.debug("[Grandia] Class selected: player={}, class={}", player.getGameProfile().getName(), grandiaClass.id());
        // Success goes to chat (overlay false); refusals show on the action bar (overlay true).
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.class.chosen",
                Component.translatable("class.grandia_dungeons." + grandiaClass.id())), false);
    }

    /**
     * Opens the subclass choice screen for the player's current class. Callers set the pending
     * flag first (GrandiaPlayerData.openSubclassChoice).
     */
    public static void openSubclassChoice(ServerPlayer player, boolean forced) {
        GrandiaClass grandiaClass = GrandiaPlayerData.getGrandiaClass(player.getUUID());
        PacketDistributor.sendToPlayer(player, new OpenSubclassChoicePayload(grandiaClass.ordinal(), forced));
    }
}
