/*
 * Helpers for drawing PNG textures on GUI screens with alpha blending. blit draws a whole texture,
 * and blitRegion draws a clamped source rectangle stretched to the target size. Both enable
 * blending before drawing and reset the shader color afterwards; blending itself is left enabled.
 */
package ru.rensafen.dungeons.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class GrandiaGuiRender {
    private GrandiaGuiRender() {
    }

    /**
     * Turns on blending with the default alpha function and a white, opaque shader color, so
     * transparent texture pixels show what lies behind them.
     */
    public static void preparePng() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public static void resetColor() {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public static void blit(GuiGraphics gg, ResourceLocation texture, int x, int y, int drawW, int drawH, int texW, int texH) {
        blitRegion(gg, texture, x, y, drawW, drawH, 0, 0, texW, texH, texW, texH);
    }

    public static void blitRegion(GuiGraphics gg,
                                  ResourceLocation texture,
                                  int x,
                                  int y,
                                  int drawW,
                                  int drawH,
                                  int srcX,
                                  int srcY,
                                  int srcW,
                                  int srcH,
                                  int texW,
                                  int texH) {
        // Any zero or negative size draws nothing, which also keeps texW - 1 and texH - 1 below
        // from going negative.
        if (drawW <= 0 || drawH <= 0 || srcW <= 0 || srcH <= 0 || texW <= 0 || texH <= 0) {
            return;
        }
        // Clamps the source rectangle into the texture: with a texture 256 wide, srcX 200 and srcW
        // 100 give a width of 56, and srcX 300 becomes 255 with a width of 1.
        int safeSrcX = Math.max(0, Math.min(srcX, texW - 1));
        int safeSrcY = Math.max(0, Math.min(srcY, texH - 1));
        int safeSrcW = Math.max(1, Math.min(srcW, texW - safeSrcX));
        int safeSrcH = Math.max(1, Math.min(srcH, texH - safeSrcY));
        preparePng();
        gg.blit(texture, x, y, drawW, drawH, safeSrcX, safeSrcY, safeSrcW, safeSrcH, texW, texH);
        resetColor();
    }
}
