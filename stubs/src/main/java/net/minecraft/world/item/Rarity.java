// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.item;

import java.util.Locale;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC;

    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
