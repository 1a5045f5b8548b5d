/*
 * Draws and handles input for a client-side container screen made of a fixed main panel, an
 * optional storage strip below it sized by the menu's visible storage row count, a hotbar frame, a
 * backpack item icon, the player model, a strength readout and an info button.
 * GrandiaInventoryMenu supplies every size and offset. init derives the storage origin, which
 * renderBg and the debug overlay then reuse. Clicking the strength readout or pressing the skills
 * key replaces this screen with GrandiaSkillScreen, and clicking the info button toggles a stats
 * popup that render draws above the slots. Player figures are read fresh each frame from
 * GrandiaPlayerData and GrandiaRunTracker by the local player's UUID.
 */
package ru.rensafen.dungeons.inventory;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.client.GrandiaGuiRender;
import ru.rensafen.dungeons.client.GrandiaKeyMappings;
import ru.rensafen.dungeons.client.GrandiaSkillScreen;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaRunTracker;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.registry.GrandiaItems;

/**
 * Клиентский экран инвентаря Grandia.
 */
public final class GrandiaInventoryScreen extends AbstractContainerScreen<GrandiaInventoryMenu> {
    private static final ResourceLocation MAIN_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/main.png");
    private static final ResourceLocation HUD_HOTBAR_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/grandia_inventory_hotbar_9slots.png");
    private static final ResourceLocation STRENGTH_ICON =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/strength_fist.png");
    private static final ResourceLocation INFO_BUTTON_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/info_button_grandia.png");
    private static final ResourceLocation INFO_PANEL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/info_panel_frame.png");
    private static final ResourceLocation SKILL_MENU_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/skills/skill_menu.png");
    private static final ResourceLocation WARRIOR_SKILL_SHEET =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/skills/warrior_sheet.png");
    private static final ResourceLocation MAGE_SKILL_SHEET =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/skills/mage_sheet.png");
    private static final ResourceLocation ASSASSIN_SKILL_SHEET =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/skills/assassin_sheet.png");
    private static final ResourceLocation PALADIN_SKILL_SHEET =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/skills/paladin_sheet.png");
    private static final ResourceLocation NECROMANCER_SKILL_SHEET =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/skills/necromancer_sheet.png");
    private static final ResourceLocation HUNTER_SKILL_SHEET =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/skills/hunter_sheet.png");
    private static final ResourceLocation SUMMONER_SKILL_SHEET =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/skills/summoner_sheet.png");
    /**
     * Indexed directly by the visible storage row count, so slot 0 is null and index n holds the
     * n-row strip; renderBg only indexes it when rows is above 0, and it needs rows to stay
     * between 1 and 5.
     */
    private static final ResourceLocation[] STORAGE_TEXTURES = {
            null,
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/grandia_inventory_1x8_alpha.png"),
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/grandia_inventory_2x8_alpha.png"),
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/grandia_inventory_3x8_alpha.png"),
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/grandia_inventory_4x8_alpha.png"),
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/grandia_inventory_5x8_alpha.png")
    };

    private static final int TEXT = 0xFFE8DEC8;      // основной светлый текст
    private static final int TEXT_ACCENT = 0xFFE6C47A; // золотой/жёлтый frontend-акцент
    /**
     * ARGB colours with alpha in the top byte; 0xD0 alpha makes the tooltip background partly
     * see-through, while the border is fully opaque.
     */
    private static final int PANEL_BG = 0xD0100A16;
    private static final int PANEL_BORDER = 0xFF8D5CFF;
    /**
     * Positions measured in the main texture's own pixel space; callers multiply them by
     * GrandiaInventoryMenu.MAIN_SCALE and add leftPos or topPos to get screen coordinates.
     */
    private static final int STRENGTH_RAW_X = 1128;
    private static final int STRENGTH_RAW_Y = 378;
    private static final int INFO_BUTTON_RAW_X = 1710;
    private static final int INFO_BUTTON_RAW_Y = 316;
    private static final int INFO_BUTTON_SIZE = 20;
    private static final int STRENGTH_ICON_SIZE = 12;
    private static final float STRENGTH_TEXT_SCALE = 0.85f;
    /**
     * Source pixel sizes of the info panel and skill menu images, passed to the blit helpers as
     * the texture size alongside the smaller drawn size.
     */
    private static final int INFO_PANEL_TEX_W = 1122;
    private static final int INFO_PANEL_TEX_H = 1402;
    private static final int SKILL_MENU_TEX_W = 1086;
    private static final int SKILL_MENU_TEX_H = 1448;
    /**
     * renderSkillCard cuts this sheet into five equal columns, one per skill index, and two equal
     * rows, the top row for the normal card and the bottom row for the hovered card.
     */
    private static final int SKILL_SHEET_TEX_W = 1983;
    private static final int SKILL_SHEET_TEX_H = 793;

    /**
     * Screen-space top-left of the storage strip, set in init once leftPos and topPos are known;
     * both stay 0 until init runs.
     */
    private int storageX;
    private int storageY;
    /**
     * Flipped by each click on the info button; while true, render draws the stats popup every
     * frame.
     */
    private boolean showInfoPopup;

    public GrandiaInventoryScreen(GrandiaInventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = GrandiaInventoryMenu.MAIN_DRAW_W;
        // Height is fixed here from the row count at construction and is not recomputed anywhere
        // in this class, so super.init centres the screen using this value.
        this.imageHeight = GrandiaInventoryMenu.getTotalDrawHeight(menu.getVisibleStorageRows());

        // Moving the vanilla title and inventory labels to Integer.MAX_VALUE puts them far
        // off-screen, and renderLabels is also left empty, so neither label ever appears.
        this.titleLabelX = Integer.MAX_VALUE;
        this.titleLabelY = Integer.MAX_VALUE;
        this.inventoryLabelX = Integer.MAX_VALUE;
        this.inventoryLabelY = Integer.MAX_VALUE;
    }

