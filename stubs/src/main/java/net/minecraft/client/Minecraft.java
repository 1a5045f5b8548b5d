// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * The client. The host example fills in player, level and gameMode when the player joins, and
 * gives the game bus in eventBus so the client's own events (screen opening, sound play) reach
 * the mod. The window is 1920x1080 at GUI scale 4, so screens are 480x270.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    /** The level the client sees; in one process the host example may hand over its own level. */
    public Level level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public IEventBus eventBus;

    private final Window window = new Window(1920, 1080, 4);
    private final ResourceManager resourceManager = new ResourceManager();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final MusicManager musicManager = new MusicManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a screen (null closes the current one). Opening posts ScreenEvent.Opening first, which
     * may cancel it or swap the screen; then the old screen is removed and the new one is added
     * and laid out at the GUI size.
     */
    public void setScreen(Screen next) {
        if (next != null && eventBus != null) {
            ScreenEvent.Opening event = eventBus.post(new ScreenEvent.Opening(screen, next));
            if (event.isCanceled()) {
                return;
            }
            next = event.getNewScreen();
        }
        Screen old = screen;
        if (old != null && old != next) {
            old.removed();
        }
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public MobEffectTextureManager getMobEffectTextures() {
        return mobEffectTextures;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
