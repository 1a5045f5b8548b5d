/*
 * Shows a fixed, scrollable list of alchemy recipes on the client, built once from sample item
 * stacks and drawn over the quest panel texture. On each frame, render clamps the scroll, clips
 * the list to a fixed rectangle, draws only the rows that touch it, and collects the slot
 * rectangles it drew so the tooltip pass can find the item under the mouse. renderActionButtons
 * and clickedAction share the same button layout arithmetic, and render and mouseScrolled repeat
 * the same list rectangle, so each pair must change together. Back restores the screen passed to
 * the constructor; Close dismisses all screens.
 */
package ru.rensafen.dungeons.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import ru.rensafen.dungeons.client.GrandiaGuiRender;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;

public final class GrandiaAlchemyRecipesScreen extends Screen {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/quest.png");
    private static final ResourceLocation BUTTON_NORMAL =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/alchemy_create_normal.png");
    private static final ResourceLocation BUTTON_HOVER =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/alchemy_create_hover.png");

    /**
     * Full pixel sizes of the background and button textures, passed to GrandiaGuiRender.blit
     * along with the smaller size each one is drawn at.
     */
    private static final int BG_TEX_W = 1482;
    private static final int BG_TEX_H = 860;
    private static final int BUTTON_TEX_W = 618;
    private static final int BUTTON_TEX_H = 131;
    /**
     * Frame size and panel width come from the quest NPC menu, so this screen lines up with that
     * one.
     */
    private static final int IMAGE_W = GrandiaQuestNpcMenu.IMAGE_WIDTH;
    private static final int IMAGE_H = GrandiaQuestNpcMenu.IMAGE_HEIGHT;
    private static final int PANEL_W = GrandiaQuestNpcMenu.PANEL_DRAW_W;
    private static final int PANEL_H = 174;
    private static final int BUTTON_W = 70;
    private static final int BUTTON_H = 18;
    private static final int BUTTON_GAP = 8;
    /**
     * SLOT is the side length of a drawn item box; ROW_H is the vertical step between recipe rows,
     * and the bottom 4 pixels of each step stay unfilled as a gap.
     */
    private static final int SLOT = 20;
    private static final int ROW_H = 58;

    /**
     * Colours are ARGB; PANEL_FILL is partly transparent so the background texture shows through.
     */
    private static final int TEXT = 0xFFE8DEC8;
    private static final int TEXT_MUTED = 0xFFB9A4C8;
    private static final int TEXT_ACCENT = 0xFFE6C47A;
    private static final int PANEL_FILL = 0x9920162A;
    private static final int PANEL_ACCENT = 0xFF7A4DA4;
    private static final int SLOT_BG = 0xFF24182F;
    private static final int SLOT_EDGE = 0xFF755099;

    /**
     * Button ids double as indices into the ids arrays; clickedAction returns -1 when no button is
     * hit.
     */
    private static final int BUTTON_BACK = 0;
    private static final int BUTTON_CLOSE = 1;

    private final Screen parent;
    private final List<RecipeRow> rows;
    /**
     * Pixel offset of the list from its top, clamped to the range 0 to maxScroll in both render
     * and mouseScrolled.
     */
    private int scroll;

    public GrandiaAlchemyRecipesScreen(final Screen parent) {
        super(Component.translatable("gui.grandia_dungeons.alchemy_recipes"));
        this.parent = parent;
        // Rows are built once for each screen instance, so the sample stacks are created when the
        // screen opens.
        this.rows = buildRows();
    }

