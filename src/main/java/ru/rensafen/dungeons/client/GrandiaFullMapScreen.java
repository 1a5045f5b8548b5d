/*
 * Full-screen map view that hands all drawing each frame to GrandiaHudOverlay.renderFullMap at the
 * current screen size, and closes when the map key is pressed again, so one key both opens and
 * closes it.
 */
package ru.rensafen.dungeons.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class GrandiaFullMapScreen extends Screen {
    public GrandiaFullMapScreen() {
        super(Component.translatable("gui.grandia_dungeons.full_map"));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (Minecraft.getInstance().player != null) {
            GrandiaHudOverlay.renderFullMap(guiGraphics, Minecraft.getInstance().player, width, height);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (GrandiaKeyMappings.OPEN_FULL_MAP.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the world running in singleplayer while the map is open.
        return false;
    }
}
