// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.inventory;

/** PICKUP: button 0 whole stack / 1 half or one; QUICK_MOVE: shift-click; SWAP: button = hotbar 0-8 or 40 offhand; THROW: button 0 one / 1 all. */
public enum ClickType { PICKUP, QUICK_MOVE, SWAP, THROW }
