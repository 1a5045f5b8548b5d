/*
 * Opens the class selection screen with the given mask, floor and forced flag, or, when that
 * screen is already showing, pushes the values into it through updateState, which also clears the
 * selection.
 */
package ru.rensafen.dungeons.client;

import net.minecraft.client.Minecraft;

public final class GrandiaClientClassSelectionHooks {
    private GrandiaClientClassSelectionHooks() {
    }

    public static void open(int unlockedMask, int maxFloorReached, boolean forced) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        if (minecraft.screen instanceof GrandiaClassSelectionScreen screen) {
            screen.updateState(unlockedMask, maxFloorReached, forced);
            return;
        }
        minecraft.setScreen(new GrandiaClassSelectionScreen(unlockedMask, maxFloorReached, forced));
    }
}
