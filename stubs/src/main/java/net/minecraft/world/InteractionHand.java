// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
