/*
 * Draws a client-side skill menu and turns clicks on skill cards into upgrade requests sent to the
 * server. Each frame, render dims the screen, sizes a panel from the window, draws the title and
 * point count, then lays out one card per skill of the player's class and shows the hovered
 * skill's full name. Card art comes from a per-class sheet, cropped by column and by normal or
 * hovered row. Drawing and clicking both rebuild the layout from getSkillMenuBounds and
 * getSkillCardBounds, so the hit areas match what was drawn. Level, cost and upgrade checks are
 * read from GrandiaPlayerData by the player's UUID.
 */
package ru.rensafen.dungeons.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.network.UpgradeSkillPayload;

public final class GrandiaSkillScreen extends Screen {
    /**
     * Both colours are ARGB with a fully opaque alpha byte; TEXT_ACCENT marks headings and
     * affordable or maxed skills.
     */
    private static final int TEXT = 0xFFE8DEC8;
    private static final int TEXT_ACCENT = 0xFFE6C47A;
    private static final ResourceLocation SKILL_MENU_TEXTURE = texture("skill_menu.png");
    private static final ResourceLocation WARRIOR_SKILL_SHEET = texture("warrior_sheet.png");
    private static final ResourceLocation MAGE_SKILL_SHEET = texture("mage_sheet.png");
    private static final ResourceLocation ASSASSIN_SKILL_SHEET = texture("assassin_sheet.png");
    private static final ResourceLocation PALADIN_SKILL_SHEET = texture("paladin_sheet.png");
    private static final ResourceLocation NECROMANCER_SKILL_SHEET = texture("necromancer_sheet.png");
    private static final ResourceLocation HUNTER_SKILL_SHEET = texture("hunter_sheet.png");
    private static final ResourceLocation SUMMONER_SKILL_SHEET = texture("summoner_sheet.png");
    /**
     * Full pixel sizes of the source images, used to turn pixel UVs into texture coordinates when
     * blitting.
     */
    private static final int SKILL_MENU_TEX_W = 1086;
    private static final int SKILL_MENU_TEX_H = 1448;
    private static final int SKILL_SHEET_TEX_W = 1983;
    private static final int SKILL_SHEET_TEX_H = 793;

    // Each skill occupies one column of the sheet: normal state in the top row, hovered state below it.
    private static final int[] SKILL_U_START = {39, 409, 785, 1158, 1533};
    /**
     * End columns are inclusive, so column 0 spans 352 - 39 + 1 = 314 pixels.
     */
    private static final int[] SKILL_U_END = {352, 728, 1101, 1477, 1851};
    /**
     * Row bounds are inclusive too: the normal row is 392 pixels tall and the hover row is 391.
     */
    private static final int SKILL_V_NORMAL_START = 4;
    private static final int SKILL_V_NORMAL_END = 395;
    private static final int SKILL_V_HOVER_START = 396;
    private static final int SKILL_V_HOVER_END = 786;

    public GrandiaSkillScreen() {
        super(Component.translatable("gui.grandia_dungeons.skills_menu_title"));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background goes first so the dim fill and the panel are drawn over it.
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderSkillMenu(guiGraphics, mouseX, mouseY);
    }

    private void renderSkillMenu(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // With no player there is no UUID to look up class, points or levels, so nothing past the
        // background is drawn.
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        guiGraphics.fill(0, 0, width, height, 0xAA000000);
        int[] bounds = getSkillMenuBounds();
        int panelX = bounds[0];
        int panelY = bounds[1];
        int panelW = bounds[2];
        int panelH = bounds[3];
        drawScaledTexture(guiGraphics, SKILL_MENU_TEXTURE, panelX, panelY, panelW, panelH, SKILL_MENU_TEX_W, SKILL_MENU_TEX_H);

        GrandiaClass grandiaClass = GrandiaPlayerData.getGrandiaClass(minecraft.player.getUUID());
        List<GrandiaSkill> skills = GrandiaSkill.forClass(grandiaClass);
        drawFittedCenteredText(guiGraphics, I18n.get("gui.grandia_dungeons.skills_menu_title"),
                panelX + panelW / 2, panelY + Math.round(panelH * 0.078F) + 27, Math.round(panelW * 0.62F), 1.04F, TEXT_ACCENT, true);

        drawFittedCenteredText(
                guiGraphics,
                I18n.get("gui.grandia_dungeons.skills_points", GrandiaPlayerData.getSkillPoints(minecraft.player.getUUID())),
                panelX + Math.round(panelW * 0.715F) - 13,
                panelY + Math.round(panelH * 0.158F) + 32,
                Math.round(panelW * 0.28F),
                0.9F,
                TEXT_ACCENT,
                true
        );

        // If several cards contain the cursor, the last one in the loop becomes the hovered skill.
        GrandiaSkill hoveredSkill = null;
        for (int i = 0; i < skills.size(); i++) {
            GrandiaSkill skill = skills.get(i);
            int[] card = getSkillCardBounds(i, panelX, panelY, panelW, panelH);
            // Both edges are inclusive, so a card of width w reacts across w + 1 pixels, matching
            // the test in getSkillAt.
            boolean hovered = mouseX >= card[0] && mouseX <= card[0] + card[2]
                    && mouseY >= card[1] && mouseY <= card[1] + card[3];
            if (hovered) {
                hoveredSkill = skill;
            }
            renderSkillCard(guiGraphics, skill, i, card[0], card[1], card[2], card[3], hovered);
        }

        // The hint strip near the bottom of the panel shows the full localized name, since cards
        // may show a shorter label.
        if (hoveredSkill != null) {
            int hintX = panelX + Math.round(panelW * 0.17F);
            int hintY = panelY + Math.round(panelH * 0.905F);
            int hintW = Math.round(panelW * 0.66F);
            int hintH = Math.round(panelH * 0.036F);
            guiGraphics.fill(hintX, hintY, hintX + hintW, hintY + hintH, 0x9A050409);
            String fullName = I18n.get("skill.grandia_dungeons." + hoveredSkill.id());
            drawFittedCenteredText(guiGraphics, fullName, panelX + panelW / 2, hintY + 3, Math.round(panelW * 0.62F), 0.82F, TEXT, true);
        }
    }

