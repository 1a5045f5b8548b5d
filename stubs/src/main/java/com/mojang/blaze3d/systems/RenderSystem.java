// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package com.mojang.blaze3d.systems;

/** Render state calls; nothing is drawn, so they do nothing. */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }
}
