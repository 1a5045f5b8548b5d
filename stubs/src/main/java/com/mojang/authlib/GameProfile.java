// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }

    public UUID getId() { return id; }
    public String getName() { return name; }
}
