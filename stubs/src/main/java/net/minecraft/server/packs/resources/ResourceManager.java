// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The loaded resources: files under assets/<namespace>/<path> on the classpath. */
public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        var url = ResourceManager.class.getClassLoader().getResource(path);
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
