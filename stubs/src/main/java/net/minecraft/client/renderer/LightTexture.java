// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.renderer;

public final class LightTexture {
    /** Block and sky light both at 15, packed as block << 4 | sky << 20. */
    public static final int FULL_BRIGHT = 15 << 4 | 15 << 20;

    private LightTexture() {
    }
}
