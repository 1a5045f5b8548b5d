// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

/** Posted on the mod bus; the work handed to enqueueWork is kept and run by the host afterwards. */
public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public synchronized void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }

    /** Host side: runs the queued work in order. */
    public void runEnqueuedWork() {
        List<Runnable> todo;
        synchronized (this) {
            todo = new ArrayList<>(work);
            work.clear();
        }
        todo.forEach(Runnable::run);
    }
}
