/*
 * Shows a full-screen menu for choosing a subclass of one class, and sends the choice to the
 * server. Each frame it draws a title, then one card per subclass of the clamped class index. Each
 * card has an icon (the subclass texture, or an item if that texture is absent), a shrunk-to-fit
 * name, clipped description and bonus text, and a choose button. Card and button rectangles are
 * recomputed from the current screen size on every render and click, so drawing and hit-testing
 * use the same geometry. A button click sends the subclass id, sets allowClose and closes the
 * screen; until then onClose does nothing.
 */
package ru.rensafen.dungeons.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaSubclass;
import ru.rensafen.dungeons.network.SelectSubclassPayload;

public final class GrandiaSubclassChoiceScreen extends Screen {
	/**
	 * Colors are ARGB; the backdrop is black with an alpha of 0xD0, so the world stays faintly
	 * visible behind it.
	 */
	private static final int BG = 0xD0000000;
	private static final int TEXT = 0xFFF1E3C1;
	private static final int TEXT_ACCENT = 0xFFE7C56C;
	private static final int TEXT_MUTED = 0xFFB8AB91;

	private static final ResourceLocation CARD_AVAILABLE_TEXTURE = texture("available.png");
	private static final ResourceLocation CARD_SELECTED_TEXTURE = texture("selected.png");
	private static final ResourceLocation BUTTON_NORMAL_TEXTURE = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/trader_buy_normal.png");
	private static final ResourceLocation BUTTON_HOVER_TEXTURE = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/trader_buy_hover.png");

	/**
	 * Source pixel sizes of each texture, passed to GrandiaGuiRender.blit as the texture size next
	 * to the on-screen size.
	 */
	private static final int CARD_TEX_W = 1122;
	private static final int CARD_TEX_H = 1402;
	private static final int BUTTON_TEX_W = 618;
	private static final int BUTTON_TEX_H = 131;
	private static final int SUBCLASS_TEX_W = 1000;
	private static final int SUBCLASS_TEX_H = 1500;

	/**
	 * Always a valid index into GrandiaClass.values(), because updateState clamps it.
	 */
	private int classIndex;
	private boolean forced;
	/**
	 * Becomes true only when a choose button is clicked, and gates both onClose and the Escape
	 * key.
	 */
	private boolean allowClose;
	/**
	 * Card index drawn with the selected texture; a left click inside a card sets it.
	 */
	private int selectedIndex;

	public GrandiaSubclassChoiceScreen(int classIndex, boolean forced) {
		super(Component.translatable("screen.grandia_dungeons.subclass.title"));
		updateState(classIndex, forced);
	}

	/**
	 * Also serves to reuse an open screen for another class, so every field is reset here,
	 * including the close lock and the selection.
	 */
	public void updateState(int classIndex, boolean forced) {
		// With five classes, for example, an index of 7 becomes 4 and -1 becomes 0.
		this.classIndex = Math.max(0, Math.min(GrandiaClass.values().length - 1, classIndex));
		this.forced = forced;
		this.allowClose = false;
		this.selectedIndex = 0;
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		guiGraphics.fill(0, 0, width, height, BG);

		String title = tr("screen.grandia_dungeons.subclass.title");
		String subtitle = tr("screen.grandia_dungeons.subclass.subtitle");
		guiGraphics.drawString(font, title, (width - font.width(title)) / 2, 24, TEXT_ACCENT, true);
		guiGraphics.drawString(font, subtitle, (width - font.width(subtitle)) / 2, 42, TEXT_MUTED, false);

		List<GrandiaSubclass> subclasses = subclasses();
		for (int i = 0; i < subclasses.size(); i++) {
			renderCard(guiGraphics, mouseX, mouseY, subclasses.get(i), i);
		}
	}

