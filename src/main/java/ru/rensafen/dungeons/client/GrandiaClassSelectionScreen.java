/*
 * Full-screen class picker: it draws a scaled menu texture with one card per GrandiaClass and a
 * start button, lets the player select an unlocked class with left clicks, and sends the chosen
 * index to the server. Every rectangle comes from getMenuRect, getCardRect and getStartButtonRect,
 * which render and mouseClicked both call, so drawn and clickable areas match at any screen size.
 * Unlock state is a bitmask read by isUnlocked, and updateState can replace it while the screen is
 * open. Closing is refused until a successful start click sets allowClose.
 */
package ru.rensafen.dungeons.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.network.SelectClassPayload;

public final class GrandiaClassSelectionScreen extends Screen {
    /**
     * Colours are ARGB ints, the form GuiGraphics.fill and drawString take.
     */
    private static final int BG = 0xD0000000;
    private static final int TEXT = 0xFFF1E3C1;
    private static final int TEXT_ACCENT = 0xFFE7C56C;
    private static final int TEXT_LOCKED = 0xFF8C8796;
    /**
     * The order of CLASSES fixes every index used here: the bit tested by isUnlocked, the entry in
     * the portrait arrays and the value sent in SelectClassPayload.
     */
    private static final GrandiaClass[] CLASSES = GrandiaClass.values();

    private static final ResourceLocation MENU_TEXTURE = texture("class_selection.png");
    private static final ResourceLocation CARD_AVAILABLE_TEXTURE = texture("available.png");
    private static final ResourceLocation CARD_UNAVAILABLE_TEXTURE = texture("unavailable.png");
    private static final ResourceLocation CARD_SELECTED_TEXTURE = texture("selected.png");
    private static final ResourceLocation START_NORMAL_TEXTURE = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/alchemy_create_normal.png");
    private static final ResourceLocation START_HOVER_TEXTURE = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/alchemy_create_hover.png");

    private static final ResourceLocation[] PORTRAITS = {
            texture("grandia_warrior_standing_alpha.png"),
            texture("grandia_mage_standing_alpha.png"),
            texture("grandia_assassin_standing_alpha.png"),
            texture("grandia_paladin_standing_alpha.png"),
            texture("grandia_necromancer_standing_alpha.png"),
            texture("grandia_hunter_standing_alpha.png"),
            texture("grandia_summoner_standing_alpha.png")
    };
    /**
     * Source pixel sizes of each portrait, passed to the blit as texture size. They share indices
     * with PORTRAITS and CLASSES, so each array needs at least as many entries as CLASSES.
     */
    private static final int[] PORTRAIT_W = {948, 881, 909, 965, 845, 893, 874};
    private static final int[] PORTRAIT_H = {1319, 1363, 1330, 1272, 1407, 1233, 1260};

    /**
     * Texture dimensions in source pixels; the layout offsets below are given in menu-texture
     * pixels and multiplied by the current scale.
     */
    private static final int MENU_TEX_W = 948;
    private static final int MENU_TEX_H = 1659;
    private static final int CARD_TEX_W = 1122;
    private static final int CARD_TEX_H = 1402;
    private static final int START_TEX_W = 618;
    private static final int START_TEX_H = 131;

    /**
     * Bit i set means CLASSES[i] can be selected.
     */
    private int unlockedMask;
    private int maxFloorReached;
    private boolean forced;
    /**
     * Becomes true only after a start click sends the selection; keyPressed, shouldCloseOnEsc and
     * onClose all refuse to close while it is false.
     */
    private boolean allowClose;
    /**
     * -1 means nothing is selected; otherwise it is an index into CLASSES that was unlocked when
     * it was clicked.
     */
    private int selectedIndex = -1;

    public GrandiaClassSelectionScreen(int unlockedMask, int maxFloorReached, boolean forced) {
        super(Component.translatable("gui.grandia_dungeons.class_select.title"));
        this.unlockedMask = unlockedMask;
        this.maxFloorReached = maxFloorReached;
        this.forced = forced;
    }

    /**
     * Replaces the state in place and clears both the selection and close permission, so the
     * player must pick again under the new mask.
     */
    public void updateState(int unlockedMask, int maxFloorReached, boolean forced) {
        this.unlockedMask = unlockedMask;
        this.maxFloorReached = maxFloorReached;
        this.forced = forced;
        this.allowClose = false;
        this.selectedIndex = -1;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, this.width, this.height, BG);

        int[] menu = getMenuRect();
        int menuX = menu[0];
        int menuY = menu[1];
        int menuW = menu[2];
        int menuH = menu[3];
        // Ratio from menu-texture pixels to screen pixels; e.g. a 505-pixel-wide menu gives
        // 505/948 ≈ 0.533, so the title offset of 92 becomes 49.
        float scale = menuW / (float) MENU_TEX_W;

        drawScaledTexture(guiGraphics, MENU_TEXTURE, menuX, menuY, menuW, menuH, MENU_TEX_W, MENU_TEX_H);

