/*
 * Client screen for the trader menu. It draws the trader panel, the shared hotbar strip, and a buy
 * button with a price under each non-empty stock slot, plus a centred title. A click inside a
 * button sends that stock index to the server as a menu button click, where the purchase happens;
 * other clicks fall through to normal slot handling. Button rectangles are computed from the
 * menu's slot coordinates, so both drawing and hit-testing follow the stock layout.
 */
package ru.rensafen.dungeons.inventory;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import ru.rensafen.dungeons.client.GrandiaGuiRender;

public final class GrandiaTraderScreen extends AbstractContainerScreen<GrandiaTraderMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/trader.png");
    private static final ResourceLocation HOTBAR_BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "grandia_dungeons", "textures/gui/inventory/grandia_inventory_hotbar_9slots.png");
    private static final ResourceLocation BUY_NORMAL = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/trader_buy_normal.png");
    private static final ResourceLocation BUY_HOVER = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/trader_buy_hover.png");
    /**
     * Source texture size; drawScaledTexture scales it down to the draw size.
     */
    private static final int BG_TEX_W = 1482;
    private static final int BG_TEX_H = 860;
    private static final int BUTTON_W = 24;
    private static final int BUTTON_H = 9;
    private static final int TEXT = 0xFFE8DEC8;
    private static final int TITLE_PADDING = 18;

    public GrandiaTraderScreen(GrandiaTraderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = GrandiaTraderMenu.IMAGE_WIDTH;
        this.imageHeight = GrandiaTraderMenu.IMAGE_HEIGHT;
        this.titleLabelX = 8;
        this.titleLabelY = 13;
        // Pushes the inventory label far off-screen so it never shows.
        this.inventoryLabelY = 10000;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so item tooltips appear above the slots and buttons.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        // The panel is 122 pixels tall, ending 8 pixels above the hotbar.
        drawScaledTexture(guiGraphics, BACKGROUND, leftPos + GrandiaTraderMenu.PANEL_X, topPos,
                GrandiaTraderMenu.PANEL_DRAW_W, 98 + 24, BG_TEX_W, BG_TEX_H);
        drawScaledTexture(guiGraphics, HOTBAR_BACKGROUND,
                leftPos + GrandiaInventoryMenu.getCenteredHotbarOffsetX(imageWidth), topPos + GrandiaTraderMenu.HOTBAR_Y,
                GrandiaInventoryMenu.HOTBAR_DRAW_W,
                GrandiaInventoryMenu.HOTBAR_DRAW_H, GrandiaInventoryMenu.HOTBAR_RAW_W, GrandiaInventoryMenu.HOTBAR_RAW_H);
        for (int i = 0; i < GrandiaTraderMenu.STOCK_SIZE; i++) {
            ItemStack stack = menu.slots.get(i).getItem();
            // Bought or empty slots get no button, which matches the server refusing empty offers.
            if (stack.isEmpty()) continue;
            int x = buttonX(i);
            int y = buttonY(i);
            boolean hovered = mouseX >= x && mouseX < x + BUTTON_W && mouseY >= y && mouseY < y + BUTTON_H;
            // 618 by 131 is the source size of the button textures.
            drawScaledTexture(guiGraphics, hovered ? BUY_HOVER : BUY_NORMAL, x, y, BUTTON_W, BUTTON_H, 618, 131);
            // Uses the floor the menu captured on opening, so a floor change while the screen is
            // open is not reflected here.
            String price = Integer.toString(menu.priceForSlot(i));
            guiGraphics.drawString(font, price, x + (BUTTON_W - font.width(price)) / 2, y + (BUTTON_H - font.lineHeight) / 2,
                    0xF0D890, false);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Titles wider than the image minus 18 pixels are shortened with "...".
        String titleText = fitText(title.getString(), imageWidth - TITLE_PADDING);
        guiGraphics.drawString(font, titleText, (imageWidth - font.width(titleText)) / 2, titleLabelY, TEXT, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons are tested before slot handling, so a click on a button is always consumed, even
        // when no request can be sent.
        for (int i = 0; i < GrandiaTraderMenu.STOCK_SIZE; i++) {
            int x = buttonX(i);
            int y = buttonY(i);
            if (mouseX >= x && mouseX < x + BUTTON_W && mouseY >= y && mouseY < y + BUTTON_H) {
                if (minecraft != null && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, i);
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private int buttonX(int slot) {
        // Centres the 24-wide button under the 16-pixel slot: slot x + 8 − 12, so it sticks out 4
        // pixels on each side.
        return leftPos + menu.slots.get(slot).x + 8 - BUTTON_W / 2;
    }

    private int buttonY(int slot) {
        // Places the button 18 pixels below the slot top, just under the 16-pixel item.
        return topPos + menu.slots.get(slot).y + 18;
    }

    private String fitText(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int suffixWidth = font.width(suffix);
        // Cuts the text to leave room for the suffix; if the width is smaller than the suffix,
        // only "..." remains.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - suffixWidth)) + suffix;
    }

    private static void drawScaledTexture(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y,
                                          int drawWidth, int drawHeight, int texWidth, int texHeight) {
        GrandiaGuiRender.blit(guiGraphics, texture, x, y, drawWidth, drawHeight, texWidth, texHeight);
    }
}
