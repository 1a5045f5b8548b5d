// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package com.mojang.blaze3d.platform;

/** The game window: a fixed size in pixels and a GUI scale. */
public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = Math.max(1, guiScale);
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
