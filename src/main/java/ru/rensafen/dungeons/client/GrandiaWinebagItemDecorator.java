/*
 * Draws a small "dew/capacity" count over every waterskin item stack, colored green when full, red
 * when empty and white otherwise, and leaves other items untouched.
 */
package ru.rensafen.dungeons.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.item.DewFlaskItem;
import ru.rensafen.dungeons.registry.GrandiaItems;

public enum GrandiaWinebagItemDecorator implements IItemDecorator {
	INSTANCE;

	private static long lastLogMillis;

	@Override
	public boolean render(GuiGraphics guiGraphics, Font font, ItemStack stack, int xOffset, int yOffset) {
		if (!stack.is(GrandiaItems.WATERSKIN.get())) {
			return false;
		}

		int dew = DewFlaskItem.dew(stack);
		int capacity = DewFlaskItem.capacity(stack);
		String text = dew + "/" + capacity;
		// The checks run in order, so a capacity of 0 counts as full (green) even though dew is
		// also 0.
		int color = dew >= capacity ? 0xFF7CFF8A : dew <= 0 ? 0xFFFF7777 : 0xFFFFFFFF;
		guiGraphics.pose().pushPose();
		// Moves to the slot centre, with x + 8 in a 16-pixel slot, and to z 300 so the label draws
		// above the item.
		guiGraphics.pose().translate(xOffset + 8.0F, yOffset + 10.0F, 300.0F);
		guiGraphics.pose().scale(0.52F, 0.52F, 1.0F);
		guiGraphics.drawString(font, text, -font.width(text) / 2, 0, color, true);
		guiGraphics.pose().popPose();

		long now = System.currentTimeMillis();
		// One static timestamp limits this debug line to once per second across all stacks.
		if (now - lastLogMillis > 1000L) {
			lastLogMillis = now;
			GrandiaDungeons.LOGGER.debug("[Grandia] Winebag overlay rendered: dew={}/32", dew);
		}
		return false;
	}
}
