// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** The client's game tick; the host example posts Post once per tick. */
public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
