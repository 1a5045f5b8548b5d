/*
 * Draws a custom boss health bar at the top centre of the screen from the latest boss bar payload
 * received from the network. update stores one ActiveBossBar from each payload, fixing the boss
 * key and clamping the numbers. render draws that bar each frame from a per-boss BarStyle: a dark
 * background, a cropped health texture and a frame on top, with a name and HP label. If no payload
 * arrives for EXPIRE_MS, render drops the bar and shouldHideVanillaBossBars turns false again.
 */
package ru.rensafen.dungeons.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.network.CustomBossBarPayload;

public final class GrandiaBossBarOverlay {

    /**
     * Time window after the last update during which the bar stays drawn and vanilla boss bars
     * stay hidden.
     */
    private static final long EXPIRE_MS = 1700L;
    private static final int FRAME_W = 280;
    private static final int FRAME_H = 46;
    private static final int FRAME_Y = 10;
    private static final int TEXT_MAX_W = 256;
    private static final float TEXT_SCALE = 0.9f;
    /**
     * Colours are ARGB ints for GuiGraphics fill and drawString.
     */
    private static final int TEXT = 0xFFF1E3C1;
    private static final int TEXT_SHADOW = 0xD0000000;
    private static final int FILL_BACKGROUND = 0x8A13070A;

    /**
     * Boss key to style; filled once by the static block and only read afterwards.
     */
    private static final Map<String, BarStyle> STYLES = new HashMap<>();

    static {
        // Arguments: key, source texture width and height, the health strip's source rect in the
        // hp texture (x, y, w, h), then the on-screen fill rect relative to the frame (x, y, w,
        // h).
        register("supreme_bonescaller", 1774, 887, 45, 370, 1684, 147, 19, 21, 242, 13);
        register("kobolediator", 1774, 887, 102, 371, 1570, 145, 22, 22, 236, 12);
        // This call passes 12 ints, so it takes the overload with separate sizes: frame 2400x480
        // and hp texture 2400x240.
        register("void_blossom", 2400, 480, 2400, 240, 148, 13, 2107, 222, 17, 19, 246, 19);
        register("aptrgangr", 2172, 724, 145, 320, 1880, 94, 22, 21, 234, 14);
        register("spider_matriarch", 2172, 724, 18, 201, 2136, 322, 17, 20, 246, 15);
        register("lord_pumpkinhead", 2172, 724, 46, 191, 2080, 331, 16, 18, 248, 16);
        // The two extra names become the phase-2 textures that isIgnisPhase2 switches to.
        register("ignis", 2172, 724, 163, 228, 1846, 267, 23, 19, 234, 15, "ignis_phase2_frame.png", "ignis_phase2_hp.png");
        register("ender_golem", 2172, 724, 200, 275, 1772, 175, 24, 20, 232, 14);
    }

    /**
     * Single shared slot: each new payload replaces it, and both a hidden payload and expiry set
     * it to null.
     */
    private static ActiveBossBar active;

    private GrandiaBossBarOverlay() {
    }

    public static void update(CustomBossBarPayload payload) {
        if (payload == null || !payload.visible()) {
            active = null;
            return;
        }
        // Trimmed, lower-case keys that match no style fall back to a style picked by floor, so
        // active.bossKey always names a registered style.
        String key = normalizeKey(payload.bossKey());
        if (!STYLES.containsKey(key)) {
            key = fallbackKey(payload.floor());
        }
        // maxHealth is at least 1 so the later division cannot divide by zero, and health and
        // phase cannot go negative; the timestamp drives expiry.
        active = new ActiveBossBar(payload.entityId(), payload.floor(), Math.max(0f, payload.health()),
                Math.max(1f, payload.maxHealth()), key, payload.name(), Math.max(0, payload.bossPhase()),
                System.currentTimeMillis());
    }

    public static boolean shouldHideVanillaBossBars() {
        // Only reads the timestamp; clearing the expired bar is left to render.
        return active != null && System.currentTimeMillis() - active.lastUpdateMs <= EXPIRE_MS;
    }

