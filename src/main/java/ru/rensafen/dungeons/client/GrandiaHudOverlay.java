/*
 * Draws the client HUD every frame: a scaled action bar image with health, hunger and experience
 * fills, level digits and hotbar items; a top-right minimap with info slabs under it; columns of
 * active effects; floating damage numbers; and an optional coordinate debug panel. render is the
 * single frame entry and calls the five renderers in a fixed order, so each later layer draws over
 * the earlier ones. The minimap keeps one byte grid of tile codes per dungeon floor in static
 * state. The grids are filled by reading blocks around the player or by revealFloorMap, loaded
 * from a per-player properties file the first time a player UUID is seen, and written back with
 * throttling. Damage numbers are queued by addDamageIndicator and removed as they expire while
 * drawing, and client settings come lazily from a JSON file that is read once and then rewritten.
 */
package ru.rensafen.dungeons.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSubclass;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaBlocks;
import ru.rensafen.dungeons.registry.GrandiaItems;

public final class GrandiaHudOverlay {
    /**
     * Pretty printing keeps the rewritten client_ui.json readable by hand, and with HTML escaping
     * off, characters such as '<' are written literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Resolved under the loader's config directory; clientUiConfig reads this file and writes it
     * back.
     */
    private static final Path CLIENT_UI_CONFIG_FILE = FMLPaths.CONFIGDIR.get()
        .resolve("grandia_dungeons")
        .resolve("client_ui.json");

    /**
     * Pixel size of the action bar source image. Every raw coordinate passed to the draw helpers
     * is in this space and is multiplied by the screen scale; at a bar width of 360 the scale is
     * 360 / 1767 ≈ 0.2037, which gives a height of about 113.
     */
    private static final int HUD_W = 1767;
    private static final int HUD_H = 556;
    /**
     * Upper limit on the bar's on-screen width in GUI units; narrower screens use screenWidth - 24
     * instead.
     */
    private static final int ACTION_BAR_MAX_WIDTH = 360;
    /**
     * How many times the selected-slot overlay is drawn over itself so that its translucent alpha
     * builds up.
     */
    private static final int SELECTED_SLOT_OVERLAY_PASSES = 20;
    private static final ResourceLocation HUD_BASE = hud("grandia_hud_empty_9slots_fixed.png");
    private static final ResourceLocation HP_FILL = hud("hp_fill_red_fixed.png");
    private static final ResourceLocation HUNGER_FILL = hud("hunger_fill_orange_fixed.png");
    private static final ResourceLocation XP_FILL = hud("exp_fill_purple_fixed.png");
    private static final ResourceLocation SELECTED_SLOT_01 = hud("slot_01_selected_overlay_ghost.png");
    private static final ResourceLocation SELECTED_SLOT_02 = hud("slot_02_selected_overlay_ghost.png");
    private static final ResourceLocation SELECTED_SLOT_03 = hud("slot_03_selected_overlay_ghost.png");
    private static final ResourceLocation SELECTED_SLOT_04 = hud("slot_04_selected_overlay_ghost.png");
    private static final ResourceLocation SELECTED_SLOT_05 = hud("slot_05_selected_overlay_ghost.png");
    private static final ResourceLocation SELECTED_SLOT_06 = hud("slot_06_selected_overlay_ghost.png");
    private static final ResourceLocation SELECTED_SLOT_07 = hud("slot_07_selected_overlay_ghost.png");
    private static final ResourceLocation SELECTED_SLOT_08 = hud("slot_08_selected_overlay_ghost.png");
    private static final ResourceLocation SELECTED_SLOT_09 = hud("slot_09_selected_overlay_ghost.png");
    /**
     * Indexed by hotbar slot 0 to 8; renderHotbarItems clamps the selected slot to this range
     * before indexing.
     */
    private static final ResourceLocation[] SELECTED_SLOT_OVERLAYS = new ResourceLocation[]{
        SELECTED_SLOT_01,
        SELECTED_SLOT_02,
        SELECTED_SLOT_03,
        SELECTED_SLOT_04,
        SELECTED_SLOT_05,
        SELECTED_SLOT_06,
        SELECTED_SLOT_07,
        SELECTED_SLOT_08,
        SELECTED_SLOT_09
    };
    private static final ResourceLocation LEVEL_DIGITS = hud("level_digits.png");
    private static final ResourceLocation RIGHT_MAP_FRAME = hud("right_map_frame.png");
    private static final ResourceLocation RIGHT_INFO_SLAB = hud("right_info_slab.png");
    private static final ResourceLocation UI_COIN_ICON = hud("ui_coin_icon.png");
    private static final ResourceLocation RIGHT_CHAIN_LEFT = hud("right_chain_left.png");
    private static final ResourceLocation RIGHT_CHAIN_RIGHT = hud("right_chain_right.png");
    private static final ResourceLocation CLASS_WARRIOR = hud("classes/class_warrior.png");
    private static final ResourceLocation CLASS_MAGE = hud("classes/class_mage.png");
    private static final ResourceLocation CLASS_ASSASSIN = hud("classes/class_assassin.png");
    private static final ResourceLocation CLASS_PALADIN = hud("classes/class_paladin.png");
    private static final ResourceLocation CLASS_NECROMANCER = hud("classes/class_necromancer.png");
    private static final ResourceLocation CLASS_HUNTER = hud("classes/class_hunter.png");
    private static final ResourceLocation CLASS_SUMMONER = hud("classes/class_summoner.png");
    private static final ResourceLocation BUFF_EFFECT_FRAME = inventoryUi("buff_effect_frame.png");
    private static final ResourceLocation DEBUFF_EFFECT_FRAME = inventoryUi("debuff_effect_frame.png");
    /**
     * ARGB colours with full alpha, used for normal and highlighted text.
     */
    private static final int TEXT = 0xFFE8DEC8;
    private static final int TEXT_ACCENT = 0xFFE6C47A;

    /**
     * Client copy of the dungeon layout. The origin of floor n is at x = 12000 + (n - 1) * 180, z
     * = 12000, and each floor covers local cells 0 to 126 inclusive, so its grid is 127 by 127. Y
     * 70 is the block layer that is sampled as floor.
     */
    private static final int DUNGEON_BASE_X = 12000;
    private static final int DUNGEON_BASE_Z = 12000;
    private static final int DUNGEON_FLOOR_SPACING = 180;
    private static final int DUNGEON_AREA_SIZE = 126;
    private static final int DUNGEON_FLOOR_Y = 70;
    private static final int DUNGEON_ROOM_HEIGHT = 5;

    /**
     * Tile codes are stored as bytes in the revealed grids and in the save file, so changing a
     * value changes how files that are already saved are read. Code 0 means unknown, and the
     * drawing code skips it.
     */
    private static final int MINIMAP_TILE_EMPTY = 0;
    private static final int MINIMAP_TILE_FLOOR = 1;
    private static final int MINIMAP_TILE_WALL = 2;
    private static final int MINIMAP_TILE_SPECIAL = 3;
    private static final int MINIMAP_TILE_EXIT_DOWN = 4;
    private static final int MINIMAP_TILE_ENTRANCE_UP = 5;
    /**
     * Revealing scans a circle of radius 21 around the player, while the HUD minimap draws a 41 by
     * 41 cell square, which is radius 20 in each direction.
     */
    private static final int MINIMAP_REVEAL_RADIUS = 21;
    private static final int MINIMAP_VIEW_RADIUS = 20;
    /**
     * Maps a floor number to its 127 * 127 grid of tile codes, addressed through minimapIndex. The
     * whole map is cleared when a different player UUID is loaded or when memory is reset.
     */
    private static final Map<Integer, byte[]> MINIMAP_REVEALED = new HashMap<>();
    private static final Path MINIMAP_SAVE_DIR = FMLPaths.GAMEDIR.get().resolve("grandia_dungeons").resolve("minimap");
    /**
     * UUID string of the player whose memory is held in MINIMAP_REVEALED. It is empty before the
     * first load and after a reset made with no player.
     */
    private static String minimapLoadedKey = "";
    /**
     * Set when any stored tile changes and cleared only after a successful write to disk.
     */
    private static boolean minimapDirty;
    /**
     * Value of player.tickCount before which saveMinimapSoon will not write.
     */
    private static int minimapNextSaveTick;
    /**
     * Floor and local cell of the last scan done by updateMinimapMemory. The sentinels -1 and
     * Integer.MIN_VALUE match no real position, so resetting to them forces the next call to
     * rescan.
     */
    private static int minimapLastUpdateFloor = -1;
    private static int minimapLastUpdateLocalX = Integer.MIN_VALUE;
    private static int minimapLastUpdateLocalZ = Integer.MIN_VALUE;

    /**
     * Floor last passed to activateMinimapFloor; moving to a different floor flushes any unsaved
     * changes first.
     */
    private static int minimapVisibleFloor = -1;
    /**
     * Live damage numbers in creation order, oldest first, capped at 12.
     */
    private static final List<DamageIndicator> DAMAGE_INDICATORS = new ArrayList<>();

    private GrandiaHudOverlay() {
    }

