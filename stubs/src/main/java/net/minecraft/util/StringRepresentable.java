// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.util;

/** A value with a lower-case name used in saved data and block state properties. */
public interface StringRepresentable {
    String getSerializedName();
}