    private void renderSkillCard(GuiGraphics guiGraphics, GrandiaSkill skill, int index, int x, int y, int w, int h, boolean hovered) {
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        ResourceLocation sheet = getSkillSheet(GrandiaPlayerData.getGrandiaClass(minecraft.player.getUUID()));
        // Indices past the last sheet column are clamped to column 4, so a sixth skill would reuse
        // the fifth skill's art.
        int safeIndex = Math.max(0, Math.min(index, SKILL_U_START.length - 1));
        int u0 = SKILL_U_START[safeIndex];
        int u1 = SKILL_U_END[safeIndex];
        int v0 = hovered ? SKILL_V_HOVER_START : SKILL_V_NORMAL_START;
        int v1 = hovered ? SKILL_V_HOVER_END : SKILL_V_NORMAL_END;
        drawTextureRegionScaled(
                guiGraphics,
                sheet,
                x,
                y,
                w,
                h,
                u0,
                v0,
                u1 - u0 + 1,
                v1 - v0 + 1,
                SKILL_SHEET_TEX_W,
                SKILL_SHEET_TEX_H
        );

        int level = GrandiaPlayerData.getSkillLevel(minecraft.player.getUUID(), skill);
        int cost = skill.upgradeCost(level);
        boolean canUpgrade = GrandiaPlayerData.canUpgradeSkill(minecraft.player.getUUID(), skill);

        String shortKey = "skill_short.grandia_dungeons." + skill.id();
        // The short label is used only when its translation key exists; otherwise the full skill
        // name is shown on the card.
        String skillLabel = I18n.exists(shortKey)
                ? I18n.get(shortKey)
                : I18n.get("skill.grandia_dungeons." + skill.id());
        drawFittedCenteredText(guiGraphics, skillLabel, x + w / 2, y + Math.round(h * 0.095F) + 6, Math.round(w * 0.86F), 0.64F, TEXT, true);

        // At or above maxLevel the cost is replaced by the max label, so upgradeCost is computed
        // but not shown for a maxed skill.
        String footer = level >= skill.maxLevel()
                ? I18n.get("gui.grandia_dungeons.skill_max") + " | " + level + "/" + skill.maxLevel()
                : cost + I18n.get("gui.grandia_dungeons.skill_cost_suffix") + " | " + level + "/" + skill.maxLevel();
        // Accent colour means maxed or affordable now; plain text means an upgrade is not
        // currently possible.
        int footerColor = level >= skill.maxLevel() ? TEXT_ACCENT : (canUpgrade ? TEXT_ACCENT : TEXT);
        drawFittedCenteredText(guiGraphics, footer, x + w / 2, y + Math.round(h * 0.80F), Math.round(w * 0.84F), 0.6F, footerColor, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Every click is consumed because all branches return true, so nothing under this screen
        // receives mouse input.
        GrandiaSkill clickedSkill = getSkillAt(mouseX, mouseY);
        if (clickedSkill != null) {
            // The client-side canUpgradeSkill check only decides whether a packet is sent; a click
            // on a card that cannot be upgraded is still swallowed.
            if (minecraft != null
                    && minecraft.player != null
                    && GrandiaPlayerData.canUpgradeSkill(minecraft.player.getUUID(), clickedSkill)) {
                PacketDistributor.sendToServer(new UpgradeSkillPayload(clickedSkill.id()));
            }
            return true;
        }
        // Clicks outside the panel close the menu, while clicks on empty panel space do nothing.
        if (!isInsideSkillMenu(mouseX, mouseY)) {
            onClose();
            return true;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The key that opens the menu also closes it; all other keys keep the default Screen
        // handling, including Escape.
        if (GrandiaKeyMappings.OPEN_SKILLS.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }

    private ResourceLocation getSkillSheet(GrandiaClass grandiaClass) {
        // The switch lists every class constant and has no default, so a new GrandiaClass constant
        // needs its own sheet entry here.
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

    private int[] getSkillMenuBounds() {
        // The panel keeps a 3:4 width-to-height ratio. On a 480x270 window the height is 234 and
        // the width round(175.5) = 176, giving x = 152 and y = 18.
        int drawH = Math.min(height - 36, 620);
        int drawW = Math.round(drawH * 0.75F);
        // On narrow windows width drives the size: with width 200 and height 400, width becomes
        // 176 and height round(234.67) = 235.
        if (drawW > width - 24) {
            drawW = width - 24;
            drawH = Math.round(drawW * 1.3333334F);
        }
        int x = (width - drawW) / 2;
        // The top edge never goes above 10 pixels, even when the panel is taller than the window.
        int y = Math.max(10, (height - drawH) / 2);
        return new int[]{x, y, drawW, drawH};
    }

    private int[] getSkillCardBounds(int index, int panelX, int panelY, int panelW, int panelH) {
        // Cards are square and 5 pixels wider than 21.5% of the panel; for a panel 176 wide that
        // is 38 + 5 = 43.
        int baseCardW = Math.round(panelW * 0.215F);
        int cardW = baseCardW + 5;
        int cardH = cardW;
        int leftX = panelX + Math.round(panelW * 0.185F);
        int rightX = panelX + Math.round(panelW * 0.58F);
        int centerX = panelX + (panelW - cardW) / 2;
        int topY = panelY + Math.round(panelH * 0.225F) + 18;
        int middleY = panelY + Math.round(panelH * 0.430F) + 18;
        int bottomY = panelY + Math.round(panelH * 0.625F) + 18;

        // Indices 0 to 3 fill a two-by-two grid, and every index from 4 up lands on the same
        // centered bottom slot.
        return switch (index) {
            case 0 -> new int[]{leftX, topY, cardW, cardH};
            case 1 -> new int[]{rightX, topY, cardW, cardH};
            case 2 -> new int[]{leftX, middleY, cardW, cardH};
            case 3 -> new int[]{rightX, middleY, cardW, cardH};
            default -> new int[]{centerX, bottomY, cardW, cardH};
        };
    }

    /**
     * Repeats the layout used for drawing, so hit-testing and drawing stay aligned as long as both
     * use the same bounds methods. It returns the lowest-index card under the cursor, or null if
     * no player is present.
     */
    private GrandiaSkill getSkillAt(double mouseX, double mouseY) {
        if (minecraft == null || minecraft.player == null) {
            return null;
        }

        int[] bounds = getSkillMenuBounds();
        List<GrandiaSkill> skills = GrandiaSkill.forClass(GrandiaPlayerData.getGrandiaClass(minecraft.player.getUUID()));
        for (int i = 0; i < skills.size(); i++) {
            int[] card = getSkillCardBounds(i, bounds[0], bounds[1], bounds[2], bounds[3]);
            if (mouseX >= card[0] && mouseX <= card[0] + card[2]
                    && mouseY >= card[1] && mouseY <= card[1] + card[3]) {
                return skills.get(i);
            }
        }
        return null;
    }

    private boolean isInsideSkillMenu(double mouseX, double mouseY) {
        int[] bounds = getSkillMenuBounds();
        return mouseX >= bounds[0] && mouseX <= bounds[0] + bounds[2]
                && mouseY >= bounds[1] && mouseY <= bounds[1] + bounds[3];
    }

    private void drawScaledTexture(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int drawWidth, int drawHeight, int texWidth, int texHeight) {
        GrandiaGuiRender.blit(guiGraphics, texture, x, y, drawWidth, drawHeight, texWidth, texHeight);
    }

    private void drawTextureRegionScaled(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int drawWidth, int drawHeight, int u, int v, int regionWidth, int regionHeight, int texWidth, int texHeight) {
        GrandiaGuiRender.blitRegion(guiGraphics, texture, x, y, drawWidth, drawHeight, u, v, regionWidth, regionHeight, texWidth, texHeight);
    }

    private void drawFittedCenteredText(GuiGraphics guiGraphics, String text, int centerX, int y, int maxWidth, float preferredScale, int color, boolean shadow) {
        // The width is floored at 1 so empty text cannot cause a division by zero in the fit ratio
        // below.
        int baseWidth = Math.max(1, font.width(text));
        // The text shrinks to fit maxWidth but never grows past preferredScale. The 0.5 floor
        // means very long text can still overflow maxWidth.
        float scale = Math.min(preferredScale, (float) maxWidth / (float) baseWidth);
        scale = Math.max(0.5F, scale);
        // Coordinates are divided by scale because the pose is scaled first. For example, width
        // 200 at scale 0.55 centered at 100 gives drawX = round(45 / 0.55) = 82, which lands at
        // screen x 45.
        int drawX = Math.round((centerX - (baseWidth * scale) / 2.0F) / scale);
        int drawY = Math.round(y / scale);
        // Push and pop keep the scale confined to this one string so later drawing is not
        // affected.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().scale(scale, scale, 1.0F);
        guiGraphics.drawString(font, text, drawX, drawY, color, shadow);
        guiGraphics.pose().popPose();
    }

    private static ResourceLocation texture(String fileName) {
        // All menu art is looked up under the mod namespace in textures/gui/skills.
        return ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/skills/" + fileName);
    }
}