    /**
     * True only when both a player and a level exist, the hide-GUI option is off and the player is
     * not in spectator mode.
     */
    public static boolean shouldRender() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.level != null && !minecraft.options.hideGui && !minecraft.player.isSpectator();
    }

    public static void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (!shouldRender()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;

        if (player == null) {
            return;
        }

        Font font = minecraft.font;
        int screenWidth = guiGraphics.guiWidth();
        int screenHeight = guiGraphics.guiHeight();

        // The layers are drawn in this order, so effects sit over the right HUD and the debug
        // crosshair and panel end up on top of everything.
        renderRightHud(guiGraphics, font, player, screenWidth);
        renderGrandiaActionBar(guiGraphics, font, player, screenWidth, screenHeight);
        renderEffectsHud(guiGraphics, font, player, screenWidth, screenHeight);
        renderDamageIndicators(guiGraphics, font, screenWidth, screenHeight);
        renderHudDebug(guiGraphics, font, player, screenWidth, screenHeight);
    }

    /**
     * The config is loaded on the first call. Non-positive amounts are ignored. Ticks become
     * milliseconds at 50 ms each with a floor of one tick, so the default of 20 ticks lasts 1000
     * ms and a configured 0 or a negative value lasts 50 ms.
     */
    public static void addDamageIndicator(int entityId, float amount) {
        ClientUiConfig config = clientUiConfig();
        if (!config.damage_indicator || amount <= 0.0F) {
            return;
        }

        long durationMs = Math.max(1, config.damage_indicator_duration_ticks) * 50L;
        DAMAGE_INDICATORS.add(new DamageIndicator(entityId, amount, System.currentTimeMillis(), durationMs));
        // Removing index 0 drops the oldest entry, which keeps the list at 12 at most.
        if (DAMAGE_INDICATORS.size() > 12) {
            DAMAGE_INDICATORS.remove(0);
        }
    }

    /**
     * Walks the list oldest first and removes expired entries through the iterator, which is what
     * allows removal during the loop. index counts only the live entries, so each newer number
     * sits 10 px higher than the one before it.
     */
    private static void renderDamageIndicators(GuiGraphics gg, Font font, int screenWidth, int screenHeight) {
        long now = System.currentTimeMillis();
        int index = 0;
        for (Iterator<DamageIndicator> iterator = DAMAGE_INDICATORS.iterator(); iterator.hasNext(); ) {
            DamageIndicator indicator = iterator.next();
            long age = now - indicator.createdMs;
            if (age >= indicator.durationMs) {
                iterator.remove();
                continue;
            }

            // Progress runs from 0 to 1 over the lifetime. For example, an entry 500 ms into a
            // 1000 ms life has progress 0.5, has risen 11 px and has alpha 255 - 85 = 170.
            float progress = (float) age / Math.max(1L, indicator.durationMs);
            // Amounts of 10 or more are rounded to whole numbers ("12"); smaller ones keep one
            // decimal, and Locale.ROOT makes the separator a dot ("3.5").
            String text = indicator.amount >= 10.0F
                ? Integer.toString(Math.round(indicator.amount))
                : String.format(Locale.ROOT, "%.1f", indicator.amount);
            // entityId % 5 spreads the numbers of different entities across five columns 8 px
            // apart; a negative id gives a negative remainder and shifts the number left of the
            // base column.
            int x = screenWidth / 2 + 34 + (indicator.entityId % 5) * 8;
            int y = screenHeight / 2 - 34 - Math.round(progress * 22.0F) - index * 10;
            // Fades from 255 toward 85 over the lifetime and is clamped so it never goes below 70.
            int alpha = Mth.clamp(255 - Math.round(progress * 170.0F), 70, 255);
            // The alpha goes in the top byte. The shadow uses the same alpha with black RGB, so it
            // fades together with the text.
            int color = (alpha << 24) | 0xFF6A3A;
            gg.drawString(font, text, x + 1, y + 1, alpha << 24, false);
            gg.drawString(font, text, x, y, color, false);
            index++;
        }
    }

    /**
     * Effects are drawn in two columns left of the minimap, which starts at screenWidth - 132.
     * Buffs go in the column next to the map and debuffs one column further left. Each column
     * stacks up to 6 slots 52 px apart; any effects past that still advance the counter but are
     * not drawn.
     */
    private static void renderEffectsHud(GuiGraphics gg, Font font, LocalPlayer player, int screenWidth, int screenHeight) {
        if (player.getActiveEffects().isEmpty()) {
            return;
        }

        int frame = 48;
        int gap = 4;
        int mapX = screenWidth - 132;
        int mapY = 8;
        int buffX = mapX - frame - gap;
        int debuffX = mapX - frame * 2 - gap * 2;
        int startY = mapY;
        int buffs = 0;
        int debuffs = 0;

        for (MobEffectInstance effect : player.getActiveEffects()) {
            boolean beneficial = effect.getEffect().value().isBeneficial();
            // The post-increment gives the first effect of each kind index 0 and counts every
            // effect, whether or not it is drawn.
            int index = beneficial ? buffs++ : debuffs++;
            if (index >= 6) {
                continue;
            }
            int x = beneficial ? buffX : debuffX;
            int y = startY + index * (frame + gap);
            renderEffectSlot(gg, font, effect, x, y, frame, beneficial);
        }
    }

    /**
     * Draws the 56 px frame texture scaled to frame size, then the effect's 22 px atlas sprite at
     * offset 13,12. If looking up or drawing the sprite throws anything, a solid square in a buff
     * or debuff colour is drawn instead. The remaining time is drawn centred below the icon.
     */
    private static void renderEffectSlot(GuiGraphics gg, Font font, MobEffectInstance effect, int x, int y, int frame, boolean beneficial) {
        ResourceLocation frameTexture = beneficial ? BUFF_EFFECT_FRAME : DEBUFF_EFFECT_FRAME;
        drawScaledTexture(gg, frameTexture, x, y, frame, frame, 56, 56);

        Minecraft minecraft = Minecraft.getInstance();
        try {
            TextureAtlasSprite sprite = minecraft.getMobEffectTextures().get(effect.getEffect());
            gg.blit(x + 13, y + 12, 0, 22, 22, sprite);
        } catch (Throwable ignored) {
            int color = beneficial ? 0xFF35D7B2 : 0xFFD45A5A;
            gg.fill(x + 15, y + 14, x + 33, y + 32, color);
        }

        String timer = formatEffectDuration(effect);
        float textScale = 0.62F;
        gg.pose().pushPose();
        gg.pose().scale(textScale, textScale, 1.0F);
        // Drawing happens inside a pose scaled by 0.62, so screen positions are divided by the
        // scale. For example, with x = 100 and frame 48 the centre 124 becomes 200 in scaled
        // units, and half the text width is then subtracted.
        int tx = Math.round((x + frame / 2.0F) / textScale - font.width(timer) / 2.0F);
        int ty = Math.round((y + 38) / textScale);
        gg.drawString(font, timer, tx + 1, ty + 1, 0xB0000000, false);
        gg.drawString(font, timer, tx, ty, TEXT, false);
        gg.pose().popPose();
    }

    /**
     * A negative duration, or one above 72000 ticks (an hour), shows ∞. Otherwise the text is
     * whole seconds, and 60 seconds or more show as m:ss; for example 1500 ticks is 75 s, which
     * shows "1:15", and 900 ticks shows "45".
     */
    private static String formatEffectDuration(MobEffectInstance effect) {
        int ticks = effect.getDuration();
        if (ticks < 0 || ticks > 72_000) {
            return "∞";
        }
        int seconds = Math.max(0, ticks / 20);
        if (seconds >= 60) {
            return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
        }
        return Integer.toString(seconds);
    }

    /**
     * Shown only when player data flags HUD debug for this UUID. Raw window mouse coordinates are
     * converted to GUI units by the ratio of GUI size to window size; for example, with a 1920 px
     * window and a 480-unit GUI the ratio is 0.25, so a mouse x of 800 becomes 200.
     */
    private static void renderHudDebug(GuiGraphics gg, Font font, LocalPlayer player, int screenWidth, int screenHeight) {
        if (!GrandiaPlayerData.isHudDebug(player.getUUID())) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        double mouseXRaw = minecraft.mouseHandler.xpos();
        double mouseYRaw = minecraft.mouseHandler.ypos();

        double scaleX = screenWidth / (double) minecraft.getWindow().getScreenWidth();
        double scaleY = screenHeight / (double) minecraft.getWindow().getScreenHeight();
        int mouseX = Mth.floor(mouseXRaw * scaleX);
        int mouseY = Mth.floor(mouseYRaw * scaleY);

        // Repeats the layout maths of renderGrandiaActionBar so that the raw coordinates it
        // reports match where the bar is really drawn; the two must be kept in step.
        int targetW = Math.min(screenWidth - 24, ACTION_BAR_MAX_WIDTH);
        float hudScale = targetW / (float) HUD_W;
        int targetH = Math.round(HUD_H * hudScale);
        int hudX = (screenWidth - targetW) / 2;
        int hudY = screenHeight - targetH + 18;

        int rightX = screenWidth - 132;
        int rightY = 8;
        int mapSize = 122;
        int slabsY = rightY + mapSize + 4;

        String hudRaw = "HUD raw: -";
        // Inverting the layout, raw = (mouse - origin) / scale gives a pixel in the 1767x556
        // image, the same space as the rawX, rawY and centre arguments used by the bar draw calls.
        if (mouseX >= hudX && mouseX <= hudX + targetW && mouseY >= hudY && mouseY <= hudY + targetH) {
            int rawX = Math.round((mouseX - hudX) / hudScale);
            int rawY = Math.round((mouseY - hudY) / hudScale);
            hudRaw = "HUD raw: " + rawX + ", " + rawY;
        }

        String rightRaw = "Right raw: -";
        // The right-side area runs from the top of the map to the bottom of the three 18 px slabs,
        // which is slabsY + 54.
        if (mouseX >= rightX && mouseX <= rightX + mapSize && mouseY >= rightY && mouseY <= slabsY + 54) {
            rightRaw = "Right: " + (mouseX - rightX) + ", " + (mouseY - rightY);
        }

        int lineColor = 0x80B05CFF;
        gg.fill(mouseX, 0, mouseX + 1, screenHeight, lineColor);
        gg.fill(0, mouseY, screenWidth, mouseY + 1, lineColor);

        // Keeps the 160x52 panel inside the right and bottom edges and at least 4 px from the left
        // and top.
        int panelX = Math.min(mouseX + 10, screenWidth - 160);
        int panelY = Math.min(mouseY + 10, screenHeight - 58);
        if (panelX < 4) panelX = 4;
        if (panelY < 4) panelY = 4;

        gg.fill(panelX - 4, panelY - 4, panelX + 156, panelY + 48, 0xD0000000);
        gg.fill(panelX - 4, panelY - 4, panelX + 156, panelY - 3, 0xFF8D5CFF);
        drawTextShadow(gg, font, "Mouse: " + mouseX + ", " + mouseY, panelX, panelY, TEXT);
        drawTextShadow(gg, font, hudRaw, panelX, panelY + 12, TEXT_ACCENT);
        drawTextShadow(gg, font, rightRaw, panelX, panelY + 24, 0xFFD2B0FF);
        drawTextShadow(gg, font, "Scale: " + String.format(Locale.ROOT, "%.4f", hudScale), panelX, panelY + 36, 0xFFB7A8D8);
    }

    /**
     * The bar is min(screenWidth - 24, 360) wide, scaled from the 1767 px image, centred
     * horizontally, and pushed 18 px down so its bottom rows fall off screen. On a 480x270 GUI:
     * targetW 360, scale ≈ 0.2037, targetH 113, x 60, y 175.
     */
    private static void renderGrandiaActionBar(GuiGraphics gg, Font font, LocalPlayer player, int screenWidth, int screenHeight) {
        int targetW = Math.min(screenWidth - 24, ACTION_BAR_MAX_WIDTH);
        float scale = targetW / (float) HUD_W;
        int targetH = Math.round(HUD_H * scale);
        int x = (screenWidth - targetW) / 2;
        int y = screenHeight - targetH + 18;

        // Health is rounded up so that half a point shows as 1, and max health is kept at 1 or
        // more so the fill fraction never divides by zero.
        int hp = Mth.ceil(player.getHealth());
        int maxHp = Math.max(1, Mth.ceil(player.getMaxHealth()));
        int hunger = GrandiaPlayerData.getHunger(player.getUUID());
        GrandiaPlayerData.ensure(player.getUUID());
        int level = GrandiaPlayerData.getLevel(player.getUUID());
        int exp = GrandiaPlayerData.getExp(player.getUUID());
        int expNeed = GrandiaPlayerData.getExpNeed(player.getUUID());
        int points = GrandiaPlayerData.getSkillPoints(player.getUUID());
        GrandiaClass grandiaClass = GrandiaPlayerData.getGrandiaClass(player.getUUID());
        GrandiaSubclass subclass = GrandiaPlayerData.getSubclass(player.getUUID());

        // The base image goes first because the icon, fills, text and hotbar are all layered on
        // top of it.
        drawRawTexture(gg, HUD_BASE, x, y, scale, 0, 0, HUD_W, HUD_H, HUD_W, HUD_H);

        // Empty bars are baked into the HUD image. Draw filled overlays only.
        // Fill only the currently visible part of the bar: the right side must not be revealed early.
        renderClassOrSubclassIcon(gg, x, y, scale, grandiaClass, subclass);

        // Health bar  (центр: 476, 155)
        drawRawFill(gg, HP_FILL, x, y, scale, 371, 150, 210, 30, hp / (float) maxHp, 210, 30);

        // Hunger bar  (центр: 748, 155)
        drawRawFill(gg, HUNGER_FILL, x, y, scale, 635, 150, 223, 30, hunger / 100.0f, 435, 31);

        // XP / level bar (центр: 1428, 154)
        drawRawFill(gg, XP_FILL, x, y, scale, 1210, 150, 435, 31, exp / (float) expNeed, 223, 30);

        // Labels come from translation keys, and the numbers are appended after a space; hunger is
        // shown out of a fixed 100, which matches the hunger / 100 fill fraction.
        String hpText = I18n.get("hud.grandia_dungeons.hp") + " " + hp + "/" + maxHp;
        String hungerText = I18n.get("hud.grandia_dungeons.hunger") + " " + hunger + "/100";
        String expText = I18n.get("hud.grandia_dungeons.exp") + " " + exp + "/" + expNeed;

        // Текст по центру баров; масштаб 0.54 / 0.56 / 0.72 для HP, Hunger и опыта.
        drawCenteredRawText(gg, font, hpText, x, y, scale, 476, 155, 0.54f, 0xFFFFFFFF);
        drawCenteredRawText(gg, font, hungerText, x, y, scale, 748, 155, 0.56f, 0xFFFFFFFF);
        drawCenteredRawText(gg, font, expText, x, y, scale, 1428, 154, 0.72f, 0xFFFFFFFF);
        // The level is drawn with sprite digits from the digit sheet rather than with the font.
        renderLevelDigits(gg, x, y, scale, level);
        // The skill point count is centred at raw 1113,154 with a text scale of 0.82 in the accent
        // colour.
        drawCenteredRawText(gg, font, String.valueOf(points), x, y, scale, 1113, 154, 0.82f, TEXT_ACCENT);

        // The hotbar is drawn last in the bar so that the selected-slot overlay and the items sit
        // above every other bar element.
        renderHotbarItems(gg, font, player, x, y, scale);
    }

    /**
     * The subclass texture is used only when a subclass is set and the resource manager actually
     * has that file; otherwise the class icon is used. The whole 512x512 source is drawn into the
     * raw 196x210 box at 103,141.
     */
    private static void renderClassOrSubclassIcon(GuiGraphics gg, int x, int y, float scale, GrandiaClass grandiaClass, GrandiaSubclass subclass) {
        ResourceLocation texture = subclass != GrandiaSubclass.NONE
            ? subclassHudTexture(subclass)
            : null;
        if (texture == null || !hasTexture(texture)) {
            texture = classIconTexture(grandiaClass);
        }

        // Поле иконки в центре кости (103, 141, 196x210).
        drawRawTextureRegion(gg, texture, x, y, scale, 103, 141, 196, 210, 0, 0, 512, 512, 512, 512);
    }

    /**
     * Switch expression over the enum with no default, so adding a GrandiaClass constant without a
     * case here stops compilation.
     */
    private static ResourceLocation classIconTexture(GrandiaClass grandiaClass) {
        return switch (grandiaClass) {
            case WARRIOR -> CLASS_WARRIOR;
            case MAGE -> CLASS_MAGE;
            case ASSASSIN -> CLASS_ASSASSIN;
            case PALADIN -> CLASS_PALADIN;
            case NECROMANCER -> CLASS_NECROMANCER;
            case HUNTER -> CLASS_HUNTER;
            case SUMMONER -> CLASS_SUMMONER;
        };
    }

    /**
     * The path is built from the subclass id and may not exist; renderClassOrSubclassIcon checks
     * it with hasTexture before drawing.
     */
    private static ResourceLocation subclassHudTexture(GrandiaSubclass subclass) {
        return ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/subclass/hud/" + subclass.id() + ".png");
    }

    /**
     * Asks the resource manager on every call, which means every frame for a player with a
     * subclass.
     */
    private static boolean hasTexture(ResourceLocation texture) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.getResourceManager().getResource(texture).isPresent();
    }

    /**
     * centersX are the slot centres in raw image pixels, and all slots are centred on raw y 326.
     * Item scale is scale * 3.75 clamped to 0.90..1.15; at scale 0.2037 that is 0.764, which is
     * clamped up to 0.90 and gives 14 px icons.
     */
    private static void renderHotbarItems(GuiGraphics gg, Font font, LocalPlayer player, int x, int y, float scale) {
        Inventory inv = player.getInventory();

        int[] centersX = {
            438, 577, 737, 886, 1035, 1183, 1331, 1480, 1627
        };
        int centerY = 326;
        int selected = Mth.clamp(inv.selected, 0, 8);
        drawSelectedSlotOverlay(gg, SELECTED_SLOT_OVERLAYS[selected], x, y, scale);

        float itemScale = Mth.clamp(scale * 3.75f, 0.90f, 1.15f);
        int itemSize = Math.round(16 * itemScale);

        // The first nine entries of the main inventory list are the hotbar.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = inv.items.get(i);
            if (stack.isEmpty()) {
                continue;
            }

            int iconCenterX = Math.round(x + centersX[i] * scale);
            int iconCenterY = Math.round(y + centerY * scale);
            int iconX = iconCenterX - itemSize / 2;
            int iconY = iconCenterY - itemSize / 2;

            gg.pose().pushPose();
            gg.pose().scale(itemScale, itemScale, 1.0f);
            // renderItem works in the scaled pose, so the unscaled top-left corner is divided by
            // itemScale to land at the intended screen point.
            int drawX = Math.round(iconX / itemScale);
            int drawY = Math.round(iconY / itemScale);
            gg.renderItem(stack, drawX, drawY);
            gg.renderItemDecorations(font, stack, drawX, drawY);
            gg.pose().popPose();

            // Drawn after the pose is popped, so the wand overlay uses plain screen coordinates.
            renderWandSlotOverlay(gg, font, player, stack, iconX, iconY, itemSize);
        }
    }

    /**
     * The overlay images share the base's full 1767x556 canvas, so each pass is drawn over the
     * whole bar rather than at the slot position.
     */
    private static void drawSelectedSlotOverlay(GuiGraphics gg, ResourceLocation texture, int x, int y, float scale) {
        // One pass is almost invisible depending on the texture alpha, so render the unique pass repeatedly.
        for (int i = 0; i < SELECTED_SLOT_OVERLAY_PASSES; i++) {
            drawRawTexture(gg, texture, x, y, scale, 0, 0, HUD_W, HUD_H, HUD_W, HUD_H);
        }
    }

    /**
     * Non-wand stacks get nothing. A 2 px dark track is drawn at the bottom of the icon. While a
     * cooldown runs, the track fills with the elapsed share (a remaining cooldown of 0.25 fills
     * 75%). Otherwise, if charges are below max, it fills with the recharge progress, and at full
     * charges only the track is shown.
     */
    private static void renderWandSlotOverlay(GuiGraphics gg, Font font, LocalPlayer player, ItemStack stack, int iconX, int iconY, int itemSize) {
        if (!GrandiaEquipment.isWandStack(stack)) {
            return;
        }

        int max = GrandiaEquipment.maxWandCharges(player, stack);
        int charges = GrandiaEquipment.wandCharges(player, stack);
        float cooldown = player.getCooldowns().getCooldownPercent(stack.getItem(), 0.0f);
        // Recharge progress is measured against level game time, and 0 is used when there is no
        // level.
        long now = player.level() == null ? 0L : player.level().getGameTime();
        float recharge = GrandiaEquipment.wandRechargeProgress(player, stack, now);

        // A thin bar at the bottom of the slot. Cooldown has priority over recharge.
        int barY = iconY + itemSize - 3;
        int barW = Math.max(1, itemSize);
        gg.fill(iconX, barY, iconX + barW, barY + 2, 0xC0000000);
        if (cooldown > 0.0f) {
            int filled = Math.round(barW * (1.0f - cooldown));
            gg.fill(iconX, barY, iconX + filled, barY + 2, TEXT_ACCENT);
        } else if (charges < max) {
            int filled = Math.round(barW * recharge);
            gg.fill(iconX, barY, iconX + filled, barY + 2, 0xFF7AD7FF);
        }

        String text = charges + "/" + max;
        // Smaller icons get a smaller charge label; the label turns red when no charges are left.
        float textScale = itemSize < 18 ? 0.46f : 0.52f;
        int textX = iconX + 1;
        int textY = iconY + 1;

        gg.pose().pushPose();
        gg.pose().scale(textScale, textScale, 1.0f);
        float inverse = 1.0f / textScale;
        int tx = Math.round(textX * inverse);
        int ty = Math.round(textY * inverse);
        gg.drawString(font, text, tx + 1, ty + 1, 0xE0000000, false);
        gg.drawString(font, text, tx, ty, charges > 0 ? 0xFFFFFFFF : 0xFFFF6767, false);
        gg.pose().popPose();

        // Logged at debug level once per wand slot per frame.
        GrandiaDungeons.LOGGER.debug("[Grandia] Wand charge overlay rendered: charges={}/{}, x={}, y={}", charges, max, textX, textY);
    }

    /**
     * The level is clamped to 1..MAX_LEVEL, so only digit characters reach drawRawNumber, which
     * maps each character straight to a sheet column.
     */
    private static void renderLevelDigits(GuiGraphics gg, int x, int y, float scale, int level) {
        int clamped = Mth.clamp(level, 1, GrandiaPlayerData.MAX_LEVEL);
        drawRawNumber(gg, LEVEL_DIGITS, x, y, scale, 966, 152, clamped, 32, 44, 1.34f);
    }

    /**
     * The sheet holds ten glyphs, each digitW wide, in a single row ordered 0 to 9. The effective
     * scale is scale * digitScale with a floor of 0.10, and the number is centred on the raw
     * point. For example, level 12 at scale 0.2037 gives an effective scale ≈ 0.273, glyphs about
     * 9 px wide and a total width of round(2 * 32 * 0.273) = 17.
     */
    private static void drawRawNumber(GuiGraphics gg, ResourceLocation digitsSheet, int x, int y, float scale,
                                      int centerX, int centerY, int value, int digitW, int digitH, float digitScale) {
        String text = Integer.toString(value);
        float effScale = Math.max(0.10f, scale * digitScale);
        int totalW = Math.round(text.length() * digitW * effScale);
        int startX = Math.round(x + centerX * scale - totalW / 2.0f);
        int startY = Math.round(y + centerY * scale - digitH * effScale / 2.0f);

        for (int i = 0; i < text.length(); i++) {
            // Subtracting '0' gives the digit value, and digit * digitW is its x position in the
            // sheet.
            int digit = text.charAt(i) - '0';
            int dx = Math.round(startX + i * digitW * effScale);
            int drawW = Math.round(digitW * effScale);
            int drawH = Math.round(digitH * effScale);
            GrandiaGuiRender.blitRegion(gg, digitsSheet, dx, startY, drawW, drawH, digit * digitW, 0, digitW, digitH, digitW * 10, digitH);
        }
    }

    /**
     * The progress fraction is clamped to 0..1 and used twice: the destination width is rawW *
     * fraction * scale, and the source width is texW * fraction with a minimum of 1. This crops
     * the texture from the left instead of squashing it. For example, hp 10/20 draws 105 of 210
     * source px into round(210 * 0.5 * 0.2037) = 21 screen px; at 0 the destination width is 0.
     */
    private static void drawRawFill(GuiGraphics gg, ResourceLocation texture, int x, int y, float scale, int rawX, int rawY, int rawW, int rawH, float progress, int texW, int texH) {
        int srcW = Math.max(1, Math.round(texW * Mth.clamp(progress, 0.0f, 1.0f)));
        int drawW = Math.round(rawW * Mth.clamp(progress, 0.0f, 1.0f) * scale);
        int drawH = Math.round(rawH * scale);
        GrandiaGuiRender.blitRegion(gg, texture, Math.round(x + rawX * scale), Math.round(y + rawY * scale), drawW, drawH, 0, 0, srcW, texH, texW, texH);
    }

    /**
     * Converts a raw image rectangle to screen space by multiplying by scale and adding the bar
     * origin, then draws the whole texture into it.
     */
    private static void drawRawTexture(GuiGraphics gg, ResourceLocation texture, int x, int y, float scale, int rawX, int rawY, int rawW, int rawH, int texW, int texH) {
        GrandiaGuiRender.blit(gg, texture, Math.round(x + rawX * scale), Math.round(y + rawY * scale), Math.round(rawW * scale), Math.round(rawH * scale), texW, texH);
    }

    /**
     * Same mapping as drawRawTexture, but only the given source rectangle of the texture is drawn.
     */
    private static void drawRawTextureRegion(GuiGraphics gg, ResourceLocation texture, int x, int y, float scale,
                                             int rawX, int rawY, int rawW, int rawH,
                                             int srcX, int srcY, int srcW, int srcH, int texW, int texH) {
        GrandiaGuiRender.blitRegion(gg, texture, Math.round(x + rawX * scale), Math.round(y + rawY * scale), Math.round(rawW * scale), Math.round(rawH * scale), srcX, srcY, srcW, srcH, texW, texH);
    }

    private static void drawScaledTexture(GuiGraphics gg, ResourceLocation texture, int x, int y, int drawW, int drawH, int texW, int texH) {
        GrandiaGuiRender.blit(gg, texture, x, y, drawW, drawH, texW, texH);
    }

    /**
     * Centres the text horizontally on the raw point, while textY is the top of the text, not its
     * middle. Both are divided by textScale because drawing happens in the scaled pose, so the
     * shadow's 1 unit offset is also scaled.
     */
    private static void drawCenteredRawText(GuiGraphics gg, Font font, String text, int x, int y, float scale, int centerX, int textY, float textScale, int color) {
        int screenX = Math.round(x + centerX * scale);
        int screenY = Math.round(y + textY * scale);
        gg.pose().pushPose();
        gg.pose().scale(textScale, textScale, 1.0f);
        float inverse = 1.0f / textScale;
        int drawX = Math.round(screenX * inverse - font.width(text) / 2.0f);
        int drawY = Math.round(screenY * inverse);
        gg.drawString(font, text, drawX + 1, drawY + 1, 0xB0000000, false);
        gg.drawString(font, text, drawX, drawY, color, false);
        gg.pose().popPose();
    }

    /**
     * The map is a 122 px square placed 8 px from the top and 10 px from the right edge (132 -
     * 122), and the slabs start 4 px below it.
     */
    private static void renderRightHud(GuiGraphics gg, Font font, LocalPlayer player, int screenWidth) {
        int x = screenWidth - 132;
        int y = 8;
        int mapSize = 122;

        renderMapFrame(gg, player, x, y, mapSize, mapSize);
        renderRightChains(gg, x, y, mapSize);
        renderRunSlabs(gg, font, player, x, y + mapSize + 4, mapSize);
    }

    /**
     * The inner area is inset 16 px, and two fills make a 2 px border around it; the minimap is
     * inset 3 px more. With a 122 px frame that gives a 90 px inner area and an 84 px minimap.
     */
    private static void renderMapFrame(GuiGraphics gg, LocalPlayer player, int x, int y, int w, int h) {
        drawScaledTexture(gg, RIGHT_MAP_FRAME, x, y, w, h, 1254, 1254);

        int mx = x + 16;
        int my = y + 16;
        int mw = w - 32;
        int mh = h - 32;

        gg.fill(mx, my, mx + mw, my + mh, 0xFF07050C);
        gg.fill(mx + 2, my + 2, mx + mw - 2, my + mh - 2, 0xFF0C0812);
        renderDungeonMinimap(gg, player, mx + 3, my + 3, mw - 6, mh - 6);
    }

    /**
     * Floor 0 means the player is outside every dungeon floor, so "NO MAP" is shown.
     * activateMinimapFloor runs before updateMinimapMemory so that a floor change first flushes
     * the old floor's unsaved data and forces a fresh scan.
     */
    private static void renderDungeonMinimap(GuiGraphics gg, LocalPlayer player, int x, int y, int w, int h) {
        int floor = clientFloorForPos(player.blockPosition());
        if (floor <= 0) {
            drawTextShadow(gg, Minecraft.getInstance().font, "NO MAP", x + 24, y + h / 2 - 4, 0xFF6D617A);
            return;
        }

        activateMinimapFloor(player, floor);
        updateMinimapMemory(player, floor);

        byte[] map = MINIMAP_REVEALED.get(floor);
        if (map == null) {
            return;
        }

        int originX = clientOriginX(floor);
        int originZ = clientOriginZ();
        int playerLocalX = Mth.floor(player.getX()) - originX;
        int playerLocalZ = Mth.floor(player.getZ()) - originZ;

        // Pixels per cell are min(w, h) / 41 clamped to 1..2; an 84 px area gives 2, so the 41
        // cells take up 82 px.
        int tile = Math.max(1, Math.min(2, Math.min(w, h) / ((MINIMAP_VIEW_RADIUS * 2) + 1)));
        int centerX = x + w / 2;
        int centerY = y + h / 2;

        for (int dz = -MINIMAP_VIEW_RADIUS; dz <= MINIMAP_VIEW_RADIUS; dz++) {
            for (int dx = -MINIMAP_VIEW_RADIUS; dx <= MINIMAP_VIEW_RADIUS; dx++) {
                int lx = playerLocalX + dx;
                int lz = playerLocalZ + dz;
                // Cells off the floor are skipped; minimapIndex would otherwise point outside the
                // grid or wrap onto another row.
                if (!isClientLocalInside(lx, lz)) {
                    continue;
                }
                int type = map[minimapIndex(lx, lz)];
                if (type == MINIMAP_TILE_EMPTY) {
                    continue;
                }

                int px = centerX + dx * tile;
                int py = centerY + dz * tile;
                // Skips any cell that would spill past the edge of the drawing area.
                if (px < x || py < y || px + tile > x + w || py + tile > y + h) {
                    continue;
                }
                int color = switch (type) {
                    case MINIMAP_TILE_WALL -> 0xFF17111D;
                    case MINIMAP_TILE_SPECIAL -> 0xFFC49A43;
                    case MINIMAP_TILE_EXIT_DOWN -> 0xFFB45CFF;
                    case MINIMAP_TILE_ENTRANCE_UP -> 0xFF57D8FF;
                    default -> 0xFF4E3F67;
                };
                gg.fill(px, py, px + tile, py + tile, color);
            }
        }

        // Entity dots are drawn before the player marker, so the marker stays on top.
        drawMinimapEntities(gg, player, floor, originX, originZ, playerLocalX, playerLocalZ, tile, centerX, centerY, x, y, w, h);
        drawPlayerMarker(gg, player, centerX, centerY);
    }

    /**
     * Draws the whole floor grid into a square panel, using float cell sizes so that 127 cells
     * fill it. On a 480x270 screen the panel is min(444, 222) = 222, so each cell is about 1.75
     * px.
     */
    public static void renderFullMap(GuiGraphics gg, LocalPlayer player, int screenWidth, int screenHeight) {
        Font font = Minecraft.getInstance().font;
        int floor = clientFloorForPos(player.blockPosition());
        int panel = Math.min(screenWidth - 36, screenHeight - 48);
        int x = (screenWidth - panel) / 2;
        int y = (screenHeight - panel) / 2 + 8;

        gg.fill(0, 0, screenWidth, screenHeight, 0xE8000000);
        gg.fill(x - 8, y - 28, x + panel + 8, y + panel + 8, 0xE40A0710);
        drawTextShadow(gg, font, I18n.get("gui.grandia_dungeons.full_map"), x, y - 20, TEXT_ACCENT);

        if (floor <= 0) {
            drawTextShadow(gg, font, "NO MAP", x + panel / 2 - 20, y + panel / 2, 0xFF6D617A);
            return;
        }

        activateMinimapFloor(player, floor);
        updateMinimapMemory(player, floor);
        byte[] map = MINIMAP_REVEALED.get(floor);
        if (map == null) {
            return;
        }

        int originX = clientOriginX(floor);
        int originZ = clientOriginZ();
        int playerLocalX = Mth.floor(player.getX()) - originX;
        int playerLocalZ = Mth.floor(player.getZ()) - originZ;
        float tile = panel / (float) (DUNGEON_AREA_SIZE + 1);
        for (int lz = 0; lz <= DUNGEON_AREA_SIZE; lz++) {
            for (int lx = 0; lx <= DUNGEON_AREA_SIZE; lx++) {
                int type = map[minimapIndex(lx, lz)];
                if (type == MINIMAP_TILE_EMPTY) {
                    continue;
                }
                int px1 = x + Math.round(lx * tile);
                int py1 = y + Math.round(lz * tile);
                // Each cell's far edge is kept at least 1 px past its start, so every cell shows
                // even when the cell size is under 1 px.
                int px2 = x + Math.max(px1 + 1 - x, Math.round((lx + 1) * tile));
                int py2 = y + Math.max(py1 + 1 - y, Math.round((lz + 1) * tile));
                int color = switch (type) {
                    case MINIMAP_TILE_WALL -> 0xFF1B1422;
                    case MINIMAP_TILE_SPECIAL -> 0xFFE0B657;
                    case MINIMAP_TILE_EXIT_DOWN -> 0xFFC064FF;
                    case MINIMAP_TILE_ENTRANCE_UP -> 0xFF5CE4FF;
                    default -> 0xFF5B4974;
                };
                gg.fill(px1, py1, px2, py2, color);
            }
        }
        // The player is a plain 5x5 white square here, with no facing tick.
        int playerX = x + Math.round(playerLocalX * tile);
        int playerY = y + Math.round(playerLocalZ * tile);
        gg.fill(playerX - 2, playerY - 2, playerX + 3, playerY + 3, 0xFFFFFFFF);
        // The floor label receives the floor worked out from position and MAX_FLOOR as translation
        // arguments.
        drawTextShadow(gg, font, I18n.get("hud.grandia_dungeons.floor", floor, GrandiaPlayerData.MAX_FLOOR), x + panel - 88, y - 20, TEXT);
    }

    /**
     * Searches a box reaching 22 blocks horizontally and 6 blocks vertically around the player,
     * keeping living, visible Monsters and Villagers only. An entity must stand on a revealed
     * cell, pass the hostile filter if it is a Monster, be the first of its kind on that cell, lie
     * inside the view square and be at least 2 px inside the map edge.
     */
    private static void drawMinimapEntities(GuiGraphics gg, LocalPlayer player, int floor, int originX, int originZ,
                                            int playerLocalX, int playerLocalZ, int tile, int centerX, int centerY,
                                            int mapX, int mapY, int mapW, int mapH) {
        byte[] revealed = MINIMAP_REVEALED.get(floor);
        if (revealed == null || player.level() == null) {
            return;
        }
        double radius = MINIMAP_VIEW_RADIUS + 2.0;
        AABB box = new AABB(
            player.getX() - radius, player.getY() - 6.0, player.getZ() - radius,
            player.getX() + radius, player.getY() + 6.0, player.getZ() + radius
        );
        Set<Integer> drawnHostileCells = new HashSet<>();
        Set<Integer> drawnNpcCells = new HashSet<>();
        for (Entity entity : player.level().getEntities(player, box,
            target -> target.isAlive() && !target.isRemoved() && !target.isInvisible())) {
            boolean hostile = entity instanceof Monster;
            boolean npc = entity instanceof Villager;
            if (!hostile && !npc) {
                continue;
            }
            int lx = Mth.floor(entity.getX()) - originX;
            int lz = Mth.floor(entity.getZ()) - originZ;
            if (!isClientLocalInside(lx, lz) || revealed[minimapIndex(lx, lz)] == MINIMAP_TILE_EMPTY) {
                continue;
            }
            if (hostile && !shouldShowHostileOnMinimap(player, entity)) {
                continue;
            }
            int cellIndex = minimapIndex(lx, lz);
            // Set.add returns false for a cell already taken, so a second entity of the same kind
            // on a cell is skipped; one hostile and one NPC can still share a cell.
            if (hostile ? !drawnHostileCells.add(cellIndex) : !drawnNpcCells.add(cellIndex)) {
                continue;
            }

            int dx = lx - playerLocalX;
            int dz = lz - playerLocalZ;
            if (Math.abs(dx) > MINIMAP_VIEW_RADIUS || Math.abs(dz) > MINIMAP_VIEW_RADIUS) {
                continue;
            }
            // Adding half a cell centres the dot; with 2 px cells it moves by 1.
            int px = centerX + dx * tile + Math.max(0, tile / 2);
            int py = centerY + dz * tile + Math.max(0, tile / 2);
            if (px < mapX + 2 || py < mapY + 2 || px > mapX + mapW - 3 || py > mapY + mapH - 3) {
                continue;
            }
            int color = npc ? 0xFFFFD44A : 0xFFFF3434;
            gg.fill(px - 1, py - 1, px + 2, py + 2, 0xFF16070B);
            gg.fill(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * Hides a Monster that is more than 8 blocks above or below the player, one that has neither
     * the grandia_dungeon_mob tag nor a custom name, and one the player has no line of sight to.
     */
    private static boolean shouldShowHostileOnMinimap(LocalPlayer player, Entity entity) {
        if (!(entity instanceof Monster)) {
            return false;
        }

        // Do not reveal hostiles from a different floor/layer.
        if (Math.abs(entity.getY() - player.getY()) > 8.0) {
            return false;
        }

        boolean managedDungeonMob = entity.getTags().contains("grandia_dungeon_mob") || entity.hasCustomName();
        if (!managedDungeonMob) {
            return false;
        }

        // Walls must occlude mobs on the minimap.
        return player.hasLineOfSight(entity);
    }

    /**
     * The floor's grid is created on first use, filled with zeros (empty). The scan is skipped
     * while the player stays on the same cell of the same floor, so it runs at most once per block
     * moved. It classifies every cell with dx² + dz² ≤ 441 and writes only bytes that change; a
     * later scan can overwrite any earlier value, including with empty.
     */
    private static void updateMinimapMemory(LocalPlayer player, int floor) {
        ensureMinimapLoaded(player);
        byte[] map = MINIMAP_REVEALED.computeIfAbsent(floor, ignored -> new byte[(DUNGEON_AREA_SIZE + 1) * (DUNGEON_AREA_SIZE + 1)]);
        int originX = clientOriginX(floor);
        int originZ = clientOriginZ();
        int playerLocalX = Mth.floor(player.getX()) - originX;
        int playerLocalZ = Mth.floor(player.getZ()) - originZ;
        if (floor == minimapLastUpdateFloor && playerLocalX == minimapLastUpdateLocalX && playerLocalZ == minimapLastUpdateLocalZ) {
            return;
        }
        minimapLastUpdateFloor = floor;
        minimapLastUpdateLocalX = playerLocalX;
        minimapLastUpdateLocalZ = playerLocalZ;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (int dz = -MINIMAP_REVEAL_RADIUS; dz <= MINIMAP_REVEAL_RADIUS; dz++) {
            for (int dx = -MINIMAP_REVEAL_RADIUS; dx <= MINIMAP_REVEAL_RADIUS; dx++) {
                if (dx * dx + dz * dz > MINIMAP_REVEAL_RADIUS * MINIMAP_REVEAL_RADIUS) {
                    continue;
                }
                int lx = playerLocalX + dx;
                int lz = playerLocalZ + dz;
                if (!isClientLocalInside(lx, lz)) {
                    continue;
                }

                // Reveal only what the local client can really know.
                mutable.set(originX + lx, DUNGEON_FLOOR_Y, originZ + lz);
                int type = classifyMinimapTile(player, mutable);
                int index = minimapIndex(lx, lz);
                if (map[index] != (byte) type) {
                    map[index] = (byte) type;
                    minimapDirty = true;
                }
            }
        }
        // Writing is left to saveMinimapSoon, which throttles how often the file is written.
        saveMinimapSoon(player);
    }

    /**
     * A change of floor saves all dirty floors and clears the last-scan position, so the next
     * updateMinimapMemory call rescans.
     */
    private static void activateMinimapFloor(LocalPlayer player, int floor) {
        ensureMinimapLoaded(player);
        if (floor == minimapVisibleFloor) {
            return;
        }

        if (minimapDirty) {
            saveMinimapMemory(player);
        }
        minimapVisibleFloor = floor;
        minimapLastUpdateFloor = -1;
        minimapLastUpdateLocalX = Integer.MIN_VALUE;
        minimapLastUpdateLocalZ = Integer.MIN_VALUE;
    }

    /**
     * Takes a complete grid for one floor. It is ignored when there is no player, the floor is
     * outside 1..MAX_FLOOR, or the array is null or not exactly 127 * 127 = 16129 bytes long. The
     * array is cloned, replaces that floor's memory whole, and is saved right away.
     */
    public static void revealFloorMap(int floor, byte[] tiles) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        int size = (DUNGEON_AREA_SIZE + 1) * (DUNGEON_AREA_SIZE + 1);
        if (player == null || floor < 1 || floor > GrandiaPlayerData.MAX_FLOOR || tiles == null || tiles.length != size) {
            return;
        }
        ensureMinimapLoaded(player);
        MINIMAP_REVEALED.put(floor, tiles.clone());
        minimapVisibleFloor = floor;
        minimapLastUpdateFloor = -1;
        minimapLastUpdateLocalX = Integer.MIN_VALUE;
        minimapLastUpdateLocalZ = Integer.MIN_VALUE;
        minimapDirty = true;
        saveMinimapMemory(player);
    }

    /**
     * Clears all in-memory state. With a player present, the key is set to that UUID so
     * ensureMinimapLoaded does not reload the file, and then the file is deleted; a failed delete
     * is only logged and memory stays cleared.
     */
    public static void resetMinimapMemory() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        MINIMAP_REVEALED.clear();
        minimapDirty = false;
        minimapNextSaveTick = 0;
        minimapLastUpdateFloor = -1;
        minimapLastUpdateLocalX = Integer.MIN_VALUE;
        minimapLastUpdateLocalZ = Integer.MIN_VALUE;
        minimapVisibleFloor = -1;
        if (player == null) {
            minimapLoadedKey = "";
            return;
        }

        minimapLoadedKey = player.getUUID().toString();
        try {
            Files.deleteIfExists(minimapFile(player));
        } catch (IOException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to delete minimap memory.", exception);
        }
    }

    /**
     * Does nothing for the UUID that is already loaded. Otherwise it clears and resets the state,
     * then reads floor.N entries from the player's file and Base64-decodes them. Entries of the
     * wrong length are dropped. Malformed Base64 throws IllegalArgumentException, which ends the
     * loop, so floors decoded before it stay loaded. The key is set before reading, so a failed
     * load is not retried every frame.
     */
    private static void ensureMinimapLoaded(LocalPlayer player) {
        String key = player.getUUID().toString();
        if (key.equals(minimapLoadedKey)) {
            return;
        }

        MINIMAP_REVEALED.clear();
        minimapLoadedKey = key;
        minimapDirty = false;
        minimapLastUpdateFloor = -1;
        minimapLastUpdateLocalX = Integer.MIN_VALUE;
        minimapLastUpdateLocalZ = Integer.MIN_VALUE;
        minimapVisibleFloor = -1;

        Path file = minimapFile(player);
        if (!Files.exists(file)) {
            return;
        }

        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
            int size = (DUNGEON_AREA_SIZE + 1) * (DUNGEON_AREA_SIZE + 1);
            for (int floor = 1; floor <= GrandiaPlayerData.MAX_FLOOR; floor++) {
                String raw = properties.getProperty("floor." + floor, "");
                if (raw.isBlank()) {
                    continue;
                }
                byte[] data = Base64.getDecoder().decode(raw);
                if (data.length == size) {
                    MINIMAP_REVEALED.put(floor, data);
                }
            }
        } catch (IOException | IllegalArgumentException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to load minimap memory. Starting with empty map.", exception);
        }
    }

    /**
     * Writes at most once every 80 player ticks, about 4 s at 20 ticks per second, and only when
     * something is dirty; a write at tick 100 allows the next one at tick 180.
     */
    private static void saveMinimapSoon(LocalPlayer player) {
        if (!minimapDirty || player.tickCount < minimapNextSaveTick) {
            return;
        }
        minimapNextSaveTick = player.tickCount + 80;
        saveMinimapMemory(player);
    }

    /**
     * Every floor held in memory is Base64-encoded under a floor.N key, and the whole file is
     * overwritten. The directory is created when needed, and the dirty flag is cleared only if the
     * write succeeds.
     */
    private static void saveMinimapMemory(LocalPlayer player) {
        Properties properties = new Properties();
        MINIMAP_REVEALED.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> properties.setProperty("floor." + entry.getKey(),
                Base64.getEncoder().encodeToString(entry.getValue())));

        try {
            Files.createDirectories(MINIMAP_SAVE_DIR);
            try (BufferedWriter writer = Files.newBufferedWriter(minimapFile(player), StandardCharsets.UTF_8)) {
                properties.store(writer, "Grandia Dungeons minimap memory");
            }
            minimapDirty = false;
        } catch (IOException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to save minimap memory.", exception);
        }
    }

    /**
     * One file per player UUID in grandia_dungeons/minimap under the game directory.
     */
    private static Path minimapFile(LocalPlayer player) {
        return MINIMAP_SAVE_DIR.resolve(player.getUUID() + ".properties");
    }

    /**
     * Reads three blocks going up from the sample point: floor, feet and head. A special block at
     * feet wins first, then one in the floor. Without a dungeon floor block the cell is empty. Air
     * or a light block at feet makes it floor, a dungeon block at feet makes it a wall, and any
     * other block at feet with air above also counts as special.
     */
    private static int classifyMinimapTile(LocalPlayer player, BlockPos base) {
        BlockState floor = player.level().getBlockState(base);
        BlockState feet = player.level().getBlockState(base.above());
        BlockState head = player.level().getBlockState(base.above(2));

        // Important tile types must win over the wall test.
        int feetSpecial = minimapSpecialType(feet);
        int floorSpecial = minimapSpecialType(floor);
        if (feetSpecial != MINIMAP_TILE_EMPTY) {
            return feetSpecial;
        }
        if (floorSpecial != MINIMAP_TILE_EMPTY) {
            return floorSpecial;
        }

        boolean dungeonFloor = GrandiaBlocks.isDungeonTextureBlock(floor.getBlock()) || floor.is(GrandiaBlocks.DUNGEON_STONE.get()) || floor.is(GrandiaBlocks.DUNGEON_TRAP.get());
        if (!dungeonFloor) {
            return MINIMAP_TILE_EMPTY;
        }

        if (feet.isAir() || feet.is(Blocks.LIGHT) || minimapSpecialType(feet) != MINIMAP_TILE_EMPTY) {
            return MINIMAP_TILE_FLOOR;
        }
        if (GrandiaBlocks.isDungeonTextureBlock(feet.getBlock()) || feet.is(GrandiaBlocks.DUNGEON_STONE.get())) {
            return MINIMAP_TILE_WALL;
        }
        if (!feet.isAir() && head.isAir()) {
            return MINIMAP_TILE_SPECIAL;
        }
        return MINIMAP_TILE_EMPTY;
    }

    /**
     * Exits and entrances get their own codes. Traps, the alchemy table, both halves of each door
     * type and every chest type share the special code; because special blocks are checked first,
     * a trap used as floor still shows as special.
     */
    private static int minimapSpecialType(BlockState state) {
        if (state.is(GrandiaBlocks.DUNGEON_EXIT.get())) {
            return MINIMAP_TILE_EXIT_DOWN;
        }
        if (state.is(GrandiaBlocks.DUNGEON_ENTRANCE.get())) {
            return MINIMAP_TILE_ENTRANCE_UP;
        }
        if (state.is(GrandiaBlocks.DUNGEON_TRAP.get()) || state.is(GrandiaBlocks.DUNGEON_ALCHEMY_TABLE.get())
            || state.is(GrandiaBlocks.DUNGEON_LOCKED_DOOR.get()) || state.is(GrandiaBlocks.DUNGEON_LOCKED_DOOR_TOP.get())
            || state.is(GrandiaBlocks.DUNGEON_GOLD_DOOR.get()) || state.is(GrandiaBlocks.DUNGEON_GOLD_DOOR_TOP.get())
            || state.is(GrandiaBlocks.DUNGEON_PLATINUM_DOOR.get()) || state.is(GrandiaBlocks.DUNGEON_PLATINUM_DOOR_TOP.get())
            || state.is(GrandiaBlocks.DUNGEON_SILVER_CHEST.get()) || state.is(GrandiaBlocks.DUNGEON_KEY_CHEST.get())
            || state.is(GrandiaBlocks.DUNGEON_TREASURE_CHEST.get()) || state.is(GrandiaBlocks.DUNGEON_GOLD_CHEST.get())
            || state.is(GrandiaBlocks.DUNGEON_PLATINUM_CHEST.get()) || state.is(GrandiaBlocks.DUNGEON_CHOICE_CHEST.get())) {
            return MINIMAP_TILE_SPECIAL;
        }
        return MINIMAP_TILE_EMPTY;
    }

    /**
     * Draws a 5x5 square with a 3x3 core. The facing comes from yaw / 90 rounded, and & 3 wraps
     * negative values: yaw 0 marks +z, 90 marks -x, and -90 gives floor(-0.5) = -1, & 3 = 3, which
     * marks +x. The tick runs 3 to 5 px out from the centre in that direction.
     */
    private static void drawPlayerMarker(GuiGraphics gg, LocalPlayer player, int x, int y) {
        gg.fill(x - 2, y - 2, x + 3, y + 3, 0xFFEEDBFF);
        gg.fill(x - 1, y - 1, x + 2, y + 2, 0xFFFFFFFF);
        int dir = Mth.floor(player.getYRot() / 90.0F + 0.5F) & 3;
        int dx = 0;
        int dz = 0;
        switch (dir) {
            case 0 -> dz = 1;
            case 1 -> dx = -1;
            case 2 -> dz = -1;
            case 3 -> dx = 1;
            default -> {
            }
        }
        gg.fill(x + dx * 3 - 1, y + dz * 3 - 1, x + dx * 5 + 2, y + dz * 5 + 2, 0xFFFFD67A);
    }

    /**
     * Y must lie between 66 and 83 (70 - 4 up to 70 + 5 + 8). After that, each floor's area plus a
     * 6-block margin is tested in order. For example, x = 12200 falls in floor 2, whose origin is
     * 12180 and range 12174..12312; with 180 spacing the margins of neighbouring floors cannot
     * overlap.
     */
    private static int clientFloorForPos(BlockPos pos) {
        if (pos.getY() < DUNGEON_FLOOR_Y - 4 || pos.getY() > DUNGEON_FLOOR_Y + DUNGEON_ROOM_HEIGHT + 8) {
            return 0;
        }
        for (int floor = 1; floor <= GrandiaPlayerData.MAX_FLOOR; floor++) {
            int originX = clientOriginX(floor);
            int originZ = clientOriginZ();
            if (pos.getX() >= originX - 6 && pos.getX() <= originX + DUNGEON_AREA_SIZE + 6
                && pos.getZ() >= originZ - 6 && pos.getZ() <= originZ + DUNGEON_AREA_SIZE + 6) {
                return floor;
            }
        }
        return 0;
    }

    /**
     * Floor numbers below 1 are treated as floor 1.
     */
    private static int clientOriginX(int floor) {
        return DUNGEON_BASE_X + (Math.max(1, floor) - 1) * DUNGEON_FLOOR_SPACING;
    }

    private static int clientOriginZ() {
        return DUNGEON_BASE_Z;
    }

    private static boolean isClientLocalInside(int x, int z) {
        return x >= 0 && x <= DUNGEON_AREA_SIZE && z >= 0 && z <= DUNGEON_AREA_SIZE;
    }

    /**
     * Row-major with rows 127 long; cell (5, 2) is at 2 * 127 + 5 = 259.
     */
    private static int minimapIndex(int x, int z) {
        return z * (DUNGEON_AREA_SIZE + 1) + x;
    }

    /**
     * Both chains are 10x112 and hang from 15 px above the bottom of the frame, inset 24 px from
     * each side. Each image passes its own source height.
     */
    private static void renderRightChains(GuiGraphics gg, int x, int y, int mapSize) {
        int topY = y + mapSize - 15;

        int drawW = 10;
        int drawH = 112;

        // Keep the chains tied to the actual frame, not the inset minimap hole.
        int leftX = x + 24;
        int rightX = x + mapSize - drawW - 24;

        drawScaledTexture(gg, RIGHT_CHAIN_LEFT, leftX, topY, drawW, drawH, 188, 1491);
        drawScaledTexture(gg, RIGHT_CHAIN_RIGHT, rightX, topY, drawW, drawH, 188, 1489);
    }

    /**
     * Stacks three 18 px slabs: current floor out of max, the subclass name when one is set or
     * else the class name, and the currency row.
     */
    private static void renderRunSlabs(GuiGraphics gg, Font font, LocalPlayer player, int x, int y, int w) {
        GrandiaPlayerData.ensure(player.getUUID());

        int floor = GrandiaPlayerData.getFloor(player.getUUID());
        int coins = GrandiaPlayerData.getCoins(player.getUUID());
        int silverKeys = GrandiaPlayerData.getSilverKeys(player.getUUID());
        int goldenKeys = GrandiaPlayerData.getGoldenKeys(player.getUUID());
        int platinumKeys = GrandiaPlayerData.getPlatinumKeys(player.getUUID());
        GrandiaClass grandiaClass = GrandiaPlayerData.getGrandiaClass(player.getUUID());
        GrandiaSubclass subclass = GrandiaPlayerData.getSubclass(player.getUUID());
        String classOrSubclass = subclass != GrandiaSubclass.NONE
            ? I18n.get("subclass.grandia_dungeons." + subclass.id() + ".name")
            : I18n.get("class.grandia_dungeons." + grandiaClass.id());

        drawTexturedSlab(gg, font, x, y, w, 18, I18n.get("hud.grandia_dungeons.floor", floor, GrandiaPlayerData.MAX_FLOOR), TEXT, 0);
        drawTexturedSlab(gg, font, x, y + 18, w, 18, I18n.get("hud.grandia_dungeons.class", classOrSubclass), TEXT, 0);
        drawCurrencySlab(gg, font, x, y + 36, w, 18, silverKeys, goldenKeys, platinumKeys, coins);
    }

    /**
     * Stretches the slab texture to the box and centres the text horizontally, 5 px below the top.
     */
    private static void drawTexturedSlab(GuiGraphics gg, Font font, int x, int y, int w, int h, String text, int color, int iconMode) {
        drawScaledTexture(gg, RIGHT_INFO_SLAB, x, y, w, h, 2508, 627);

        int textY = y + 5;

        int textX = x + (w - font.width(text)) / 2;
        drawTextShadow(gg, font, text, textX, textY, color);
    }

    /**
     * The group width is added up with the same steps used to draw it, so the row comes out
     * centred. Each key type appears only when its count is above 0, and the coin with its count
     * is always shown; 12 is the coin icon width. With only 250 coins, groupW = 14 + width("250").
     * The left edge is kept at least 1 px inside.
     */
    private static void drawCurrencySlab(GuiGraphics gg, Font font, int x, int y, int w, int h, int silverKeys, int goldenKeys, int platinumKeys, int coins) {
        drawScaledTexture(gg, RIGHT_INFO_SLAB, x, y, w, h, 2508, 627);

        int iconSize = 9;
        int gap = 2;
        int textY = y + 5;

        String s = String.valueOf(silverKeys);
        String g = String.valueOf(goldenKeys);
        String p = String.valueOf(platinumKeys);
        String c = String.valueOf(coins);

        int groupW = 12 + gap + font.width(c);
        if (silverKeys > 0) groupW += iconSize + gap + font.width(s) + 3;
        if (goldenKeys > 0) groupW += iconSize + gap + font.width(g) + 3;
        if (platinumKeys > 0) groupW += iconSize + gap + font.width(p) + 5;

        int cursor = x + Math.max(1, (w - groupW) / 2);

        if (silverKeys > 0) {
            renderScaledItem(gg, new ItemStack(GrandiaItems.DUNGEON_KEY.get()), cursor, y + 4, iconSize);
            drawTextShadow(gg, font, s, cursor + iconSize + gap, textY, TEXT);
            cursor += iconSize + gap + font.width(s) + 3;
        }

        if (goldenKeys > 0) {
            renderScaledItem(gg, new ItemStack(GrandiaItems.GOLDEN_KEY.get()), cursor, y + 4, iconSize);
            drawTextShadow(gg, font, g, cursor + iconSize + gap, textY, TEXT);
            cursor += iconSize + gap + font.width(g) + 3;
        }

        if (platinumKeys > 0) {
            renderScaledItem(gg, new ItemStack(GrandiaItems.PLATINUM_KEY.get()), cursor, y + 4, iconSize);
            drawTextShadow(gg, font, p, cursor + iconSize + gap, textY, TEXT);
            cursor += iconSize + gap + font.width(p) + 5;
        }

        drawScaledTexture(gg, UI_COIN_ICON, cursor, y + 3, 12, 12, 1254, 1254);
        drawTextShadow(gg, font, c, cursor + 12 + gap, textY, TEXT_ACCENT);
    }

    /**
     * Items render at 16 px, so the pose is moved to the target and then scaled by size / 16; a
     * size of 9 gives 0.5625 on all three axes.
     */
    private static void renderScaledItem(GuiGraphics gg, ItemStack stack, int x, int y, int size) {
        gg.pose().pushPose();
        gg.pose().translate(x, y, 0.0f);
        float scale = size / 16.0f;
        gg.pose().scale(scale, scale, scale);
        gg.renderItem(stack, 0, 0);
        gg.pose().popPose();
    }

    /**
     * Nested fills draw an outer border, a coloured body and a dark inner panel; the current room
     * gets a highlighted border and panel and a 3x3 white centre dot.
     */
    private static void drawMapRoom(GuiGraphics gg, int x, int y, int size, int color, boolean current) {
        gg.fill(x, y, x + size, y + size, current ? 0xFF7E6236 : 0xFF3D3542);
        gg.fill(x + 1, y + 1, x + size - 1, y + size - 1, color);
        gg.fill(x + 3, y + 3, x + size - 3, y + size - 3, current ? 0xFFD2B0FF : 0xFF151119);
        if (current) {
            gg.fill(x + size / 2 - 1, y + size / 2 - 1, x + size / 2 + 2, y + size / 2 + 2, 0xFFFFFFFF);
        }
    }

    private static void drawMapCorridor(GuiGraphics gg, int x, int y, int w, int h) {
        gg.fill(x, y, x + w, y + h, 0xFF4C3E60);
    }

    /**
     * Draws a translucent black copy 1 px down and right, then the coloured text over it.
     */
    private static void drawTextShadow(GuiGraphics gg, Font font, String text, int x, int y, int color) {
        gg.drawString(font, text, x + 1, y + 1, 0xB0000000, false);
        gg.drawString(font, text, x, y, color, false);
    }

    /**
     * Builds a grandia_dungeons texture location under textures/gui/hud/.
     */
    private static ResourceLocation hud(String fileName) {
        return ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/hud/" + fileName);
    }

    /**
     * Builds a grandia_dungeons texture location under textures/gui/inventory/.
     */
    private static ResourceLocation inventoryUi(String fileName) {
        return ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/gui/inventory/" + fileName);
    }

    /**
     * Adds up the stack counts of every container slot in the inventory that holds the given item.
     */
    private static int countItem(LocalPlayer player, Item item) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * entityId picks the horizontal column, amount is the number shown, and the two millisecond
     * values set the age and the moment of removal.
     */
    private record DamageIndicator(int entityId, float amount, long createdMs, long durationMs) {
    }

    /**
     * Cached settings; null until the first call to clientUiConfig.
     */
    private static ClientUiConfig clientUiConfig;

    /**
     * Loads the settings once. It creates the directory, parses the JSON if the file exists, falls
     * back to defaults when parsing yields null (for example an empty file), and then writes the
     * result back so the file holds every field. Any I/O or runtime error, such as malformed JSON,
     * also caches the defaults, so the file is not read again until restart.
     */
    private static ClientUiConfig clientUiConfig() {
        if (clientUiConfig != null) {
            return clientUiConfig;
        }
        try {
            Files.createDirectories(CLIENT_UI_CONFIG_FILE.getParent());
            if (Files.exists(CLIENT_UI_CONFIG_FILE)) {
                clientUiConfig = GSON.fromJson(Files.readString(CLIENT_UI_CONFIG_FILE, StandardCharsets.UTF_8), ClientUiConfig.class);
            }
            if (clientUiConfig == null) {
                clientUiConfig = new ClientUiConfig();
            }
            Files.writeString(CLIENT_UI_CONFIG_FILE, GSON.toJson(clientUiConfig), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read client_ui.json. Using defaults.", exception);
            clientUiConfig = new ClientUiConfig();
        }
        return clientUiConfig;
    }

    /**
     * The field names are the exact JSON keys in client_ui.json, so renaming a field changes the
     * file format.
     */
    private static final class ClientUiConfig {
        boolean damage_indicator = true;
        int damage_indicator_duration_ticks = 20;
    }
}
