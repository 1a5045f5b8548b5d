/*
 * Opens the subclass choice screen for a class index, or, if that screen is already showing,
 * passes the new index and forced flag to the open screen instead of replacing it with a new
 * instance.
 */
package ru.rensafen.dungeons.client;

import net.minecraft.client.Minecraft;

public final class GrandiaClientSubclassChoiceHooks {
    private GrandiaClientSubclassChoiceHooks() {
    }

    public static void open(int classIndex, boolean forced) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        if (minecraft.screen instanceof GrandiaSubclassChoiceScreen screen) {
            screen.updateState(classIndex, forced);
            return;
        }
        minecraft.setScreen(new GrandiaSubclassChoiceScreen(classIndex, forced));
    }
}
