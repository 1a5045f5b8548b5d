/*
 * Client screen for the smith menu. It draws the blacksmith panel, the centred hotbar strip and
 * one create button, and sends button id 0 to the menu when that button is clicked. Layout values
 * come from GrandiaSmithMenu and GrandiaInventoryMenu, so the drawn background lines up with the
 * menu's slot positions. Unlike the quest screen, it stays open after the click so the result can
 * be taken.
 */
package ru.rensafen.dungeons.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import ru.rensafen.dungeons.client.GrandiaGuiRender;

public final class GrandiaSmithScreen extends AbstractContainerScreen<GrandiaSmithMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/blacksmith.png");
    private static final ResourceLocation HOTBAR_BACKGROUND = ResourceLocation.fromNamespaceAndPath("grandia_dungeons",
            "textures/gui/inventory/grandia_inventory_hotbar_9slots.png");
    private static final ResourceLocation BUTTON_NORMAL = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/alchemy_create_normal.png");
    private static final ResourceLocation BUTTON_HOVER = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/alchemy_create_hover.png");
    private static final int BG_TEX_W = 1477;
    private static final int BG_TEX_H = 800;
    private static final int BUTTON_TEX_W = 618;
    private static final int BUTTON_TEX_H = 131;
    private static final int TEXT = 0xffe8dec8;
    private static final int BUTTON_W = 70;
    private static final int BUTTON_H = 18;

    public GrandiaSmithScreen(GrandiaSmithMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = GrandiaSmithMenu.IMAGE_WIDTH;
        imageHeight = GrandiaSmithMenu.IMAGE_HEIGHT;
        // The inventory label is pushed out of view, and the title sits at y 7 inside the panel.
        inventoryLabelY = 10000;
        titleLabelY = 7;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // The panel is drawn 96 px tall and ends just above the hotbar at HOTBAR_Y 100.
        GrandiaGuiRender.blit(gg, BACKGROUND, x + GrandiaSmithMenu.PANEL_X, y, GrandiaSmithMenu.PANEL_DRAW_W, 96, BG_TEX_W, BG_TEX_H);
        GrandiaGuiRender.blit(gg, HOTBAR_BACKGROUND, x + GrandiaInventoryMenu.getCenteredHotbarOffsetX(imageWidth), y + GrandiaSmithMenu.HOTBAR_Y,
                GrandiaInventoryMenu.HOTBAR_DRAW_W, GrandiaInventoryMenu.HOTBAR_DRAW_H,
                GrandiaInventoryMenu.HOTBAR_RAW_W, GrandiaInventoryMenu.HOTBAR_RAW_H);
        drawButton(gg, buttonX(), buttonY(), I18n.get("button.grandia_dungeons.create"), mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics gg, int mouseX, int mouseY) {
        String text = title.getString();
        // The title is centred instead of being drawn at the default left-aligned position.
        gg.drawString(font, text, (imageWidth - font.width(text)) / 2, titleLabelY, TEXT, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The button is tested before slots, so a click on it never reaches slot handling.
        if (inside(mouseX, mouseY, buttonX(), buttonY())) {
            click(0);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void drawButton(GuiGraphics gg, int x, int y, String label, int mouseX, int mouseY) {
        boolean hovered = inside(mouseX, mouseY, x, y);
        GrandiaGuiRender.blit(gg, hovered ? BUTTON_HOVER : BUTTON_NORMAL, x, y, BUTTON_W, BUTTON_H, BUTTON_TEX_W, BUTTON_TEX_H);
        // The label is clipped to 8 px less than the button width and centred, with a fixed 5 px
        // top offset.
        gg.drawString(font, fit(label, BUTTON_W - 8), x + (BUTTON_W - font.width(fit(label, BUTTON_W - 8))) / 2, y + 5, TEXT, false);
    }

    private String fit(String label, int maxWidth) {
        return font.width(label) <= maxWidth ? label : font.plainSubstrByWidth(label, maxWidth - font.width("...")) + "...";
    }

    private boolean inside(double mouseX, double mouseY, int x, int y) {
        return mouseX >= x && mouseX < x + BUTTON_W && mouseY >= y && mouseY < y + BUTTON_H;
    }

    private int buttonX() {
        // The button is centred horizontally at 68 px from the top, between the slot row at 35 and
        // the hotbar at 100.
        return leftPos + (imageWidth - BUTTON_W) / 2;
    }

    private int buttonY() {
        return topPos + 68;
    }

    private void click(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            // Only sends the id; the merge runs in the menu's clickMenuButton on the server, and
            // the slots change here once the server syncs them.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }
}
