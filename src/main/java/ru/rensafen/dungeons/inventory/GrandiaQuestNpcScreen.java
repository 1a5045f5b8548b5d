/*
 * Client screen for a quest-giving NPC. It draws a panel with the NPC name, a dialogue line chosen
 * by role and quest state, the quest title, description, progress and reward, and a row of buttons
 * near the bottom. The quest state read from the menu (claimed, accepted, complete) picks both the
 * dialogue key and the button set through actionIds. Drawing and click hit-testing each recompute
 * the same button layout, so the two must stay in step. A clicked button either just closes the
 * screen, or sends its id to the menu with handleInventoryButtonClick and then closes.
 */
package ru.rensafen.dungeons.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

import ru.rensafen.dungeons.client.GrandiaGuiRender;

public final class GrandiaQuestNpcScreen extends AbstractContainerScreen<GrandiaQuestNpcMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/quest.png");
    private static final ResourceLocation BUTTON_NORMAL = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/alchemy_create_normal.png");
    private static final ResourceLocation BUTTON_HOVER = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/alchemy_create_hover.png");

    private static final int BG_TEX_W = 1482;
    private static final int BG_TEX_H = 860;
    private static final int BUTTON_TEX_W = 618;
    private static final int BUTTON_TEX_H = 131;
    private static final int BUTTON_W = 70;
    private static final int BUTTON_H = 18;
    private static final int BUTTON_GAP = 8;
    private static final int BUTTON_CLOSE = -1;

    private static final int TEXT = 0xffe8dec8;
    private static final int TEXT_ACCENT = 0xffe6c47a;

    public GrandiaQuestNpcScreen(GrandiaQuestNpcMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = GrandiaQuestNpcMenu.IMAGE_WIDTH;
        imageHeight = GrandiaQuestNpcMenu.IMAGE_HEIGHT;
        // Both default label positions are pushed far outside the panel so the stock title and
        // inventory labels never show; renderLabels draws all text itself.
        inventoryLabelY = 10000;
        titleLabelY = 10000;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        int panelX = leftPos + GrandiaQuestNpcMenu.PANEL_X;
        GrandiaGuiRender.blit(gg, BACKGROUND, panelX, topPos, GrandiaQuestNpcMenu.PANEL_DRAW_W, 174, BG_TEX_W, BG_TEX_H);
        renderActionButtons(gg, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics gg, int mouseX, int mouseY) {
        // With no NPC name, the screen title is used; otherwise the name is looked up as a
        // translation key.
        String name = menu.npcName().isBlank() ? title.getString() : I18n.get(menu.npcName());
        // renderLabels coordinates are relative to the panel origin, so imageWidth / 2 is the
        // panel centre; imageWidth - 30 leaves 15 px on each side before the name is cut with an
        // ellipsis.
        drawCentered(gg, name, imageWidth / 2, 21, imageWidth - 30, TEXT_ACCENT, true);

        int x = GrandiaQuestNpcMenu.PANEL_X + 17;
        int y = 45;
        int textWidth = 282;
        Component dialogue = dialogue();
        // Each block starts at the y returned by the previous one plus a gap; a dialogue wrapping
        // to 5 lines is cut to 3, giving 45 + 30 = 75, then 81 after the gap.
        y = drawWrapped(gg, dialogue, x, y, textWidth, TEXT, 3) + 6;
        // Once the reward is claimed, only the no-quest line follows the dialogue: no title,
        // progress or reward.
        if (menu.claimed()) {
            drawWrapped(gg, Component.translatable("quest.grandia_dungeons.no_quest"), x, y, textWidth, TEXT, 4);
            return;
        }

        y = drawWrapped(gg, Component.translatable(menu.titleKey()), x, y, textWidth, TEXT_ACCENT, 2) + 3;
        // The description key receives the required count and the translated object name as its
        // two format arguments.
        y = drawWrapped(gg, Component.translatable(menu.descKey(), menu.required(), Component.translatable(menu.objectKey())),
                x, y, textWidth, TEXT, 5) + 4;
        if (menu.accepted()) {
            // Progress appears only after the quest is accepted and moves the reward line down by
            // 12 px.
            gg.drawString(font, I18n.get("quest.grandia_dungeons.progress", menu.progress(), menu.required()), x, y, TEXT_ACCENT, false);
            y += 12;
        }
        String reward = I18n.get("quest.grandia_dungeons.reward.summary", menu.rewardCoins(), menu.rewardExp());
        // The reward is kept to a single line, clipped with an ellipsis instead of wrapped.
        gg.drawString(font, fit(reward, textWidth), x, y, TEXT_ACCENT, false);
    }

    private Component dialogue() {
        // Claimed is checked first, then accepted, then complete; an accepted but unfinished quest
        // yields the key suffix "progress".
        String state = menu.claimed() ? "no_quest"
                : !menu.accepted() ? "offer"
                : menu.complete() ? "complete" : "progress";
        return Component.translatable("npc.grandia_dungeons." + menu.role() + "." + state);
    }

    /**
     * Splits the text to the given width, draws at most maxLines at 10 px spacing and drops the
     * rest. It returns y advanced by the lines drawn, so empty text returns y unchanged.
     */
    private int drawWrapped(GuiGraphics gg, Component text, int x, int y, int width, int color, int maxLines) {
        List<FormattedCharSequence> lines = font.split(text, width);
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            gg.drawString(font, lines.get(i), x, y + i * 10, color, false);
        }
        return y + Math.min(lines.size(), maxLines) * 10;
    }

    private void drawCentered(GuiGraphics gg, String text, int centerX, int y, int maxW, int color, boolean shadow) {
        // The kept prefix fits maxW minus the width of "...", so the text with the ellipsis still
        // fits maxW.
        String fitted = font.width(text) <= maxW ? text
                : font.plainSubstrByWidth(text, maxW - font.width("...")) + "...";
        gg.drawString(font, fitted, centerX - font.width(fitted) / 2, y, color, shadow);
    }

    private void renderActionButtons(GuiGraphics gg, int mouseX, int mouseY) {
        int[] ids = actionIds();
        // Three buttons give 3 * 70 + 2 * 8 = 226 px, centred in the panel; one button gives 70
        // with no gap.
        int totalW = ids.length * BUTTON_W + Math.max(0, ids.length - 1) * BUTTON_GAP;
        int startX = leftPos + (imageWidth - totalW) / 2;
        int y = topPos + imageHeight - 29;
        for (int i = 0; i < ids.length; i++) {
            int x = startX + i * (BUTTON_W + BUTTON_GAP);
            boolean hovered = inside(mouseX, mouseY, x, y);
            GrandiaGuiRender.blit(gg, hovered ? BUTTON_HOVER : BUTTON_NORMAL, x, y, BUTTON_W, BUTTON_H, BUTTON_TEX_W, BUTTON_TEX_H);
            String label = fit(I18n.get(labelKey(ids[i])), BUTTON_W - 8);
            // The label is centred horizontally and vertically in the 18 px button using the font
            // line height.
            gg.drawString(font, label, x + (BUTTON_W - font.width(label)) / 2, y + (BUTTON_H - font.lineHeight) / 2, TEXT, false);
        }
    }

    /**
     * Returns the id of the button under the cursor, or Integer.MIN_VALUE when none is hit.
     * BUTTON_CLOSE already takes -1, so -1 cannot mean no hit.
     */
    private int clickedAction(double mouseX, double mouseY) {
        int[] ids = actionIds();
        int totalW = ids.length * BUTTON_W + Math.max(0, ids.length - 1) * BUTTON_GAP;
        int startX = leftPos + (imageWidth - totalW) / 2;
        int y = topPos + imageHeight - 29;
        for (int i = 0; i < ids.length; i++) {
            int x = startX + i * (BUTTON_W + BUTTON_GAP);
            if (inside(mouseX, mouseY, x, y)) return ids[i];
        }
        return Integer.MIN_VALUE;
    }

    // Button ids sent to the menu: 0 = accept, 1 = cancel, 2 = complete
    private int[] actionIds() {
        // Every state's list ends with BUTTON_CLOSE, so a close button is always offered.
        if (menu.claimed()) return new int[]{BUTTON_CLOSE};
        if (!menu.accepted()) return new int[]{0, 1, BUTTON_CLOSE};
        if (menu.complete()) return new int[]{2, BUTTON_CLOSE};
        return new int[]{1, BUTTON_CLOSE};
    }

    private String labelKey(int id) {
        return switch (id) {
            case 0 -> "quest.grandia_dungeons.accept";
            case 2 -> "quest.grandia_dungeons.complete";
            case 1 -> "quest.grandia_dungeons.cancel";
            // The default branch covers BUTTON_CLOSE.
            default -> "quest.grandia_dungeons.close";
        };
    }

    private boolean inside(double mouseX, double mouseY, int x, int y) {
        return mouseX >= x && mouseX < x + BUTTON_W && mouseY >= y && mouseY < y + BUTTON_H;
    }

    /**
     * The width is clamped at 0, so a very narrow limit still yields "..." rather than a negative
     * width.
     */
    private String fit(String text, int maxWidth) {
        return font.width(text) <= maxWidth ? text
                : font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int id = clickedAction(mouseX, mouseY);
        // Close is handled locally and never sent to the menu.
        if (id == BUTTON_CLOSE) {
            onClose();
            return true;
        }
        if (id != Integer.MIN_VALUE) {
            clickAndClose(id);
            return true;
        }
        // Clicks that miss every button fall through to normal slot handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void clickAndClose(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            // The id reaches the menu's clickMenuButton through the game mode; the screen closes
            // even when it cannot be sent.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
        onClose();
    }
}
