// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.item.enchantment;

/** Enchantments are data in the host; the mod only names them through Enchantments keys. */
public final class Enchantment {
}
