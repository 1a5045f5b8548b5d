// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb, boolean showInTooltip) {}