    public static void render(GuiGraphics gg, DeltaTracker deltaTracker) {
        // Draws only when GrandiaHudOverlay.shouldRender() allows it and a bar is stored.
        if (!GrandiaHudOverlay.shouldRender() || active == null) return;
        long now = System.currentTimeMillis();
        if (now - active.lastUpdateMs > EXPIRE_MS) {
            active = null;
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        BarStyle style = STYLES.getOrDefault(active.bossKey, STYLES.get("supreme_bonescaller"));
        if (style == null) return;
        int screenW = gg.guiWidth();
        // Centres the 280-wide frame, for example a 480-wide GUI gives x = 100.
        int x = (screenW - FRAME_W) / 2;
        int y = FRAME_Y;

        // Example: health 50 of 200 gives progress 0.25.
        float progress = Mth.clamp(active.health / Math.max(1f, active.maxHealth), 0f, 1f);
        ScreenRect fill = fillTarget(style, active);
        boolean ignisPhase2 = isIgnisPhase2(active);
        ResourceLocation hpTexture = ignisPhase2 ? style.phase2Hp : style.hp;
        ResourceLocation frameTexture = ignisPhase2 ? style.phase2Frame : style.frame;
        // Draw order is background, then the cropped health strip, then the frame on top, so the
        // dark fill shows where health is missing and the frame covers the fill's edges.
        gg.fill(x + fill.x, y + fill.y, x + fill.x + fill.width, y + fill.y + fill.height, FILL_BACKGROUND);
        drawTextureProgress(gg, hpTexture, x + fill.x, y + fill.y, fill.width, fill.height, style.hpTexW,
                style.hpTexH, style.fillSource, progress);
        drawTexture(gg, frameTexture, x, y, FRAME_W, FRAME_H, style.frameTexW, style.frameTexH);

        String title = active.name != null && !active.name.isBlank() ? active.name : "Boss";
        int currentHp = Math.max(0, Math.round(active.health));
        int maxHp = Math.max(1, Math.round(active.maxHealth));
        String hpText = currentHp + "/" + maxHp;
        String label = title + "  " + hpText;
        // The label must fit within 256 and within the fill width minus 8, after scaling. For a
        // 232-wide fill the limit is 224, and a label wider than about 249 font pixels (×0.9)
        // falls back to the HP text alone.
        if (font.width(label) * TEXT_SCALE > Math.min(TEXT_MAX_W, fill.width - 8)) {
            label = hpText;
        }
        drawCenteredText(gg, font, label, x + fill.x + fill.width / 2, y + fill.y + fill.height / 2, TEXT_SCALE, TEXT);
    }

    private static ScreenRect fillTarget(BarStyle style, ActiveBossBar active) {
        // For these floor and boss pairs a hard-coded rect replaces the registered target.
        // Supreme_bonescaller on floor 5 uses 24,19,232,13 instead of 19,21,242,13. Any other
        // floor keeps style.fillTarget.
        if (active.floor == 5 && "supreme_bonescaller".equals(active.bossKey)) {
            return new ScreenRect(24, 19, 232, 13);
        }
        if (active.floor == 10 && "void_blossom".equals(active.bossKey)) {
            return new ScreenRect(17, 19, 246, 19);
        }
        if (active.floor == 15 && "aptrgangr".equals(active.bossKey)) {
            return new ScreenRect(22, 20, 234, 17);
        }
        if (active.floor == 20 && "spider_matriarch".equals(active.bossKey)) {
            return new ScreenRect(17, 19, 246, 18);
        }
        if (active.floor == 25 && "lord_pumpkinhead".equals(active.bossKey)) {
            return new ScreenRect(16, 20, 248, 17);
        }
        if (active.floor == 30 && "ender_golem".equals(active.bossKey)) {
            return new ScreenRect(24, 16, 232, 20);
        }
        return style.fillTarget;
    }

    private static boolean isIgnisPhase2(ActiveBossBar active) {
        // Any phase of 1 or more counts as phase 2, and only for the ignis key.
        return active != null && "ignis".equals(active.bossKey) && active.bossPhase >= 1;
    }

    private static void register(String key, int texW, int texH, int fillX, int fillY, int fillW, int fillH,
                                 int targetX, int targetY, int targetW, int targetH) {
        // Frame and hp share one texture size, and phase 2 reuses the normal files, so only ignis
        // differs visually between phases.
        register(key, texW, texH, texW, texH, fillX, fillY, fillW, fillH, targetX, targetY, targetW, targetH,
                key + "_frame.png", key + "_hp.png");
    }

    /** Рамка и заливка в разных разрешениях текстур. */
    private static void register(String key, int frameTexW, int frameTexH, int hpTexW, int hpTexH,
                                 int fillX, int fillY, int fillW, int fillH,
                                 int targetX, int targetY, int targetW, int targetH) {
        register(key, frameTexW, frameTexH, hpTexW, hpTexH, fillX, fillY, fillW, fillH, targetX, targetY, targetW, targetH,
                key + "_frame.png", key + "_hp.png");
    }

    private static void register(String key, int texW, int texH, int fillX, int fillY, int fillW, int fillH,
                                 int targetX, int targetY, int targetW, int targetH,
                                 String phase2Frame, String phase2Hp) {
        register(key, texW, texH, texW, texH, fillX, fillY, fillW, fillH, targetX, targetY, targetW, targetH,
                phase2Frame, phase2Hp);
    }

    /**
     * All overloads end here, storing a single BarStyle per key; a repeated key would overwrite
     * the earlier entry.
     */
    private static void register(String key, int frameTexW, int frameTexH, int hpTexW, int hpTexH,
                                 int fillX, int fillY, int fillW, int fillH,
                                 int targetX, int targetY, int targetW, int targetH,
                                 String phase2Frame, String phase2Hp) {
        STYLES.put(key, new BarStyle(texture(key + "_frame.png"), texture(key + "_hp.png"),
                texture(phase2Frame), texture(phase2Hp),
                frameTexW, frameTexH, hpTexW, hpTexH,
                new SourceRect(fillX, fillY, fillW, fillH), new ScreenRect(targetX, targetY, targetW, targetH)));
    }

    private static ResourceLocation texture(String name) {
        // Every bar texture lives under textures/gui/bossbar/ in the mod's namespace.
        return ResourceLocation.fromNamespaceAndPath(GrandiaDungeons.MODID, "textures/gui/bossbar/" + name);
    }

    private static String normalizeKey(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    private static String fallbackKey(int floor) {
        // Pick by floor range: floor 12 gives kobolediator, floor 0 or below gives
        // supreme_bonescaller, and above 25 gives ignis. Each result is a registered key.
        if (floor <= 5) return "supreme_bonescaller";
        if (floor <= 10) return "void_blossom";
        if (floor <= 15) return "kobolediator";
        if (floor <= 20) return "lord_pumpkinhead";
        if (floor <= 25) return "ender_golem";
        return "ignis";
    }

    private static void drawTexture(GuiGraphics gg, ResourceLocation texture, int x, int y,
                                    int drawW, int drawH, int texW, int texH) {
        GrandiaGuiRender.blit(gg, texture, x, y, drawW, drawH, texW, texH);
    }

    private static void drawTextureProgress(GuiGraphics gg, ResourceLocation texture, int x, int y,
                                            int drawW, int drawH, int texW, int texH, SourceRect source,
                                            float progress) {
        float clamped = Mth.clamp(progress, 0f, 1f);
        // Zero health draws no strip at all. Any positive health draws at least 1 pixel, and full
        // health uses the exact widths so floor rounding cannot trim the last column.
        if (clamped <= 0f) return;
        // Screen width and source width shrink by the same factor. With progress 0.25, a 246-wide
        // fill and a 2107-wide source, this gives floor(61.5) = 61 on screen and floor(526.75) =
        // 526 texels.
        int targetW = clamped >= 1f ? drawW : Math.max(1, Mth.floor(drawW * clamped));
        int srcW = clamped >= 1f ? source.width : Math.max(1, Mth.floor(source.width * clamped));
        // The result is the left part of the strip, stretched to the shortened on-screen width.
        GrandiaGuiRender.blitRegion(gg, texture, x, y, targetW, drawH,
                source.x, source.y, srcW, source.height, texW, texH);
    }

    private static void drawCenteredText(GuiGraphics gg, Font font, String text, int centerX, int centerY, float scale, int color) {
        gg.pose().pushPose();
        // After scaling, every coordinate is multiplied by 0.9, so the centre is divided by the
        // scale first. A centre at 240 becomes about 266.7 before half the text width is taken
        // off.
        gg.pose().scale(scale, scale, 1f);
        float inverse = 1f / scale;
        int x = Math.round(centerX * inverse - font.width(text) / 2f);
        Objects.requireNonNull(font);
        int sy = Math.round(centerY * inverse - font.lineHeight / 2f);
        // The shadow is drawn 1 scaled pixel down and right before the text, so the text covers
        // it.
        gg.drawString(font, text, x + 1, sy + 1, TEXT_SHADOW, false);
        gg.drawString(font, text, x, sy, color, false);
        // Popping restores the pose, so the scale does not leak into later HUD drawing.
        gg.pose().popPose();
    }

    /**
     * Region of the hp texture in that texture's own pixels, cropped by progress.
     */
    private record SourceRect(int x, int y, int width, int height) {
    }

    /**
     * Offset and size in GUI pixels, measured from the frame's top-left corner.
     */
    private record ScreenRect(int x, int y, int width, int height) {
    }

    private record BarStyle(ResourceLocation frame, ResourceLocation hp, ResourceLocation phase2Frame,
                            ResourceLocation phase2Hp, int frameTexW, int frameTexH, int hpTexW, int hpTexH,
                            SourceRect fillSource, ScreenRect fillTarget) {
    }

    /**
     * Snapshot of one payload after clamping; lastUpdateMs is the wall-clock time it arrived.
     */
    private record ActiveBossBar(int entityId, int floor, float health, float maxHealth,
                                 String bossKey, String name, int bossPhase, long lastUpdateMs) {
    }
}
