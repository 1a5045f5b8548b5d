/*
 * Client screen for the alchemy menu. It draws a scaled panel background, a centred hotbar strip
 * and a hand-drawn "create" button, and adds a "?" widget that opens the recipe screen with this
 * screen passed to it. Clicks inside the create button's rectangle are sent to the server as
 * inventory button 0 instead of reaching slots, and renderBg picks the button's hover texture by
 * the same rectangle test. Every position is recomputed from leftPos and topPos on each call, so
 * it always follows the current layout.
 */
package ru.rensafen.dungeons.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ru.rensafen.dungeons.client.GrandiaGuiRender;

public final class GrandiaAlchemyScreen extends AbstractContainerScreen<GrandiaAlchemyMenu> {
	private static final ResourceLocation BACKGROUND =
			ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/alchemy_table.png");
	private static final ResourceLocation HOTBAR_BACKGROUND =
			ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/grandia_inventory_hotbar_9slots.png");
	private static final ResourceLocation CREATE_NORMAL =
			ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/alchemy_create_normal.png");
	private static final ResourceLocation CREATE_HOVER =
			ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/buttons/alchemy_create_hover.png");

	/**
	 * Pixel size of the source images, passed to blit so the whole image is scaled into the
	 * requested draw size rather than cropped.
	 */
	private static final int BG_TEX_W = 1477;
	private static final int BG_TEX_H = 800;
	private static final int BUTTON_TEX_W = 618;
	private static final int BUTTON_TEX_H = 131;
	/**
	 * On-screen size of the create button; the hover test in renderBg and the hit test in
	 * mouseClicked both use these bounds, so changing them moves both together.
	 */
	private static final int BUTTON_W = 70;
	private static final int BUTTON_H = 18;
	private static final int RECIPE_BUTTON_SIZE = 18;
	/**
	 * Opaque ARGB colour shared by the title and the create-button label.
	 */
	private static final int TEXT = 0xFFE8DEC8;
	private static final int TITLE_PADDING = 16;
	private Button recipeButton;

	public GrandiaAlchemyScreen(GrandiaAlchemyMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		this.imageWidth = GrandiaAlchemyMenu.IMAGE_WIDTH;
		this.imageHeight = GrandiaAlchemyMenu.IMAGE_HEIGHT;
		this.titleLabelX = 8;
		this.titleLabelY = 7;
		// Pushes the inventory label out of view
		this.inventoryLabelY = 10000;
	}