	/**
	 * Draws in order: card, icon, name, text, button, so each later part paints over the earlier
	 * ones.
	 */
	private void renderCard(GuiGraphics guiGraphics, int mouseX, int mouseY, GrandiaSubclass subclass, int index) {
		int[] rect = getCardRect(index);
		boolean selected = selectedIndex == index;
		boolean hovered = inside(mouseX, mouseY, rect);

		// A hovered card uses the selected texture too, so the highlight follows the mouse.
		GrandiaGuiRender.blit(guiGraphics, selected || hovered ? CARD_SELECTED_TEXTURE : CARD_AVAILABLE_TEXTURE,
				rect[0], rect[1], rect[2], rect[3],
				CARD_TEX_W, CARD_TEX_H);

		int[] button = getButtonRect(index);
		// Icon height is a quarter of the card height, clamped to 40..96. For example, a 330-high
		// card gives 82 and a 196-high one 49.
		int iconH = Math.min(96, Math.max(40, rect[3] / 4));
		// Keeps the 2:3 shape of the subclass art: an 82-high icon is 82 × 1000 / 1500 = 54.67,
		// rounded to 55 wide.
		int iconW = Math.round(iconH * ((float) SUBCLASS_TEX_W / (float) SUBCLASS_TEX_H));
		int iconX = rect[0] + rect[2] / 2 - iconW / 2;
		int iconY = rect[1] + 14;
		ResourceLocation subclassTexture = subclassTexture(subclass);
		// Asks the resource manager on every frame for every card, so adding the png in a resource
		// pack switches the card from item to art.
		if (hasTexture(subclassTexture)) {
			GrandiaGuiRender.blit(guiGraphics, subclassTexture, iconX, iconY, iconW, iconH, SUBCLASS_TEX_W, SUBCLASS_TEX_H);
		} else {
			ItemStack icon = placeholderIcon(subclass);
			// Items render 16 pixels square, so subtracting 8 centres the item in the icon area.
			guiGraphics.renderItem(icon, rect[0] + rect[2] / 2 - 8, iconY + iconH / 2 - 8);
		}

		int nameY = iconY + iconH + 6;
		String name = tr("subclass.grandia_dungeons." + subclass.id() + ".name");
		drawCentered(guiGraphics, name, rect[0] + rect[2] / 2, nameY, TEXT_ACCENT, true, rect[2] - 20);

		// The text column is the card less a margin of max(42, width / 5) on each side, clamped to
		// 104..136: a 260-wide card gives 260 − 104 = 156, clamped to 136, and a 170-wide card
		// gives 86, raised to 104.
		int innerLeft = rect[0] + Math.max(42, rect[2] / 5);
		int innerRight = rect[0] + rect[2] - Math.max(42, rect[2] / 5);
		int textWidth = Math.max(104, Math.min(136, innerRight - innerLeft));
		int textX = rect[0] + rect[2] / 2 - textWidth / 2;
		// A card shorter than 260 closes the gaps around its text, so the text still fits.
		boolean compact = rect[3] < 260;
		int textTop = nameY + (compact ? 14 : 50);
		int textBottom = button[1] - (compact ? 6 : 24);
		int lineStep = font.lineHeight + 2;
		// Splits the text area into lines. With a step of 11 and 110 pixels, maxLines is 10, the
		// description gets min(4, max(2, 3)) = 3 and the bonus gets 10 − 3 − 1 = 6, leaving one
		// line for the gap between them.
		int maxLines = Math.max(2, (textBottom - textTop) / lineStep);
		int descLines = Math.min(4, Math.max(2, maxLines / 3));
		int bonusLines = Math.max(1, maxLines - descLines - 1);

		// Clips both text blocks to the band between textTop and textBottom, so overflow cannot
		// cover the button; the max keeps the box at least one pixel high.
		guiGraphics.enableScissor(textX - 2, textTop, textX + textWidth + 2, Math.max(textTop + 1, textBottom));
		int used = drawWrappedCentered(guiGraphics, tr("subclass.grandia_dungeons." + subclass.id() + ".desc"), textX, textTop, textWidth, TEXT_MUTED, descLines);
		// The bonus starts 14 pixels below the pixels the description used; if the description
		// drew nothing, that is textTop + 14.
		drawWrappedCentered(guiGraphics, tr("subclass.grandia_dungeons." + subclass.id() + ".bonus"), textX, textTop + used + 14, textWidth, TEXT, bonusLines);
		guiGraphics.disableScissor();

		boolean buttonHovered = inside(mouseX, mouseY, button);
		GrandiaGuiRender.blit(guiGraphics, buttonHovered ? BUTTON_HOVER_TEXTURE : BUTTON_NORMAL_TEXTURE, button[0], button[1], button[2], button[3],
				BUTTON_TEX_W, BUTTON_TEX_H);
		String choose = tr("button.grandia_dungeons.choose_subclass");
		guiGraphics.drawString(font, choose, button[0] + (button[2] - font.width(choose)) / 2, button[1] + (button[3] - font.lineHeight) / 2,
				buttonHovered ? 0xFFF8E2A5 : TEXT_ACCENT, true);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Other buttons are swallowed by returning true, so they do nothing else on this screen.
		if (button != 0) {
			return true;
		}

		List<GrandiaSubclass> subclasses = subclasses();
		// The card test comes first and the button lies inside its card, so a button click also
		// selects that card before sending.
		for (int i = 0; i < subclasses.size(); i++) {
			if (inside(mouseX, mouseY, getCardRect(i))) {
				selectedIndex = i;
			}
			if (inside(mouseX, mouseY, getButtonRect(i))) {
				PacketDistributor.sendToServer(new SelectSubclassPayload(subclasses.get(i).id()));
				allowClose = true;
				// allowClose is set just before this, so that an onClose request after the choice
				// is not blocked.
				Minecraft.getInstance().setScreen(null);
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean shouldCloseOnEsc() {
		// Escape works only after a choice and never for a forced choice.
		return allowClose && !forced;
	}

	@Override
	public void onClose() {
		// Refuses every close request until a subclass has been chosen, so the player cannot
		// dismiss the menu without choosing.
		if (allowClose) {
			super.onClose();
		}
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running beneath the menu.
		return false;
	}

	private List<GrandiaSubclass> subclasses() {
		return GrandiaSubclass.forClass(GrandiaClass.values()[classIndex]);
	}

	private int[] getCardRect(int index) {
		// Card width is half of (width − 90), clamped to 170..260: a 480-wide screen gives 195.
		int cardW = Math.min(260, Math.max(170, (width - 90) / 2));
		// Card height is the height less 130, clamped to 260..330, but never more than the height
		// less 74, so the card ends 8 above the bottom: a height of 270 gives 196.
		int cardH = Math.min(height - 74, Math.min(330, Math.max(260, height - 130)));
		int gap = 28;
		int totalW = cardW * 2 + gap;
		// Centres a row two cards wide with a 28-pixel gap: index 0 is the left card and index 1
		// the right.
		int x = (width - totalW) / 2 + index * (cardW + gap);
		// At least 66 keeps the cards below the title at 24 and the subtitle at 42: a height of
		// 270 with 196-high cards gives 37, raised to 66.
		int y = Math.max(66, (height - cardH) / 2);
		return new int[] { x, y, cardW, cardH };
	}

	/**
	 * The button is centred, at most 150 wide and 42 narrower than the card, and runs from 48 to
	 * 14 above the card bottom: a 170-wide card gets a 128-wide button.
	 */
	private int[] getButtonRect(int index) {
		int[] card = getCardRect(index);
		int w = Math.min(150, card[2] - 42);
		int h = 34;
		return new int[] { card[0] + (card[2] - w) / 2, card[1] + card[3] - 48, w, h };
	}

	/**
	 * Returns the pixel height it drew (lines × (lineHeight + 2)), or 0 when nothing was drawn;
	 * lines past maxLines are dropped without any marker.
	 */
	private int drawWrappedCentered(GuiGraphics guiGraphics, String text, int x, int y, int maxWidth, int color, int maxLines) {
		if (text == null || text.isBlank() || maxLines <= 0) {
			return 0;
		}
		// Newlines and whitespace runs become single spaces, so the translation's own line breaks
		// do not affect wrapping.
		String cleaned = text.replace('\n', ' ').replaceAll("\\s+", " ").trim();
		// A lone hyphen or dash counts as empty text, so it takes no space.
		if (cleaned.equals("-") || cleaned.equals("—")) {
			return 0;
		}

		// Wraps at no less than 48 pixels, even if a smaller width is passed.
		List<FormattedCharSequence> lines = font.split(Component.literal(cleaned), Math.max(48, maxWidth));
		int limit = Math.min(maxLines, lines.size());
		int lineStep = font.lineHeight + 2;
		int centerX = x + maxWidth / 2;
		for (int i = 0; i < limit; i++) {
			FormattedCharSequence line = lines.get(i);
			int lineX = centerX - font.width(line) / 2;
			guiGraphics.drawString(font, line, lineX, y + i * lineStep, color, false);
		}
		return limit * lineStep;
	}

	/**
	 * I18n.get returns text starting "Format error: " when formatting the entry fails; the raw
	 * entry is used instead, and then "%%" is reduced to "%" by hand because that raw text was
	 * never formatted.
	 */
	private String tr(String key) {
		String value = I18n.get(key);
		if (value.startsWith("Format error: ")) {
			value = Language.getInstance().getOrDefault(key);
		}
		return value.replace("%%", "%");
	}

	/**
	 * Shrinks only, never enlarges: a 150-wide name with maxWidth 100 gets a scale of 0.667.
	 * Coordinates are divided by the scale because the pose multiplies them back: centreX 200
	 * becomes 300 − 75 = 225, which lands at 150 to 250 on screen.
	 */
	private void drawCentered(GuiGraphics guiGraphics, String text, int centerX, int y, int color, boolean shadow, int maxWidth) {
		float scale = Math.min(1.0F, (float) maxWidth / Math.max(1, font.width(text)));
		guiGraphics.pose().pushPose();
		guiGraphics.pose().scale(scale, scale, 1.0F);
		guiGraphics.drawString(font, text, Math.round(centerX / scale) - font.width(text) / 2, Math.round(y / scale), color, shadow);
		guiGraphics.pose().popPose();
	}

	/**
	 * Fallback icons for cards without subclass art; any subclass not listed gets a book.
	 */
	private ItemStack placeholderIcon(GrandiaSubclass subclass) {
		return switch (subclass) {
			case BATTLEMAGE -> new ItemStack(Items.BLAZE_ROD);
			case WARLOCK, SOUL_REAPER -> new ItemStack(Items.ENDER_PEARL);
			case BERSERKER -> new ItemStack(Items.IRON_AXE);
			case GUARDIAN, TEMPLAR -> new ItemStack(Items.SHIELD);
			case CRUSADER -> new ItemStack(Items.GOLDEN_SWORD);
			case SHADOW_ASSASSIN -> new ItemStack(Items.IRON_SWORD);
			case FREERUNNER -> new ItemStack(Items.FEATHER);
			case BEASTMASTER -> new ItemStack(Items.LEAD);
			case SWARM_CALLER -> new ItemStack(Items.HONEYCOMB);
			case BONE_LORD -> new ItemStack(Items.BONE);
			case SNIPER -> new ItemStack(Items.BOW);
			case WARDEN -> new ItemStack(Items.CROSSBOW);
			default -> new ItemStack(Items.BOOK);
		};
	}

	private static ResourceLocation subclassTexture(GrandiaSubclass subclass) {
		return ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/subclass/" + subclass.id() + ".png");
	}

	/**
	 * Reports true only when the resource manager holds the file, and false while no Minecraft
	 * instance exists.
	 */
	private static boolean hasTexture(ResourceLocation texture) {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft != null && minecraft.getResourceManager().getResource(texture).isPresent();
	}

	/**
	 * Edges count as inside on all four sides; the 28-pixel gap keeps the two cards' areas apart.
	 */
	private boolean inside(double mouseX, double mouseY, int[] rect) {
		return mouseX >= rect[0] && mouseX <= rect[0] + rect[2]
				&& mouseY >= rect[1] && mouseY <= rect[1] + rect[3];
	}

	private static ResourceLocation texture(String fileName) {
		return ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/class_select/" + fileName);
	}
}
