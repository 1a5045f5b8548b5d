// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft;

/** Text colours the mod applies; they do not change a component's text. */
public enum ChatFormatting {
    DARK_GREEN, DARK_AQUA, DARK_PURPLE, GRAY, DARK_GRAY, GREEN, AQUA, RED, LIGHT_PURPLE
}