        String title = I18n.get("gui.grandia_dungeons.class_select.title");
        int titleY = menuY + Math.round(92 * scale);
        guiGraphics.drawString(this.font, title, menuX + (menuW - this.font.width(title)) / 2, titleY, TEXT_ACCENT, true);

        for (int i = 0; i < CLASSES.length; i++) {
            renderCard(guiGraphics, mouseX, mouseY, menuX, menuY, scale, i);
        }
        renderStartButton(guiGraphics, mouseX, mouseY, menuX, menuY, scale);
    }

    private void renderCard(GuiGraphics guiGraphics, int mouseX, int mouseY, int menuX, int menuY, float scale, int index) {
        int[] rect = getCardRect(menuX, menuY, scale, index);
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];
        boolean unlocked = isUnlocked(index);
        boolean selected = selectedIndex == index;
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;

        // Locked is checked first, so a class whose bit is cleared never shows the selected frame.
        ResourceLocation frame = !unlocked ? CARD_UNAVAILABLE_TEXTURE : selected ? CARD_SELECTED_TEXTURE : CARD_AVAILABLE_TEXTURE;
        drawScaledTexture(guiGraphics, frame, x, y, w, h, CARD_TEX_W, CARD_TEX_H);

        // The portrait is inset 8% of card width on each side and 8% from the top, and is 76% of
        // card height; e.g. a 138×175 card gives a 116×133 portrait at (x+11, y+14).
        int portraitX = x + Math.round(8 * w / 100.0f);
        int portraitY = y + Math.round(8 * h / 100.0f);
        int portraitW = w - Math.round(16 * w / 100.0f);
        int portraitH = Math.round(h * 0.76f);
        drawScaledTexture(guiGraphics, PORTRAITS[index], portraitX, portraitY, portraitW, portraitH, PORTRAIT_W[index], PORTRAIT_H[index]);

        String className = I18n.get("class.grandia_dungeons." + CLASSES[index].id());
        // The name sits 16% of card height above the card's bottom edge; for locked cards the
        // unlock hint goes one font line plus 2 pixels lower, fitted to 90% of card width.
        int nameY = y + h - Math.round(16 * h / 100.0f);
        int nameColor = selected ? TEXT_ACCENT : unlocked ? TEXT : TEXT_LOCKED;
        guiGraphics.drawString(this.font, className, x + (w - this.font.width(className)) / 2, nameY, nameColor, true);
        if (!unlocked) {
            String condition = I18n.get("gui.grandia_dungeons.class_select.unlock." + CLASSES[index].id());
            int conditionY = nameY + this.font.lineHeight + 2;
            drawFittedCenteredText(guiGraphics, condition, x + w / 2, conditionY, Math.round(w * 0.90f), 0.68f, TEXT_LOCKED, false);
        }
    }

    private void renderStartButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int menuX, int menuY, float scale) {
        int[] rect = getStartButtonRect(menuX, menuY, scale);
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];
        // The bit is rechecked rather than trusting selectedIndex alone, matching the test in
        // mouseClicked.
        boolean enabled = selectedIndex >= 0 && isUnlocked(selectedIndex);
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        drawScaledTexture(guiGraphics, enabled && hovered ? START_HOVER_TEXTURE : START_NORMAL_TEXTURE, x, y, w, h, START_TEX_W, START_TEX_H);

        String buttonText = I18n.get("button.grandia_dungeons.start_game");
        int buttonColor = enabled ? hovered ? 0xFFF8E2A5 : TEXT_ACCENT : TEXT_LOCKED;
        guiGraphics.drawString(this.font, buttonText, x + (w - this.font.width(buttonText)) / 2, y + (h - this.font.lineHeight) / 2, buttonColor, true);

        if (!enabled) {
            String hint = I18n.get("gui.grandia_dungeons.class_select.pick_class_first");
            // The hint is centred across the full menu width, 30 pixels above the button.
            guiGraphics.drawString(this.font, hint, menuX + (getMenuRect()[2] - this.font.width(hint)) / 2, y - 30, TEXT_LOCKED, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Non-left buttons are reported as handled and otherwise ignored; every path returns true,
        // so clicks never reach super.
        if (button != 0) {
            return true;
        }
        int[] menu = getMenuRect();
        float scale = menu[2] / (float) MENU_TEX_W;

        for (int i = 0; i < CLASSES.length; i++) {
            int[] rect = getCardRect(menu[0], menu[1], scale, i);
            // A click on a locked card is swallowed without changing the selection.
            if (inside(mouseX, mouseY, rect)) {
                if (isUnlocked(i)) {
                    selectedIndex = i;
                }
                return true;
            }
        }

        int[] buttonRect = getStartButtonRect(menu[0], menu[1], scale);
        if (inside(mouseX, mouseY, buttonRect)) {
            if (selectedIndex >= 0 && isUnlocked(selectedIndex)) {
                // The payload carries the position in CLASSES. allowClose is set before
                // setScreen(null) so that the close guards in this class no longer refuse.
                PacketDistributor.sendToServer(new SelectClassPayload(selectedIndex));
                allowClose = true;
                Minecraft.getInstance().setScreen(null);
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Every key, Escape included, is swallowed until a class is confirmed.
        if (!allowClose) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // A forced picker never closes on Escape, even after allowClose is set.
        return allowClose && !forced;
    }

    @Override
    public void onClose() {
        // Close requests are ignored until allowClose, leaving the screen up.
        if (allowClose) {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private boolean isUnlocked(int index) {
        // E.g. mask 5 (binary 101) unlocks indices 0 and 2; index 1 tests 5 & 2 = 0 and is locked.
        return (unlockedMask & (1 << index)) != 0;
    }

    private int[] getMenuRect() {
        // Fits the whole menu texture with its aspect ratio kept, leaving at least 40 pixels of
        // width and 16 of height; e.g. 1000×900 gives min(960/948, 884/1659) ≈ 0.533, a 505×884
        // menu at (247, 8).
        float scale = Math.min((this.width - 40) / (float) MENU_TEX_W, (this.height - 16) / (float) MENU_TEX_H);
        int drawW = Math.round(MENU_TEX_W * scale);
        int drawH = Math.round(MENU_TEX_H * scale);
        int x = (this.width - drawW) / 2;
        int y = (this.height - drawH) / 2;
        return new int[] {x, y, drawW, drawH};
    }

    private int[] getCardRect(int menuX, int menuY, float scale, int index) {
        // Indices 0–2 and 3–5 form rows of three; any index from 6 up goes alone into a centred
        // bottom row.
        int cardW = Math.round(276 * scale);
        int cardH = Math.round(350 * scale);
        int gapX = Math.round(24 * scale);
        int topY = menuY + Math.round(145 * scale);
        int midY = menuY + Math.round(560 * scale);
        int bottomY = menuY + Math.round(970 * scale);

        int row;
        int col;
        int count;
        int y;
        if (index < 3) {
            row = 0;
            col = index;
            count = 3;
            y = topY;
        } else if (index < 6) {
            row = 1;
            col = index - 3;
            count = 3;
            y = midY;
        } else {
            row = 2;
            col = 0;
            count = 1;
            y = bottomY;
        }

        // Each row is centred in the menu width; e.g. at scale 0.5, cards are 138 wide with
        // 12-pixel gaps, 438 in total, so index 4 starts at menuX + 18 + 150 = menuX + 168.
        int totalW = count * cardW + (count - 1) * gapX;
        int startX = menuX + (Math.round(MENU_TEX_W * scale) - totalW) / 2;
        int x = startX + col * (cardW + gapX);
        return new int[] {x, y, cardW, cardH};
    }

    private int[] getStartButtonRect(int menuX, int menuY, float scale) {
        int w = Math.round(360 * scale);
        int h = Math.round(76 * scale);
        // Centred the same way as the card rows, 1580 menu pixels below the menu top.
        int x = menuX + (Math.round(MENU_TEX_W * scale) - w) / 2;
        int y = menuY + Math.round(1580 * scale);
        return new int[] {x, y, w, h};
    }

    private boolean inside(double mouseX, double mouseY, int[] rect) {
        // Edges count as inside, matching the hover tests in the render methods.
        return mouseX >= rect[0] && mouseX <= rect[0] + rect[2]
                && mouseY >= rect[1] && mouseY <= rect[1] + rect[3];
    }

    private void drawScaledTexture(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int drawWidth, int drawHeight, int texWidth, int texHeight) {
        GrandiaGuiRender.blit(guiGraphics, texture, x, y, drawWidth, drawHeight, texWidth, texHeight);
    }

    private void drawFittedCenteredText(GuiGraphics guiGraphics, String text, int centerX, int y, int maxWidth, float preferredScale, int color, boolean shadow) {
        if (text == null || text.isBlank()) {
            return;
        }
        // The scale shrinks to fit maxWidth but never exceeds preferredScale or drops below 0.48;
        // Math.max(1, ...) avoids dividing by zero on zero-width text. E.g. width 200 into 90
        // gives 0.45, raised to 0.48.
        float textScale = Math.min(preferredScale, maxWidth / (float) Math.max(1, this.font.width(text)));
        textScale = Math.max(0.48f, textScale);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().scale(textScale, textScale, 1.0f);
        // Positions are divided by the scale because the pose scales everything drawn after it;
        // centerX 300 at scale 0.5 becomes 600, which lands back at 300 on screen. popPose keeps
        // the scale out of later draws.
        int scaledCenterX = Math.round(centerX / textScale);
        int scaledY = Math.round(y / textScale);
        guiGraphics.drawString(this.font, text, scaledCenterX - this.font.width(text) / 2, scaledY, color, shadow);
        guiGraphics.pose().popPose();
    }

    private static ResourceLocation texture(String fileName) {
        // All class-select textures share this folder in the grandia_dungeons namespace.
        return ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/class_select/" + fileName);
    }
}
