package ru.rensafen.dungeons.inventory;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import ru.rensafen.dungeons.client.GrandiaGuiRender;

/**
 * A bag: its title, the 3x8 storage art of the Grandia inventory at STORAGE_Y and the hotbar art at
 * HOTBAR_Y, both centred in the menu's image width so they sit under the menu's slots.
 */
public final class GrandiaBagScreen extends AbstractContainerScreen<GrandiaBagMenu> {
    private static final ResourceLocation STORAGE_BACKGROUND = ResourceLocation.fromNamespaceAndPath("grandia_dungeons",
            "textures/gui/inventory/grandia_inventory_3x8_alpha.png");
    private static final ResourceLocation HOTBAR_BACKGROUND = ResourceLocation.fromNamespaceAndPath("grandia_dungeons",
            "textures/gui/inventory/grandia_inventory_hotbar_9slots.png");
    private static final int TEXT = 0xFFE8DEC8;
    private static final int TITLE_PADDING = 18;

    public GrandiaBagScreen(GrandiaBagMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = GrandiaBagMenu.IMAGE_WIDTH;
        this.imageHeight = GrandiaBagMenu.IMAGE_HEIGHT;
        // The title is drawn centred by renderLabels; the inventory label is moved off-screen.
        this.titleLabelY = 6;
        this.inventoryLabelY = 10000;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        int rows = GrandiaBagMenu.STORAGE_ROWS;
        // The same offsets place the menu's slots, so the art and the slots line up.
        GrandiaGuiRender.blit(guiGraphics, STORAGE_BACKGROUND,
                leftPos + GrandiaInventoryMenu.getCenteredStorageOffsetX(imageWidth, rows), topPos + GrandiaBagMenu.STORAGE_Y,
                GrandiaInventoryMenu.getStorageDrawWidth(rows), GrandiaInventoryMenu.getStorageDrawHeight(rows),
                GrandiaInventoryMenu.getStorageTextureWidth(rows), GrandiaInventoryMenu.getStorageTextureHeight(rows));
        GrandiaGuiRender.blit(guiGraphics, HOTBAR_BACKGROUND,
                leftPos + GrandiaInventoryMenu.getCenteredHotbarOffsetX(imageWidth), topPos + GrandiaBagMenu.HOTBAR_Y,
                GrandiaInventoryMenu.HOTBAR_DRAW_W, GrandiaInventoryMenu.HOTBAR_DRAW_H, GrandiaInventoryMenu.HOTBAR_RAW_W, GrandiaInventoryMenu.HOTBAR_RAW_H);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        String text = fitText(title.getString(), imageWidth - TITLE_PADDING);
        guiGraphics.drawString(font, text, (imageWidth - font.width(text)) / 2, titleLabelY, TEXT, false);
    }

    private String fitText(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Over-wide titles are cut to fit and end in "...".
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }
}