    @Override
    public void render(final GuiGraphics gg, final int mouseX, final int mouseY, final float partialTick) {
        this.renderDimmedBackground(gg);
        this.renderQuestPanel(gg);
        this.renderTitle(gg);
        final List<ItemHover> hovers = new ArrayList<>();
        final int listX = this.panelX() + 17;
        final int listY = this.topPos() + 43;
        final int listW = 282;
        final int listH = 108;
        final int maxScroll = this.maxScroll(listH);
        // Clamps before drawing, so a stored scroll beyond the current maximum cannot leave empty
        // space below the last row.
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll));
        // The scissor clips rows that sit partly outside the list rectangle; it is turned off
        // before the scrollbar and buttons are drawn.
        gg.enableScissor(listX, listY, listX + listW, listY + listH);
        int rowY = listY - this.scroll;
        for (final RecipeRow row : this.rows) {
            // Rows wholly above or below the view are skipped but still advance rowY, which keeps
            // later rows at their correct offset; their slots are not added to hovers.
            if (rowY + ROW_H < listY || rowY > listY + listH) {
                rowY += ROW_H;
                continue;
            }
            this.renderRow(gg, row, listX, rowY, listW, hovers);
            rowY += ROW_H;
        }
        gg.disableScissor();
        this.renderScrollbar(gg, maxScroll, listY, listH);
        this.renderActionButtons(gg, mouseX, mouseY);
        // Tooltips are looked up only inside the list, so a slot clipped away by the scissor
        // cannot show one.
        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
            this.renderItemTooltip(gg, mouseX, mouseY, hovers);
        }
    }

    private void renderDimmedBackground(final GuiGraphics gg) {
        gg.fill(0, 0, this.width, this.height, 0x99000000);
    }

    private void renderQuestPanel(final GuiGraphics gg) {
        GrandiaGuiRender.blit(gg, BACKGROUND, this.panelX(), this.topPos(), PANEL_W, PANEL_H, BG_TEX_W, BG_TEX_H);
    }

    private void renderTitle(final GuiGraphics gg) {
        final String titleText = this.title.getString();
        final String fitted = this.fit(titleText, PANEL_W - 30);
        gg.drawString(this.font, fitted, this.panelX() + (PANEL_W / 2) - (this.font.width(fitted) / 2), this.topPos() + 21, TEXT_ACCENT, true);
    }

    private void renderRow(final GuiGraphics gg, final RecipeRow row, final int x, final int y, final int width,
                           final List<ItemHover> hovers) {
        // The band is ROW_H - 4 = 54 pixels tall, leaving a 4-pixel gap before the next row; its
        // first 3 pixels get the accent strip.
        gg.fill(x, y, x + width, y + ROW_H - 4, PANEL_FILL);
        gg.fill(x, y, x + 3, y + ROW_H - 4, PANEL_ACCENT);
        gg.drawString(this.font, row.title, x + 8, y + 6, TEXT_ACCENT, false);

        final int itemY = y + 25;
        int itemX = x + 8;
        // Each input takes SLOT + 4 = 24 pixels, plus 8 more for a "+" between inputs. Example
        // with two inputs starting at x: slots at x+8 and x+40, arrow at x+66, output at x+84.
        for (int i = 0; i < row.inputs.size(); ++i) {
            this.drawItemSlot(gg, row.inputs.get(i), itemX, itemY, hovers);
            itemX += SLOT + 4;
            if (i < row.inputs.size() - 1) {
                gg.drawString(this.font, "+", itemX - 1, itemY + 6, TEXT_MUTED, false);
                itemX += 8;
            }
        }
        gg.drawString(this.font, "->", itemX + 2, itemY + 6, TEXT_MUTED, false);
        this.drawItemSlot(gg, row.output, itemX + SLOT, itemY, hovers);

        // The text column starts at a fixed x+126 however many inputs were drawn; with the 282
        // list width textW is 148, and it never drops below 40.
        final int textX = x + 126;
        final int textW = Math.max(40, width - 134);
        gg.drawString(this.font, this.fit(row.formula.getString(), textW), textX, itemY - 1, TEXT, false);
        // The description is cut to two lines, and any further lines are not drawn.
        this.drawWrapped(gg, row.description, textX, itemY + 11, textW, TEXT_MUTED, 2);
    }

    private void drawItemSlot(final GuiGraphics gg, final ItemStack stack, final int x, final int y,
                              final List<ItemHover> hovers) {
        gg.fill(x, y, x + SLOT, y + SLOT, SLOT_EDGE);
        gg.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, SLOT_BG);
        gg.renderItem(stack, x + 2, y + 2);
        gg.renderItemDecorations(this.font, stack, x + 2, y + 2);
        // Every drawn slot records its rectangle for this frame's tooltip lookup.
        hovers.add(new ItemHover(stack, x, y));
    }

    private void drawWrapped(final GuiGraphics gg, final Component text, final int x, final int y, final int width,
                             final int color, final int maxLines) {
        // Font.split wraps the component to the given width; lines are drawn 10 pixels apart.
        final List<FormattedCharSequence> lines = this.font.split(text, width);
        for (int i = 0; i < lines.size() && i < maxLines; ++i) {
            gg.drawString(this.font, lines.get(i), x, y + (i * 10), color, false);
        }
    }

    private void renderScrollbar(final GuiGraphics gg, final int maxScroll, final int listY, final int listH) {
        // No bar is drawn when all rows fit.
        if (maxScroll <= 0) {
            return;
        }
        final int barX = this.panelX() + PANEL_W - 12;
        // Thumb height scales with the visible share of the content and is at least 18. Example
        // with 5 rows: content is 290, maxScroll is 182, thumb is max(18, 108*108/290) = 40, and
        // the thumb travels 68 pixels as scroll goes from 0 to 182.
        final int thumbH = Math.max(18, listH * listH / (this.rows.size() * ROW_H));
        final int thumbY = listY + ((listH - thumbH) * this.scroll / maxScroll);
        gg.fill(barX, listY, barX + 3, listY + listH, 0xFF21152B);
        gg.fill(barX, thumbY, barX + 3, thumbY + thumbH, SLOT_EDGE);
    }

    private void renderActionButtons(final GuiGraphics gg, final int mouseX, final int mouseY) {
        final int[] ids = {BUTTON_BACK, BUTTON_CLOSE};
        // Total width is two buttons plus one gap, centred in the frame and placed 29 pixels above
        // its bottom; clickedAction repeats this arithmetic for hit testing.
        final int totalW = ids.length * BUTTON_W + BUTTON_GAP;
        final int startX = this.leftPos() + ((IMAGE_W - totalW) / 2);
        final int y = this.topPos() + IMAGE_H - 29;
        for (int i = 0; i < ids.length; ++i) {
            final int x = startX + ((BUTTON_W + BUTTON_GAP) * i);
            final boolean hovered = this.inside(mouseX, mouseY, x, y);
            GrandiaGuiRender.blit(gg, hovered ? BUTTON_HOVER : BUTTON_NORMAL, x, y, BUTTON_W, BUTTON_H, BUTTON_TEX_W, BUTTON_TEX_H);
            // Labels are translated on every frame and truncated to 8 pixels less than the button
            // width.
            final String label = this.fit(I18n.get(this.labelKey(ids[i])), BUTTON_W - 8);
            gg.drawString(this.font, label, x + ((BUTTON_W - this.font.width(label)) / 2),
                    y + ((BUTTON_H - this.font.lineHeight) / 2), TEXT, false);
        }
    }

    private void renderItemTooltip(final GuiGraphics gg, final int mouseX, final int mouseY,
                                   final List<ItemHover> hovers) {
        for (final ItemHover hover : hovers) {
            // The first slot under the mouse wins, and only one tooltip is drawn.
            if (mouseX >= hover.x && mouseX < hover.x + SLOT && mouseY >= hover.y && mouseY < hover.y + SLOT) {
                gg.renderTooltip(this.font, hover.stack, mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        final int action = this.clickedAction(mouseX, mouseY);
        // Back reopens the parent screen; both buttons consume the click even when minecraft is
        // null.
        if (action == BUTTON_BACK) {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
            return true;
        }
        if (action == BUTTON_CLOSE) {
            this.onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        final int listX = this.panelX() + 17;
        final int listY = this.topPos() + 43;
        final int listW = 282;
        final int listH = 108;
        // Same list rectangle as in render, but here the right and bottom edges are inclusive.
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
            // Each wheel notch moves 18 pixels whatever its magnitude; scrolling up (positive
            // scrollY) lowers the offset toward the top.
            this.scroll = Math.max(0, Math.min(this.maxScroll(listH), this.scroll - ((int) Math.signum(scrollY) * 18)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }

    private int clickedAction(final double mouseX, final double mouseY) {
        final int[] ids = {BUTTON_BACK, BUTTON_CLOSE};
        final int totalW = ids.length * BUTTON_W + BUTTON_GAP;
        final int startX = this.leftPos() + ((IMAGE_W - totalW) / 2);
        final int y = this.topPos() + IMAGE_H - 29;
        for (int i = 0; i < ids.length; ++i) {
            final int x = startX + ((BUTTON_W + BUTTON_GAP) * i);
            if (this.inside(mouseX, mouseY, x, y)) {
                return ids[i];
            }
        }
        return -1;
    }

    private boolean inside(final double mouseX, final double mouseY, final int x, final int y) {
        // Hit test against a button-sized rectangle whose right and bottom edges are exclusive.
        return mouseX >= x && mouseX < x + BUTTON_W && mouseY >= y && mouseY < y + BUTTON_H;
    }

    private String labelKey(final int id) {
        return id == BUTTON_BACK ? "gui.grandia_dungeons.back" : "gui.grandia_dungeons.close";
    }

    private int maxScroll(final int listH) {
        // Content height minus visible height; e.g. 5 rows give 5*58 - 108 = 182, and a list
        // shorter than the view gives 0.
        return Math.max(0, (this.rows.size() * ROW_H) - listH);
    }

    private int leftPos() {
        // Centres the frame in the window, and integer division drops an odd leftover pixel.
        return (this.width - IMAGE_W) / 2;
    }

    private int topPos() {
        return (this.height - IMAGE_H) / 2;
    }

    private int panelX() {
        // The panel sits at the quest menu's PANEL_X offset inside the centred frame.
        return this.leftPos() + GrandiaQuestNpcMenu.PANEL_X;
    }

    private String fit(final String text, final int maxWidth) {
        // Returns text unchanged when it fits. Otherwise it cuts the text to leave room for "...",
        // so the result, ellipsis included, stays within maxWidth. When there is no room, the
        // result is just "...".
        return this.font.width(text) <= maxWidth ? text
                : this.font.plainSubstrByWidth(text, Math.max(0, maxWidth - this.font.width("..."))) + "...";
    }

    private static List<RecipeRow> buildRows() {
        // Sample rows follow the menu's rule of 2 plus the level at level 0: dismantling gives 2
        // shards, and upgrading to level 1 costs 2 shards. The numeric translation arguments
        // repeat those numbers.
        final List<RecipeRow> rows = new ArrayList<>();
        rows.add(new RecipeRow(Component.translatable("gui.grandia_dungeons.recipe_disassemble_wand"),
                List.of(wand(0)), shards(2),
                Component.translatable("gui.grandia_dungeons.recipe_wand_disassemble", 0, 2),
                Component.translatable("gui.grandia_dungeons.recipe_disassemble_formula")));
        rows.add(new RecipeRow(Component.translatable("gui.grandia_dungeons.recipe_disassemble_staff"),
                List.of(staff(0)), shards(2),
                Component.translatable("gui.grandia_dungeons.recipe_staff_disassemble", 0, 2),
                Component.translatable("gui.grandia_dungeons.recipe_disassemble_formula")));
        rows.add(new RecipeRow(Component.translatable("gui.grandia_dungeons.recipe_upgrade_wand"),
                List.of(wand(0), shards(2)), wand(1),
                Component.translatable("gui.grandia_dungeons.recipe_wand_upgrade", 0, 2, 1),
                Component.translatable("gui.grandia_dungeons.recipe_upgrade_formula")));
        rows.add(new RecipeRow(Component.translatable("gui.grandia_dungeons.recipe_upgrade_staff"),
                List.of(staff(0), shards(2)), staff(1),
                Component.translatable("gui.grandia_dungeons.recipe_staff_upgrade", 0, 2, 1),
                Component.translatable("gui.grandia_dungeons.recipe_upgrade_formula")));
        rows.add(new RecipeRow(Component.translatable("gui.grandia_dungeons.recipe_upgrade"),
                List.of(new ItemStack(GrandiaItems.SEED_OF_HEALING.get(), 3)),
                new ItemStack(GrandiaItems.POTION_OF_HEALING.get()),
                Component.translatable("gui.grandia_dungeons.recipe_seed_potion"),
                Component.translatable("gui.grandia_dungeons.recipe_seed_potion_desc")));
        return rows;
    }

    private static ItemStack wand(final int upgrade) {
        // Display stack prepared through the same loot routine as real items, at the given upgrade
        // level.
        final ItemStack stack = new ItemStack(GrandiaItems.WAND_OF_MAGIC_MISSILE.get());
        GrandiaEquipment.prepareGrandiaLoot(stack, "wand", 10, upgrade, false);
        return stack;
    }

    private static ItemStack staff(final int upgrade) {
        final ItemStack stack = new ItemStack(GrandiaItems.MAGE_STARTER_STAFF.get());
        GrandiaEquipment.prepareGrandiaLoot(stack, "staff", 10, upgrade, true);
        return stack;
    }

    private static ItemStack shards(final int count) {
        return new ItemStack(GrandiaItems.CURSED_SHARD.get(), count);
    }

    /**
     * One recipe line: a title, input stacks drawn left to right, the output after the arrow, a
     * one-line formula and a description cut to two lines.
     */
    private record RecipeRow(Component title, List<ItemStack> inputs, ItemStack output, Component formula, Component description) {
    }

    /**
     * Top-left corner of a drawn slot; the hover area is SLOT pixels square.
     */
    private record ItemHover(ItemStack stack, int x, int y) {
    }
}