    @Override
    protected void init() {
        // super.init computes leftPos and topPos from imageWidth and imageHeight, so it must run
        // before the storage origin is derived from them.
        super.init();

        int storageDrawW = this.menu.getStorageDrawWidth();

        // Centres the strip horizontally under the main panel; e.g. a 200 px main panel over a 160
        // px strip starts the strip (200-160)/2 = 20 px right of leftPos.
        this.storageX = this.leftPos + (GrandiaInventoryMenu.MAIN_DRAW_W - storageDrawW) / 2;
        this.storageY = this.topPos + GrandiaInventoryMenu.MAIN_DRAW_H + GrandiaInventoryMenu.GAP_MAIN_STORAGE;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Blending is turned on so translucent texture pixels mix with what is behind them, and
        // the shader colour is reset to opaque white so no tint left by earlier drawing colours
        // these textures.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // The main panel goes first so every later draw in this method lands on top of it.
        GrandiaGuiRender.blit(
                guiGraphics,
                MAIN_TEXTURE,
                this.leftPos,
                this.topPos,
                GrandiaInventoryMenu.MAIN_DRAW_W,
                GrandiaInventoryMenu.MAIN_DRAW_H,
                GrandiaInventoryMenu.MAIN_TEX_W,
                GrandiaInventoryMenu.MAIN_TEX_H
        );

        int rows = this.menu.getVisibleStorageRows();
        // With zero visible rows neither the strip nor the backpack icon is drawn, which also
        // keeps the null entry of STORAGE_TEXTURES out of use.
        if (rows > 0) {
            int sw = this.menu.getStorageTextureWidth();
            int sh = this.menu.getStorageTextureHeight();

            GrandiaGuiRender.blit(
                    guiGraphics,
                    STORAGE_TEXTURES[rows],
                    this.storageX,
                    this.storageY,
                    this.menu.getStorageDrawWidth(),
                    this.menu.getStorageDrawHeight(),
                    sw,
                    sh
            );
        }

        // Overlays follow the storage strip in this order: hotbar frame, backpack icon, strength
        // readout and info button, then the player model last.
        renderHotbarFrame(guiGraphics);
        renderBackpackVisual(guiGraphics, rows);
        renderStrengthDisplay(guiGraphics, mouseX, mouseY);
        renderInfoButton(guiGraphics, mouseX, mouseY);

        if (this.minecraft != null && this.minecraft.player != null) {
            // The model box uses fixed fractional offsets from the panel origin, rounded to whole
            // pixels, with both its left and right edges moved 5 px left. modelSize is floored at
            // 22 and currently resolves to round(32.665745) = 33.
            final int modelLeft = this.leftPos + Math.round(101.79558f) - 5;
            final int modelTop = this.topPos + Math.round(17.016575f);
            final int modelRight = this.leftPos + Math.round(178.5221f) - 5;
            final int modelBottom = this.topPos + Math.round(97.237564f);
            final int modelSize = Math.max(22, Math.round(32.665745f));

            // Catching Throwable keeps a failure inside the entity renderer from stopping the rest
            // of the frame, since the model is the last thing this method draws.
            try {
                InventoryScreen.renderEntityInInventoryFollowsMouse(
                        guiGraphics,
                        modelLeft,
                        modelTop,
                        modelRight,
                        modelBottom,
                        modelSize,
                        0.0f,
                        mouseX,
                        mouseY,
                        this.minecraft.player
                );
            } catch (Throwable ignored) {
                // Рендер модели игрока опционален.
            }
        }
    }

    /**
     * Draws the fist icon with the strength value to its right in scaled-down text. On hover it
     * adds a bordered tooltip naming the skills screen and the current key bound to open it.
     */
    private void renderStrengthDisplay(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }

        int strength = GrandiaPlayerData.getStrength(this.minecraft.player.getUUID());
        String text = String.valueOf(strength);
        int x = this.leftPos + Math.round(STRENGTH_RAW_X * GrandiaInventoryMenu.MAIN_SCALE);
        int centerY = this.topPos + Math.round(STRENGTH_RAW_Y * GrandiaInventoryMenu.MAIN_SCALE);
        int iconSize = STRENGTH_ICON_SIZE;
        // The icon is vertically centred on centerY; e.g. a 12 px icon starts 6 px above it.
        int y = centerY - iconSize / 2;
        GrandiaGuiRender.blit(guiGraphics, STRENGTH_ICON, x, y, iconSize, iconSize, iconSize, iconSize);

        int textX = x + iconSize;
        // Centres the scaled text height on centerY and then lifts it 1 px; with a 9 px line
        // height, 9 * 0.85 = 7.65, so textY = round(centerY - 3.825) - 1.
        int textY = Math.round(centerY - (this.font.lineHeight * STRENGTH_TEXT_SCALE) / 2.0f) - 1;
        guiGraphics.pose().pushPose();
        // The pose scale shrinks both glyphs and positions, so the target position is divided by
        // the scale to land at textX and textY on screen; popPose undoes the scale for everything
        // drawn afterwards.
        guiGraphics.pose().scale(STRENGTH_TEXT_SCALE, STRENGTH_TEXT_SCALE, 1.0f);
        guiGraphics.drawString(this.font, text, Math.round(textX / STRENGTH_TEXT_SCALE), Math.round(textY / STRENGTH_TEXT_SCALE), TEXT_ACCENT, true);
        guiGraphics.pose().popPose();

