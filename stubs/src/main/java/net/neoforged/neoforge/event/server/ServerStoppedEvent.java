// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/** Game bus: the server has stopped. */
public class ServerStoppedEvent extends Event {
}