	@Override
	protected void init() {
		super.init();
		// Built after super.init() has set leftPos and topPos, so recipeButtonX and recipeButtonY
		// read the final layout.
		recipeButton = Button.builder(Component.literal("?"), ignored -> {
			if (this.minecraft != null) {
				this.minecraft.setScreen(new GrandiaAlchemyRecipesScreen(this));
			}
		}).bounds(recipeButtonX(), recipeButtonY(), RECIPE_BUTTON_SIZE, RECIPE_BUTTON_SIZE).build();
		this.addRenderableWidget(recipeButton);
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.render(guiGraphics, mouseX, mouseY, partialTick);
		// Drawn after super.render so the book icon sits on top of the "?" widget; the 1-pixel
		// offset centres a 16-pixel item in the 18-pixel button.
		guiGraphics.renderItem(new ItemStack(Items.BOOK), recipeButtonX() + 1, recipeButtonY() + 1);
		if (recipeButton != null && recipeButton.isHovered()) {
			guiGraphics.renderTooltip(this.font, Component.translatable("gui.grandia_dungeons.alchemy_recipes"), mouseX, mouseY);
		}
		// The recipe tooltip is drawn first, then the normal slot tooltip for whatever stack is
		// under the mouse.
		this.renderTooltip(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
		int x = this.leftPos;
		int y = this.topPos;
		// The panel is always drawn 96 pixels tall, starting PANEL_X pixels from the left edge.
		drawScaledTexture(guiGraphics, BACKGROUND, x + GrandiaAlchemyMenu.PANEL_X, y, GrandiaAlchemyMenu.PANEL_DRAW_W, 96, BG_TEX_W, BG_TEX_H);
		drawScaledTexture(guiGraphics, HOTBAR_BACKGROUND,
				x + GrandiaInventoryMenu.getCenteredHotbarOffsetX(this.imageWidth),
				y + GrandiaAlchemyMenu.HOTBAR_Y,
				GrandiaInventoryMenu.HOTBAR_DRAW_W,
				GrandiaInventoryMenu.HOTBAR_DRAW_H,
				GrandiaInventoryMenu.HOTBAR_RAW_W,
				GrandiaInventoryMenu.HOTBAR_RAW_H);

		int buttonX = buttonX();
		int buttonY = buttonY();
		// Half-open ranges: with an imageWidth of 176, buttonX is leftPos + (176 - 70) / 2 =
		// leftPos + 53, and the pixel at leftPos + 123 is already outside.
		boolean hovered = mouseX >= buttonX && mouseX < buttonX + BUTTON_W && mouseY >= buttonY && mouseY < buttonY + BUTTON_H;
		ResourceLocation buttonTexture = hovered ? CREATE_HOVER : CREATE_NORMAL;
		drawScaledTexture(guiGraphics, buttonTexture, buttonX, buttonY, BUTTON_W, BUTTON_H, BUTTON_TEX_W, BUTTON_TEX_H);

		String label = I18n.get("button.grandia_dungeons.create");
		// The label is cut to 62 pixels (70 - 8) and centred; vertically, with a 9-pixel line
		// height, (18 - 9) / 2 gives a 4-pixel offset after integer division.
		guiGraphics.drawString(this.font, fitText(label, BUTTON_W - 8), buttonX + (BUTTON_W - this.font.width(fitText(label, BUTTON_W - 8))) / 2,
				buttonY + (BUTTON_H - this.font.lineHeight) / 2, TEXT, false);
	}

	@Override
	protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// A blank title falls back to a fixed English name; the text is cut to the width minus 16
		// pixels and centred.
		String titleText = fitText(title.getString().isBlank() ? "Alchemy Table" : title.getString(), this.imageWidth - TITLE_PADDING);
		guiGraphics.drawString(this.font, titleText, (this.imageWidth - this.font.width(titleText)) / 2, this.titleLabelY, TEXT, false);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		int buttonX = buttonX();
		int buttonY = buttonY();
		// The click is consumed even when gameMode is null, so slots under the button never
		// receive it.
		if (mouseX >= buttonX && mouseX < buttonX + BUTTON_W && mouseY >= buttonY && mouseY < buttonY + BUTTON_H) {
			if (this.minecraft != null && this.minecraft.gameMode != null) {
				this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
			}
			return true;
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	private int buttonX() {
		return this.leftPos + (this.imageWidth - BUTTON_W) / 2;
	}

	private int buttonY() {
		return this.topPos + 68;
	}

	private int recipeButtonX() {
		// Right edge of the panel, minus the button size, minus an 8-pixel margin.
		return this.leftPos + GrandiaAlchemyMenu.PANEL_X + GrandiaAlchemyMenu.PANEL_DRAW_W - RECIPE_BUTTON_SIZE - 8;
	}

	private int recipeButtonY() {
		return this.topPos + 10;
	}

	// Truncates text with an ellipsis so it fits into maxWidth pixels
	private String fitText(String text, int maxWidth) {
		if (this.font.width(text) <= maxWidth) {
			return text;
		}
		String suffix = "...";
		int suffixWidth = this.font.width(suffix);
		// plainSubstrByWidth keeps the longest prefix that fits in the space left after the
		// ellipsis; when maxWidth is narrower than "...", the prefix is empty and only the
		// ellipsis is returned.
		return this.font.plainSubstrByWidth(text, Math.max(0, maxWidth - suffixWidth)) + suffix;
	}

	private static void drawScaledTexture(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int drawWidth, int drawHeight, int texWidth, int texHeight) {
		GrandiaGuiRender.blit(guiGraphics, texture, x, y, drawWidth, drawHeight, texWidth, texHeight);
	}
}
