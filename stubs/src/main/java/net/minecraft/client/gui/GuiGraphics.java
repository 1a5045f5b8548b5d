// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;

/**
 * Draws nothing. It records the text drawn (and the items), where it lands on the screen, so a
 * screen or the HUD can be read as text. Text that lands outside the screen or the scissor box is
 * not visible and is not recorded; a shadow copy drawn one pixel down-right just before the same
 * text is replaced by it.
 */
public class GuiGraphics {
    /** A piece of text as drawn, with its screen position. */
    public record Text(String text, int x, int y) {
    }

    /** An item as drawn, with its screen position. */
    public record DrawnItem(ItemStack stack, int x, int y) {
    }

    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final Deque<float[]> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private int lastRawX;
    private int lastRawY;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.width = guiWidth;
        this.height = guiHeight;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Everything recorded, in draw order. */
    public List<Text> recordedText() {
        return texts;
    }

    /** The plain strings recorded, in draw order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Text t : texts) {
            out.add(t.text());
        }
        return out;
    }

    public List<DrawnItem> items() {
        return items;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        float[] a = screenBox(x1, y1, x2, y2);
        float[] top = scissors.peek();
        if (top != null) {
            a = new float[] {Math.max(a[0], top[0]), Math.max(a[1], top[1]), Math.min(a[2], top[2]), Math.min(a[3], top[3])};
        }
        scissors.push(a);
    }

    public void disableScissor() {
        scissors.poll();
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null || text.isEmpty()) {
            return x;
        }
        record(text, x, y, font.width(text), font.lineHeight);
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? null : text.text(), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? null : text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        float[] box = screenBox(x, y, x + 16, y + 16);
        if (visible(box)) {
            items.add(new DrawnItem(stack, Math.round(box[0]), Math.round(box[1])));
        }
    }

    /** The stack count when it is not 1, then the item decorators registered for the item. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        if (stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            pose.pushPose();
            pose.translate(0.0F, 0.0F, 200.0F);
            drawString(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFF, true);
            pose.popPose();
        }
        for (IItemDecorator decorator : RegisterItemDecorationsEvent.decoratorsFor(stack.getItem())) {
            decorator.render(this, font, stack, x, y);
        }
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        recordAlways(text.getString(), mouseX, mouseY);
    }

    /** The stack's tooltip lines as the client player sees them (name, item text, ItemTooltipEvent). */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, stack.getTooltipLines(Item.TooltipContext.EMPTY, Minecraft.getInstance().player, TooltipFlag.NORMAL), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (int i = 0; i < lines.size(); i++) {
            recordAlways(lines.get(i).getString(), mouseX, mouseY + i * 10);
        }
    }

    private void record(String text, int x, int y, int w, int h) {
        float[] box = screenBox(x, y, x + w, y + h);
        if (!visible(box)) {
            return;
        }
        Text entry = new Text(text, Math.round(box[0]), Math.round(box[1]));
        // A shadow copy drawn just before, one pixel down-right, is replaced by the text itself.
        if (!texts.isEmpty() && texts.get(texts.size() - 1).text().equals(text) && lastRawX == x + 1 && lastRawY == y + 1) {
            texts.set(texts.size() - 1, entry);
        } else {
            texts.add(entry);
        }
        lastRawX = x;
        lastRawY = y;
    }

    private void recordAlways(String text, int x, int y) {
        texts.add(new Text(text, x, y));
        lastRawX = Integer.MIN_VALUE;
    }

    private float[] screenBox(float x1, float y1, float x2, float y2) {
        var a = pose.apply(x1, y1);
        var b = pose.apply(x2, y2);
        return new float[] {Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)};
    }

    private boolean visible(float[] box) {
        float[] clip = scissors.peek();
        float minX = clip == null ? 0 : clip[0];
        float minY = clip == null ? 0 : clip[1];
        float maxX = clip == null ? width : clip[2];
        float maxY = clip == null ? height : clip[3];
        return box[2] > minX && box[0] < maxX && box[3] > minY && box[1] < maxY;
    }
}