        // Uses the same hit box that mouseClicked tests, so the tooltip shows exactly where a
        // click opens the skills screen.
        if (isMouseOverStrengthDisplay(mouseX, mouseY)) {
            String tip = I18n.get("gui.grandia_dungeons.skills_open", new Object[0]) + " (" + GrandiaKeyMappings.OPEN_SKILLS.getTranslatedKeyMessage().getString() + ")";
            int pad = 4;
            int tipW = this.font.width(tip) + pad * 2;
            int tipH = 12;
            int tipX = x + iconSize + 8;
            int tipY = y - 2;
            // The tooltip is a translucent fill followed by four 1 px border strips along the top,
            // bottom, left and right edges.
            guiGraphics.fill(tipX, tipY, tipX + tipW, tipY + tipH, PANEL_BG);
            guiGraphics.fill(tipX, tipY, tipX + tipW, tipY + 1, PANEL_BORDER);
            guiGraphics.fill(tipX, tipY + tipH - 1, tipX + tipW, tipY + tipH, PANEL_BORDER);
            guiGraphics.fill(tipX, tipY, tipX + 1, tipY + tipH, PANEL_BORDER);
            guiGraphics.fill(tipX + tipW - 1, tipY, tipX + tipW, tipY + tipH, PANEL_BORDER);
            guiGraphics.drawString(this.font, tip, tipX + pad, tipY + 2, TEXT_ACCENT, false);
        }
    }

    private void renderInfoButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = getInfoButtonX();
        int y = getInfoButtonY();
        boolean hovered = isMouseOverInfoButton(mouseX, mouseY);
        if (hovered) {
            // pulse runs between 0 and 1 on wall-clock time, with a period of 2π × 180 ≈ 1131 ms,
            // so the glow animates independently of partialTick.
            float pulse = (float) ((Math.sin(System.currentTimeMillis() / 180.0) + 1.0) * 0.5);
            // Each colour packs a pulsing alpha into the top byte over a fixed RGB; e.g. the outer
            // glow alpha runs from 8 to 26, the inner glow from 28 to 58 and the border from 190
            // to 240.
            int outerGlow = ((8 + Math.round(18.0f * pulse)) << 24) | 0x8D5CFF;
            int innerGlow = ((28 + Math.round(30.0f * pulse)) << 24) | 0xA66CFF;
            int border = ((190 + Math.round(50.0f * pulse)) << 24) | 0xC7A1FF;
            // The outer glow reaches 4 px around the button and the inner glow 2 px, and the four
            // 1 px strips then outline the inner glow's edge.
            guiGraphics.fill(x - 4, y - 4, x + INFO_BUTTON_SIZE + 4, y + INFO_BUTTON_SIZE + 4, outerGlow);
            guiGraphics.fill(x - 2, y - 2, x + INFO_BUTTON_SIZE + 2, y + INFO_BUTTON_SIZE + 2, innerGlow);
            guiGraphics.fill(x - 2, y - 2, x + INFO_BUTTON_SIZE + 2, y - 1, border);
            guiGraphics.fill(x - 2, y + INFO_BUTTON_SIZE + 1, x + INFO_BUTTON_SIZE + 2, y + INFO_BUTTON_SIZE + 2, border);
            guiGraphics.fill(x - 2, y - 2, x - 1, y + INFO_BUTTON_SIZE + 2, border);
            guiGraphics.fill(x + INFO_BUTTON_SIZE + 1, y - 2, x + INFO_BUTTON_SIZE + 2, y + INFO_BUTTON_SIZE + 2, border);
        }
        // The button image is given to the blit helper as a 256-pixel square and drawn at
        // INFO_BUTTON_SIZE.
        drawScaledSquareTexture(guiGraphics, INFO_BUTTON_TEXTURE, x, y, INFO_BUTTON_SIZE, 256);

        if (hovered) {
            String tip = I18n.get("gui.grandia_dungeons.info_button", new Object[0]);

            int pad = 4;
            int tipW = this.font.width(tip) + pad * 2;
            int tipH = 12;
            int tipX = x + INFO_BUTTON_SIZE + 6;
            // Vertically centres the 12 px tooltip on the 20 px button: (20 - 12) / 2 = 4 px below
            // the button's top.
            int tipY = y + (INFO_BUTTON_SIZE - tipH) / 2;
            guiGraphics.fill(tipX, tipY, tipX + tipW, tipY + tipH, PANEL_BG);
            guiGraphics.fill(tipX, tipY, tipX + tipW, tipY + 1, PANEL_BORDER);
            guiGraphics.fill(tipX, tipY + tipH - 1, tipX + tipW, tipY + tipH, PANEL_BORDER);
            guiGraphics.fill(tipX, tipY, tipX + 1, tipY + tipH, PANEL_BORDER);
            guiGraphics.fill(tipX + tipW - 1, tipY, tipX + tipW, tipY + tipH, PANEL_BORDER);
            guiGraphics.drawString(this.font, tip, tipX + pad, tipY + 2, TEXT_ACCENT, false);
        }
    }

    private void drawScaledSquareTexture(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int drawSize, int textureSize) {
        GrandiaGuiRender.blit(guiGraphics, texture, x, y, drawSize, drawSize, textureSize, textureSize);
    }

    private void drawScaledTexture(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int drawWidth, int drawHeight, int texWidth, int texHeight) {
        GrandiaGuiRender.blit(guiGraphics, texture, x, y, drawWidth, drawHeight, texWidth, texHeight);
    }

    /**
     * Both edges are inclusive, so the clickable area is 21 × 21 pixels for a 20 px button.
     */
    private boolean isMouseOverInfoButton(double mouseX, double mouseY) {
        int x = getInfoButtonX();
        int y = getInfoButtonY();
        return mouseX >= x && mouseX <= x + INFO_BUTTON_SIZE && mouseY >= y && mouseY <= y + INFO_BUTTON_SIZE;
    }

    /**
     * The 10 px shift is applied after scaling. Both renderInfoButton and the hit test read these
     * two getters, which keeps drawing and clicking aligned.
     */
    private int getInfoButtonX() {
        return this.leftPos + Math.round(INFO_BUTTON_RAW_X * GrandiaInventoryMenu.MAIN_SCALE) - 10;
    }

    private int getInfoButtonY() {
        return this.topPos + Math.round(INFO_BUTTON_RAW_Y * GrandiaInventoryMenu.MAIN_SCALE) - 10;
    }

    /**
     * Rebuilds the strength text on each call so the box widens with the number; e.g. if "150"
     * measures 18 px, the text adds round(18 * 0.85) = 15, giving width 12 + 15 + 3 = 30.
     */
    private boolean isMouseOverStrengthDisplay(double mouseX, double mouseY) {
        if (this.minecraft == null || this.minecraft.player == null) {
            return false;
        }

        String text = String.valueOf(GrandiaPlayerData.getStrength(this.minecraft.player.getUUID()));
        int x = this.leftPos + Math.round(STRENGTH_RAW_X * GrandiaInventoryMenu.MAIN_SCALE);
        int centerY = this.topPos + Math.round(STRENGTH_RAW_Y * GrandiaInventoryMenu.MAIN_SCALE);
        int width = STRENGTH_ICON_SIZE + Math.round(this.font.width(text) * STRENGTH_TEXT_SCALE) + 3;
        // Combined with the checks below, the box spans x - 2 to x + width + 2 horizontally and
        // centerY - 10 to centerY + 8 vertically, a fixed height that does not follow the icon
        // size.
        int y = centerY - 8;
        return mouseX >= x - 2 && mouseX <= x + width + 2 && mouseY >= y - 2 && mouseY <= y + 16;
    }

    /**
     * Draws a 360 × 455 framed panel with combat stats in a left column and level, class, currency
     * and run figures in a right column. It returns early when no player is present.
     */
    private void renderInfoPopup(GuiGraphics guiGraphics) {
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }

        LocalPlayer player = this.minecraft.player;
        UUID uuid = player.getUUID();
        int panelW = 360;
        int panelH = 455;
        // The panel prefers to sit 40 px from the right screen edge but is pushed right so it
        // starts no further than 35 px left of the main panel's right edge; e.g. a 640 px screen,
        // leftPos 200 and MAIN_DRAW_W 300 give a preferred 240 and a minimum 465, so panelX = 465.
        // panelY is kept at least 4.
        int panelX = this.width - panelW - 40;
        int panelY = Math.max(4, (this.height - panelH) / 2 - 2);
        int minPanelX = this.leftPos + GrandiaInventoryMenu.MAIN_DRAW_W - 35;
        if (panelX < minPanelX) {
            panelX = minPanelX;
        }

        drawScaledTexture(guiGraphics, INFO_PANEL_TEXTURE, panelX, panelY, panelW, panelH, INFO_PANEL_TEX_W, INFO_PANEL_TEX_H);

        // The inner content area is inset from the frame image: 26 px from the left, 76 px from
        // the top, 30 px above the bottom, and 58 px narrower overall.
        int innerX = panelX + 26;
        int innerY = panelY + 76;
        int innerW = panelW - 58;
        int innerBottom = panelY + panelH - 30;

        String title = I18n.get("gui.grandia_dungeons.player_info_title", new Object[0]);
        int titleX = panelX + (panelW - this.font.width(title)) / 2;
        int titleY = panelY + 66;
        guiGraphics.drawString(this.font, title, titleX, titleY, TEXT_ACCENT, true);

        // Both columns share innerW minus a 14 px gap; with innerW = 360 - 58 = 302, colW = (302 -
        // 14) / 2 = 144, and the right column starts at innerX + 144 + 14 - 5 = innerX + 153.
        int colGap = 14;
        int colW = (innerW - colGap) / 2;
        int leftX = innerX + 14;
        int rightX = innerX + colW + colGap - 5;
        int bodyTop = innerY + 10;

        int level = GrandiaPlayerData.getLevel(uuid);
        int exp = GrandiaPlayerData.getExp(uuid);
        int expNeed = GrandiaPlayerData.getExpNeed(uuid);
        double vanillaArmor = player.getAttributeValue(Attributes.ARMOR);
        double armorToughness = player.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        int grandiaDefense = GrandiaPlayerData.getDefense(uuid);
        // The total armour shown is vanilla armour plus half the armour toughness, rounded and
        // floored at 0; e.g. armour 12 and toughness 5 give round(14.5) = 15. The Grandia defense
        // value is listed on its own row and is not added in.
        int finalArmor = Math.max(0, (int) Math.round(vanillaArmor + armorToughness * 0.5));

        // Runs at debug level on every frame the popup is drawn.
        GrandiaDungeons.LOGGER.debug("[Grandia] Player armor info: vanillaArmor={}, grandiaArmor={}, final={}",
                vanillaArmor, grandiaDefense, finalArmor);

        // Each draw helper returns the y for the next row, so rows stack by feeding ly back in;
        // the header takes 16 px and each entry 12 px, e.g. header at bodyTop, first entry at
        // bodyTop + 16, second at bodyTop + 28.
        int ly = bodyTop;
        ly = drawInfoSection(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.section_combat", new Object[0]));
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_strength", new Object[0]), String.valueOf(GrandiaPlayerData.getStrength(uuid)));
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_agility", new Object[0]), String.valueOf(GrandiaPlayerData.getAgility(uuid)));
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_accuracy", new Object[0]), String.valueOf(GrandiaPlayerData.getAccuracy(uuid)));
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_crit_chance", new Object[0]), GrandiaPlayerData.getCritChance(uuid) + "%");
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_attack_speed", new Object[0]), GrandiaPlayerData.getAttackSpeed(uuid) + "%");
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_total_armor", new Object[0]), String.valueOf(finalArmor));
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_defense", new Object[0]), String.valueOf(grandiaDefense));
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_magic_defense", new Object[0]), String.valueOf(GrandiaPlayerData.getMagicDefense(uuid)));
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_total_damage", new Object[0]), String.valueOf(GrandiaPlayerData.getTotalDamage(uuid)));
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_magic_damage", new Object[0]), String.valueOf(GrandiaPlayerData.getMagicDamage(uuid)));
        ly = drawInfoEntry(guiGraphics, leftX, ly, colW, I18n.get("gui.grandia_dungeons.stat_luck", new Object[0]), String.valueOf(GrandiaPlayerData.getLuck(uuid)));

        // The right column keeps its own cursor starting from the same bodyTop, so both columns
        // begin level even though they hold different row counts.
        int ry = bodyTop;
        ry = drawInfoSection(guiGraphics, rightX, ry, colW, I18n.get("gui.grandia_dungeons.section_progress", new Object[0]));
        ry = drawInfoEntry(guiGraphics, rightX, ry, colW, "HP", Math.round(player.getHealth()) + "/" + Math.round(player.getMaxHealth()));
        ry = drawInfoEntry(guiGraphics, rightX, ry, colW, "LVL", String.valueOf(level));
        ry = drawInfoEntry(guiGraphics, rightX, ry, colW, "EXP", exp + "/" + expNeed);
        // The class name comes from a translation key built from the class id, so every class id
        // needs a matching class.grandia_dungeons entry or the raw key is shown.
        ry = drawInfoEntry(guiGraphics, rightX, ry, colW, I18n.get("gui.grandia_dungeons.stat_class", new Object[0]), I18n.get("class.grandia_dungeons." + GrandiaPlayerData.getGrandiaClass(uuid).id(), new Object[0]));
        ry = drawInfoEntry(guiGraphics, rightX, ry, colW, I18n.get("gui.grandia_dungeons.stat_skill_points", new Object[0]), String.valueOf(GrandiaPlayerData.getSkillPoints(uuid)));
        ry = drawInfoEntry(guiGraphics, rightX, ry, colW, I18n.get("gui.grandia_dungeons.stat_coins", new Object[0]), String.valueOf(GrandiaPlayerData.getCoins(uuid)));
        ry = drawInfoEntry(guiGraphics, rightX, ry, colW, I18n.get("gui.grandia_dungeons.stat_floor", new Object[0]), String.valueOf(GrandiaPlayerData.getFloor(uuid)));
        ry = drawInfoEntry(guiGraphics, rightX, ry, colW, I18n.get("gui.grandia_dungeons.stat_run", new Object[0]), String.valueOf(GrandiaRunTracker.getRunIndex(uuid)));
        ry = drawInfoEntry(guiGraphics, rightX, ry, colW, I18n.get("gui.grandia_dungeons.stat_time", new Object[0]), formatSeconds(GrandiaRunTracker.getRunSeconds(uuid)));
        ry = drawInfoEntry(guiGraphics, rightX, ry, colW, I18n.get("gui.grandia_dungeons.stat_kills", new Object[0]), String.valueOf(GrandiaRunTracker.getKills(uuid)));
        drawInfoEntry(guiGraphics, rightX, ry, colW, I18n.get("gui.grandia_dungeons.stat_deaths", new Object[0]), String.valueOf(GrandiaRunTracker.getDeaths(uuid)));
    }

    private int drawInfoSection(GuiGraphics guiGraphics, int x, int y, int width, String title) {
        guiGraphics.drawString(this.font, title, x, y, TEXT_ACCENT, true);
        // Advances 16 px, four more than an entry, leaving extra space under each section header.
        return y + 16;
    }

    private int drawInfoEntry(GuiGraphics guiGraphics, int x, int y, int width, String label, String value) {
        guiGraphics.drawString(this.font, label + ":", x, y, TEXT, false);
        int valueWidth = this.font.width(value);
        // The value is right-aligned 10 px inside the column but never starts left of the column
        // midpoint plus 5, so long values run past the column instead of over the label; e.g.
        // width 144 and a 30 px value give max(x + 77, x + 104) = x + 104.
        int valueX = Math.max(x + width / 2 + 5, x + width - valueWidth - 10);
        guiGraphics.drawString(this.font, value, valueX, y, TEXT_ACCENT, false);
        return y + 12;
    }

    /**
     * Negative input counts as 0, and minutes are not folded into hours; e.g. 125 gives 02:05 and
     * 3725 gives 62:05. Locale.ROOT keeps the digit formatting independent of the user's locale.
     */
    private static String formatSeconds(int seconds) {
        int mins = Math.max(0, seconds) / 60;
        int secs = Math.max(0, seconds) % 60;
        return String.format(Locale.ROOT, "%02d:%02d", mins, secs);
    }

    /**
     * Dims the whole screen, then draws the skill menu frame over a dark backing, a title, the
     * remaining skill points, and one card per skill of the player's class. The hovered card's
     * full skill name is printed near the bottom of the panel.
     */
    private void renderSkillPopup(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }

        guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);

        int[] bounds = getSkillMenuBounds();
        int panelX = bounds[0];
        int panelY = bounds[1];
        int panelW = bounds[2];
        int panelH = bounds[3];

        // The dark backing covers the middle 74% by 72% of the panel and is drawn before the frame
        // texture, so the frame's edges lie over it.
        guiGraphics.fill(
                panelX + Math.round(panelW * 0.130f),
                panelY + Math.round(panelH * 0.140f),
                panelX + Math.round(panelW * 0.870f),
                panelY + Math.round(panelH * 0.860f),
                0xF0100D12
        );
        drawScaledTexture(guiGraphics, SKILL_MENU_TEXTURE, panelX, panelY, panelW, panelH, SKILL_MENU_TEX_W, SKILL_MENU_TEX_H);

        GrandiaClass grandiaClass = GrandiaPlayerData.getGrandiaClass(this.minecraft.player.getUUID());
        List<GrandiaSkill> skills = GrandiaSkill.forClass(grandiaClass);

        drawFittedCenteredText(guiGraphics,
                I18n.get("gui.grandia_dungeons.skills_menu_title", new Object[0]),
                panelX + panelW / 2,
                panelY + Math.round(panelH * 0.063f),
                Math.round(panelW * 0.550f),
                0.95f,
                TEXT_ACCENT,
                true
        );

        int points = GrandiaPlayerData.getSkillPoints(this.minecraft.player.getUUID());
        // The point count is passed as a format argument, so the translated string places the
        // number itself.
        drawFittedCenteredText(guiGraphics,
                I18n.get("gui.grandia_dungeons.skills_points", new Object[]{points}),
                panelX + Math.round(panelW * 0.705f),
                panelY + Math.round(panelH * 0.154f),
                Math.round(panelW * 0.260f),
                0.78f,
                TEXT_ACCENT,
                true
        );

        // Hover uses the same inclusive bounds as getSkillAt; if several cards matched, the last
        // one in list order would be kept.
        GrandiaSkill hoveredSkill = null;
        for (int i = 0; i < skills.size(); i++) {
            GrandiaSkill skill = skills.get(i);
            int[] card = getSkillCardBounds(i, panelX, panelY, panelW, panelH);
            boolean hovered = mouseX >= card[0] && mouseX <= card[0] + card[2]
                    && mouseY >= card[1] && mouseY <= card[1] + card[3];
            if (hovered) {
                hoveredSkill = skill;
            }
            renderSkillCard(guiGraphics, skill, i, card[0], card[1], card[2], card[3], hovered);
        }

        if (hoveredSkill != null) {
            String fullName = I18n.get("skill.grandia_dungeons." + hoveredSkill.id(), new Object[0]);
            drawFittedCenteredText(guiGraphics,
                    fullName,
                    panelX + panelW / 2,
                    panelY + Math.round(panelH * 0.860f),
                    Math.round(panelW * 0.720f),
                    0.88f,
                    TEXT,
                    true
            );
        }
    }

    private void renderSkillCard(GuiGraphics guiGraphics, GrandiaSkill skill, int index, int x, int y, int w, int h, boolean hovered) {
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }

        ResourceLocation sheet = getSkillSheet(GrandiaPlayerData.getGrandiaClass(this.minecraft.player.getUUID()));
        // Five equal columns by index; e.g. index 1 spans u0 = round(1983 / 5) = 397 to u1 =
        // round(793.2) = 793. v picks the normal top half (0 to round(396.5) = 397) or the hovered
        // bottom half (397 to 793).
        int u0 = Math.round(index * (float) SKILL_SHEET_TEX_W / 5.0f);
        int u1 = Math.round((index + 1) * (float) SKILL_SHEET_TEX_W / 5.0f);
        int v0 = hovered ? Math.round(SKILL_SHEET_TEX_H / 2.0f) : 0;
        int v1 = hovered ? SKILL_SHEET_TEX_H : Math.round(SKILL_SHEET_TEX_H / 2.0f);
        drawTextureRegionScaled(guiGraphics, sheet, x, y, w, h, u0, v0, u1 - u0, v1 - v0, SKILL_SHEET_TEX_W, SKILL_SHEET_TEX_H);

        int level = GrandiaPlayerData.getSkillLevel(this.minecraft.player.getUUID(), skill);
        int cost = skill.upgradeCost(level);
        boolean canUpgrade = GrandiaPlayerData.canUpgradeSkill(this.minecraft.player.getUUID(), skill);
        String shortKey = "skill_short.grandia_dungeons." + skill.id();
        // Uses a short translation when its key exists and falls back to the full skill name,
        // which suits the narrow card title.
        String skillLabel = I18n.exists(shortKey) ? I18n.get(shortKey, new Object[0]) : I18n.get("skill.grandia_dungeons." + skill.id(), new Object[0]);
        drawFittedCenteredText(guiGraphics,
                skillLabel,
                x + w / 2,
                y + Math.round(h * 0.080f),
                Math.round(w * 0.780f),
                0.72f,
                TEXT,
                true
        );

        // At or above max level the footer shows the max marker; otherwise it shows the next
        // upgrade cost with its suffix. Both forms end in level/maxLevel.
        String footer = level >= skill.maxLevel()
                ? I18n.get("gui.grandia_dungeons.skill_max", new Object[0]) + " | " + level + "/" + skill.maxLevel()
                : cost + I18n.get("gui.grandia_dungeons.skill_cost_suffix", new Object[0]) + " | " + level + "/" + skill.maxLevel();
        // Accent colour marks a maxed skill or one the player can currently upgrade; only an
        // unaffordable upgrade uses plain text.
        int footerColor = level >= skill.maxLevel() ? TEXT_ACCENT : (canUpgrade ? TEXT_ACCENT : TEXT);
        drawFittedCenteredText(guiGraphics,
                footer,
                x + w / 2,
                y + Math.round(h * 0.820f),
                Math.round(w * 0.820f),
                0.68f,
                footerColor,
                false
        );
    }

    private ResourceLocation getSkillSheet(GrandiaClass grandiaClass) {
        // A switch expression over the enum with no default, so adding a class constant without a
        // case here stops compilation.
        return switch (grandiaClass) {
            case WARRIOR -> WARRIOR_SKILL_SHEET;
            case MAGE -> MAGE_SKILL_SHEET;
            case ASSASSIN -> ASSASSIN_SKILL_SHEET;
            case PALADIN -> PALADIN_SKILL_SHEET;
            case NECROMANCER -> NECROMANCER_SKILL_SHEET;
            case HUNTER -> HUNTER_SKILL_SHEET;
            case SUMMONER -> SUMMONER_SKILL_SHEET;
        };
    }

    /**
     * Height is the screen height minus 36, capped at 620, and width is three quarters of it; if
     * that is wider than the screen minus 24, width is clamped and height rederived at 4:3. E.g. a
     * 480 × 270 screen gives drawH = 234 and drawW = round(175.5) = 176, placed at x = 152, y =
     * max(10, 18) = 18.
     */
    private int[] getSkillMenuBounds() {
        int drawH = Math.min(this.height - 36, 620);
        int drawW = Math.round(drawH * 0.75f);
        if (drawW > this.width - 24) {
            drawW = this.width - 24;
            drawH = Math.round(drawW * (4.0f / 3.0f));
        }
        int x = (this.width - drawW) / 2;
        int y = Math.max(10, (this.height - drawH) / 2);
        return new int[]{x, y, drawW, drawH};
    }

    /**
     * Square cards 27.5% of the panel width, two per row for indices 0 to 3, with index 4 and
     * above all centred on a third row; e.g. panelW 176 gives cardW 48, colGap 16, leftX = panelX
     * + 32 and rightX = panelX + 96.
     */
    private int[] getSkillCardBounds(int index, int panelX, int panelY, int panelW, int panelH) {
        int cardW = Math.round(panelW * 0.275f);
        int cardH = cardW;
        int colGap = Math.round(panelW * 0.090f);
        int rowGap = Math.round(panelH * 0.045f);
        int startY = panelY + Math.round(panelH * 0.205f);
        int leftX = panelX + (panelW - (cardW * 2 + colGap)) / 2;
        int rightX = leftX + cardW + colGap;
        int centerX = panelX + (panelW - cardW) / 2;

        return switch (index) {
            case 0 -> new int[]{leftX, startY, cardW, cardH};
            case 1 -> new int[]{rightX, startY, cardW, cardH};
            case 2 -> new int[]{leftX, startY + cardH + rowGap, cardW, cardH};
            case 3 -> new int[]{rightX, startY + cardH + rowGap, cardW, cardH};
            default -> new int[]{centerX, startY + (cardH + rowGap) * 2, cardW, cardH};
        };
    }

    /**
     * Rebuilds the same layout as renderSkillPopup and returns the first card containing the
     * point, or null when none does or no player is present.
     */
    private GrandiaSkill getSkillAt(double mouseX, double mouseY) {
        if (this.minecraft == null || this.minecraft.player == null) {
            return null;
        }

        int[] bounds = getSkillMenuBounds();
        List<GrandiaSkill> skills = GrandiaSkill.forClass(GrandiaPlayerData.getGrandiaClass(this.minecraft.player.getUUID()));
        for (int i = 0; i < skills.size(); i++) {
            int[] card = getSkillCardBounds(i, bounds[0], bounds[1], bounds[2], bounds[3]);
            if (mouseX >= card[0] && mouseX <= card[0] + card[2] && mouseY >= card[1] && mouseY <= card[1] + card[3]) {
                return skills.get(i);
            }
        }
        return null;
    }

    /**
     * Inclusive test against the panel rectangle from getSkillMenuBounds.
     */
    private boolean isInsideSkillMenu(double mouseX, double mouseY) {
        int[] bounds = getSkillMenuBounds();
        return mouseX >= bounds[0] && mouseX <= bounds[0] + bounds[2] && mouseY >= bounds[1] && mouseY <= bounds[1] + bounds[3];
    }

    private void drawTextureRegionScaled(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int drawWidth, int drawHeight,
                                         int u, int v, int regionWidth, int regionHeight, int texWidth, int texHeight) {
        GrandiaGuiRender.blitRegion(guiGraphics, texture, x, y, drawWidth, drawHeight,
                u, v, regionWidth, regionHeight, texWidth, texHeight);
    }

    /**
     * Shrinks text to fit maxWidth, never beyond preferredScale and never below 0.5. Empty text
     * counts as 1 px wide to avoid dividing by zero. Positions are divided by the scale because
     * the pose multiplies them back; e.g. 200 px text with maxWidth 100 and preference 0.9 gives
     * scale min(0.9, 0.5) = 0.5 and a 100 px drawn width.
     */
    private void drawFittedCenteredText(GuiGraphics guiGraphics, String text, int centerX, int y, int maxWidth, float preferredScale, int color, boolean shadow) {
        int baseWidth = Math.max(1, this.font.width(text));
        float scale = Math.min(preferredScale, (float) maxWidth / (float) baseWidth);
        scale = Math.max(0.5f, scale);
        int drawX = Math.round((centerX - (baseWidth * scale) / 2.0f) / scale);
        int drawY = Math.round(y / scale);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().scale(scale, scale, 1.0f);
        guiGraphics.drawString(this.font, text, drawX, drawY, color, shadow);
        guiGraphics.pose().popPose();
    }

    private void renderHotbarFrame(GuiGraphics guiGraphics) {
        // The hotbar's vertical offset depends on the visible storage rows, so the frame moves
        // down when the storage strip is taller.
        int y = this.topPos + GrandiaInventoryMenu.getHotbarOffsetY(this.menu.getVisibleStorageRows());
        int x = this.leftPos + GrandiaInventoryMenu.getHotbarOffsetX();
        GrandiaGuiRender.blit(guiGraphics,
                HUD_HOTBAR_TEXTURE,
                x,
                y,
                GrandiaInventoryMenu.HOTBAR_DRAW_W,
                GrandiaInventoryMenu.HOTBAR_DRAW_H,
                GrandiaInventoryMenu.HOTBAR_RAW_W,
                GrandiaInventoryMenu.HOTBAR_RAW_H);
    }

    /**
     * Shows the backpack item tied to the storage row count, or nothing when rows is 0 or less, or
     * when no item maps to that level.
     */
    private void renderBackpackVisual(GuiGraphics guiGraphics, int rows) {
        if (rows <= 0) {
            return;
        }

        Item backpack = GrandiaItems.getBackpackByLevel(rows);
        if (backpack == null) {
            return;
        }

        ItemStack stack = new ItemStack(backpack);
        int size = GrandiaInventoryMenu.getBackpackVisualSize();
        int x = this.leftPos + GrandiaInventoryMenu.getBackpackVisualX();
        int y = this.topPos + GrandiaInventoryMenu.getBackpackVisualY();

        // Items render at a 16 px base, so scaling by size / 16 makes the icon size pixels wide;
        // the z translate of 120 puts it in front of the flat textures drawn before it.
        float scale = size / 16.0f;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(x, y, 120.0f);
        guiGraphics.pose().scale(scale, scale, 1.0f);
        guiGraphics.renderItem(stack, 0, 0);
        guiGraphics.pose().popPose();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The draw order is the container (background, renderBg, slots, items), then the info
        // popup above the slots and items, then the item tooltip. The debug overlay comes last so
        // it stays on top.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        if (this.showInfoPopup) {
            guiGraphics.pose().pushPose();
            // A z offset of 300 pushes the popup in front of the slot items that super.render has
            // already drawn.
            guiGraphics.pose().translate(0.0f, 0.0f, 300.0f);
            renderInfoPopup(guiGraphics);
            guiGraphics.pose().popPose();
        }
        this.renderTooltip(guiGraphics, mouseX, mouseY);
        renderInventoryDebug(guiGraphics, mouseX, mouseY);
    }

    /**
     * Runs only while HUD debug is on for the player. It draws crosshair lines through the mouse
     * and a panel giving the cursor in raw texture coordinates of the main panel, storage strip
     * and hotbar.
     */
    private void renderInventoryDebug(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (this.minecraft == null || this.minecraft.player == null || !GrandiaPlayerData.isHudDebug(this.minecraft.player.getUUID())) {
            return;
        }

        final float invScale = GrandiaInventoryMenu.MAIN_SCALE;

        String mainRaw = "Main raw: -";
        if (mouseX >= this.leftPos && mouseX <= this.leftPos + GrandiaInventoryMenu.MAIN_DRAW_W
                && mouseY >= this.topPos && mouseY <= this.topPos + GrandiaInventoryMenu.MAIN_DRAW_H) {
            // Screen offsets are divided by MAIN_SCALE to recover raw texture pixels; e.g. a scale
            // of 0.25 maps a cursor 50 px right of leftPos to raw 200.
            int rawX = Math.round((mouseX - this.leftPos) / invScale);
            int rawY = Math.round((mouseY - this.topPos) / invScale);
            mainRaw = "Main raw: " + rawX + ", " + rawY;
        }

        String storageRaw = "Storage raw: -";
        if (this.menu.getVisibleStorageRows() > 0) {
            int sw = this.menu.getStorageDrawWidth();
            int sh = this.menu.getStorageDrawHeight();
            if (mouseX >= this.storageX && mouseX <= this.storageX + sw
                    && mouseY >= this.storageY && mouseY <= this.storageY + sh) {
                int rawX = Math.round((mouseX - this.storageX) / invScale);
                int rawY = Math.round((mouseY - this.storageY) / invScale);
                storageRaw = "Storage raw: " + rawX + ", " + rawY;
            }
        }

        int hx = this.leftPos + GrandiaInventoryMenu.getHotbarOffsetX();
        int hb = this.topPos + GrandiaInventoryMenu.getHotbarOffsetY(this.menu.getVisibleStorageRows());
        String hotbarRaw = "Hotbar raw: -";
        if (mouseX >= hx && mouseX <= hx + GrandiaInventoryMenu.HOTBAR_DRAW_W
                && mouseY >= hb && mouseY <= hb + GrandiaInventoryMenu.HOTBAR_DRAW_H) {
            int rawX = Math.round((mouseX - hx) / invScale);
            int rawY = Math.round((mouseY - hb) / invScale);
            hotbarRaw = "Hotbar raw: " + rawX + ", " + rawY;
        }

        int lineColor = 0x80B05CFF;
        guiGraphics.fill(mouseX, 0, mouseX + 1, this.height, lineColor);
        guiGraphics.fill(0, mouseY, this.width, mouseY + 1, lineColor);

        // The panel trails the cursor by 10 px, but is pulled back so its 190 × 66 box stays
        // inside the screen, and it never starts above or left of 4 px.
        int panelX = Math.min(mouseX + 10, this.width - 190);
        int panelY = Math.min(mouseY + 10, this.height - 72);
        if (panelX < 4) {
            panelX = 4;
        }
        if (panelY < 4) {
            panelY = 4;
        }

        guiGraphics.fill(panelX - 4, panelY - 4, panelX + 186, panelY + 62, 0xD0000000);
        guiGraphics.fill(panelX - 4, panelY - 4, panelX + 186, panelY - 3, PANEL_BORDER);

        guiGraphics.drawString(this.font, "Mouse: " + mouseX + ", " + mouseY, panelX, panelY, TEXT, true);
        guiGraphics.drawString(this.font, mainRaw, panelX, panelY + 12, TEXT_ACCENT, true);
        guiGraphics.drawString(this.font, storageRaw, panelX, panelY + 24, 0xFFD2B0FF, true);
        guiGraphics.drawString(this.font, hotbarRaw, panelX, panelY + 36, 0xFFB7A8D8, true);
        guiGraphics.drawString(this.font, "Scale: " + String.format(Locale.ROOT, "%.4f", invScale), panelX, panelY + 48, 0xFFB7A8D8, true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The strength readout is checked before the info button, and each hit consumes the click,
        // so super.mouseClicked never treats it as a slot click.
        if (isMouseOverStrengthDisplay(mouseX, mouseY)) {
            if (this.minecraft != null) {
                // setScreen swaps this screen out entirely, so the stats popup's visibility is not
                // kept.
                this.minecraft.setScreen(new GrandiaSkillScreen());
            }
            return true;
        }
        if (isMouseOverInfoButton(mouseX, mouseY)) {
            this.showInfoPopup = !this.showInfoPopup;
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Checked before super.keyPressed, so the skills key opens the skills screen even when the
        // same key is also bound to something the container screen handles.
        if (GrandiaKeyMappings.OPEN_SKILLS.matches(keyCode, scanCode)) {
            if (this.minecraft != null) {
                this.minecraft.setScreen(new GrandiaSkillScreen());
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
