// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

/** The effect icons; nothing is drawn, so every effect gets a plain sprite. */
public class MobEffectTextureManager {
    public TextureAtlasSprite get(Holder<MobEffect> effect) {
        return new TextureAtlasSprite(ResourceLocation.withDefaultNamespace("mob_effect"));
    }
}
