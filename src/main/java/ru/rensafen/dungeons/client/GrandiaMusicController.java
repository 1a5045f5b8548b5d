/*
 * Plays the mod's own music on the client while the player is on a dungeon floor or a menu screen
 * is open. Each client tick, tick() works out the floor, stops vanilla music or ambience as the
 * config asks, and starts a track for that floor when the last track has ended or the floor has
 * changed. Tracks don't loop, so the next one is chosen when one ends. onPlaySound drops sounds
 * from other namespaces in the same context. The static fields hold the single playing instance,
 * its track id and its floor.
 */
package ru.rensafen.dungeons.client;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.registry.GrandiaSounds;
import ru.rensafen.dungeons.system.GrandiaMusicRules;

@EventBusSubscriber(modid = "grandia_dungeons", value = Dist.CLIENT)
public final class GrandiaMusicController {
    private static final Random RANDOM = new Random();
    /**
     * The instance this controller started, or null; tick() asks the sound manager whether it is
     * still active to tell when it has ended.
     */
    private static SoundInstance current;
    /**
     * Id of the last started track; it is empty before the first start, which makes pick() return
     * the first track of a pair.
     */
    private static String currentTrack = "";
    /**
     * Floor the current track was started for; it is -1 after leaving, so any floor entered later
     * counts as a change.
     */
    private static int currentFloor = -1;
    private static long estimatedEndTick;
    private static String lastMenuScreen = "";
    private static long lastAlreadyPlayingLogTick = Long.MIN_VALUE;

    private GrandiaMusicController() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        tick();
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null || !isGrandiaActive()) {
            return;
        }
        // The mod's own MUSIC and RECORDS sounds, including the tracks started here as RECORDS,
        // pass through untouched.
        if (isGrandiaMusic(sound)) {
            return;
        }
        GrandiaMusicRules.Config config = GrandiaMusicRules.config();
        boolean external = !"grandia_dungeons".equals(sound.getLocation().getNamespace());
        boolean externalMusicSource = sound.getSource() == SoundSource.MUSIC
            || sound.getSource() == SoundSource.RECORDS
            || sound.getSource() == SoundSource.AMBIENT;
        // An external MUSIC, RECORDS or AMBIENT sound is cancelled by setting it to null if either
        // global switch is on or its id is blacklisted; otherwise only the ambience switch can
        // drop external ambient sounds.
        if (external && externalMusicSource && (config.disable_vanilla_music_in_dungeon || config.suppress_external_boss_music || matchesExternalMusic(sound, config))) {
            event.setSound(null);
            GrandiaDungeons.LOGGER.debug("[Grandia] External boss music suppressed: {}", sound.getLocation());
            GrandiaDungeons.LOGGER.debug("[Grandia] Music owner enforced: grandia");
        } else if (sound.getSource() == SoundSource.AMBIENT && config.disable_vanilla_ambience_in_dungeon && external) {
            event.setSound(null);
        }
    }

    private static boolean isGrandiaMusic(SoundInstance sound) {
        return (sound.getSource() == SoundSource.MUSIC || sound.getSource() == SoundSource.RECORDS)
            && "grandia_dungeons".equals(sound.getLocation().getNamespace());
    }

    /**
     * Escapes dots and turns * into .* before requiring a whole-id match, so minecraft:music.*
     * becomes minecraft:music\..* and matches minecraft:music.game. A null blacklist matches
     * nothing.
     */
    private static boolean matchesExternalMusic(SoundInstance sound, GrandiaMusicRules.Config config) {
        String id = sound.getLocation().toString();
        if (config.external_music_blacklist == null) {
            return false;
        }
        for (String pattern : config.external_music_blacklist) {
            String regex = pattern.replace(".", "\\.").replace("*", ".*");
            if (id.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        GrandiaMusicRules.Config config = GrandiaMusicRules.config();
        if (!config.enabled) {
            stopCurrent();
            return;
        }
        int floor = activeFloor();
        boolean menuMusic = isMainMenuContext(minecraft);
        // Floor 0 or below with no menu screen counts as outside; the state is reset so entering
        // any floor starts a fresh track.
        if (floor <= 0 && !menuMusic) {
            stopCurrent();
            currentFloor = -1;
            lastMenuScreen = "";
            return;
        }
        if (config.disable_vanilla_music_in_dungeon) {
            minecraft.getMusicManager().stopPlaying();
        }
        // Ambient sounds are swept every 40 player ticks, about two seconds, rather than on every
        // tick.
        if (config.disable_vanilla_ambience_in_dungeon && minecraft.player != null && minecraft.player.tickCount % 40 == 0) {
            minecraft.getSoundManager().stop(null, SoundSource.AMBIENT);
            GrandiaDungeons.LOGGER.debug("[Grandia] Stopping vanilla music/ambience in dungeon");
        }
        if (menuMusic) {
            logMenuScreenChange(minecraft.screen);
        }
        // With no level, now is 0 and logMainMenuAlreadyPlaying falls back to wall-clock time.
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // Menu music is not restarted while it plays, even when the menu screen changes; once it
        // ends on its own, current is cleared so startTrack doesn't stop it again.
        if (current != null && currentFloor == floor && isMainMenuTrack(currentTrack)) {
            if (minecraft.getSoundManager().isActive(current)) {
                logMainMenuAlreadyPlaying(now);
                return;
            }
            GrandiaDungeons.LOGGER.debug("[Grandia] Main menu music ended naturally");
            current = null;
        } else if (current != null && currentFloor == floor && minecraft.getSoundManager().isActive(current)) {
            return;
        }
        if (current != null && currentFloor == floor) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Music ended, starting next track: {}", currentTrack);
        }
        startTrack(floor, menuMusic, now, config);
    }

    private static void startTrack(int floor, boolean menuMusic, long now, GrandiaMusicRules.Config config) {
        Minecraft minecraft = Minecraft.getInstance();
        SoundEvent sound = selectTrack(floor, menuMusic, config);
        String nextTrack = sound.getLocation().toString();
        if (current != null && currentFloor == floor && currentTrack.equals(nextTrack) && minecraft.getSoundManager().isActive(current)) {
            if (isMainMenuTrack(nextTrack)) {
                logMainMenuAlreadyPlaying(now);
            }
            return;
        }
        stopCurrent();
        currentTrack = sound.getLocation().toString();
        currentFloor = floor;
        // The instance doesn't loop, has no attenuation and is relative at 0,0,0, so it plays at
        // the configured volume, clamped to 0 to 1, wherever the player stands. It is played as
        // RECORDS, which isGrandiaMusic lets through.
        current = new SimpleSoundInstance(sound.getLocation(), SoundSource.RECORDS, Mth.clamp(config.volume, 0.0F, 1.0F), 1.0F,
            SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        // The end tick is always Long.MAX_VALUE here, so the duration log prints natural, and the
        // end of a track is seen only through the sound manager.
        estimatedEndTick = Long.MAX_VALUE;
        minecraft.getSoundManager().play(current);
        if (isMainMenuTrack(currentTrack)) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Starting main menu music");
            GrandiaDungeons.LOGGER.debug("[Grandia] Main menu music not stopped manually");
        } else {
            GrandiaDungeons.LOGGER.debug("[Grandia] Starting music: floor={}, track={}", floor, currentTrack);
            if (floor == 30 || floor == 5 || floor == 10 || floor == 15 || floor == 20 || floor == 25) {
                GrandiaDungeons.LOGGER.debug("[Grandia] Restarting Grandia boss music: floor={}, track={}", floor, currentTrack);
            }
        }
        GrandiaDungeons.LOGGER.debug("[Grandia] Music duration config: track={}, duration={}", currentTrack, estimatedEndTick == Long.MAX_VALUE ? "natural" : Long.toString((estimatedEndTick - now) / 20L));
    }

    /**
     * Menu context or floor 0 or below gets menu music, floor 30 the final boss track, floors 5 to
     * 25 in steps of 5 the boss track, floors 26 to 29 the final floors track, and other floors
     * one of their band's pair. For example, floor 12 picks from the 11 to 14 pair.
     */
    private static SoundEvent selectTrack(int floor, boolean menuMusic, GrandiaMusicRules.Config config) {
        if (menuMusic || floor <= 0) {
            return GrandiaSounds.MUSIC_MAIN_MENU.get();
        }
        if (floor == 30) {
            return GrandiaSounds.MUSIC_FINAL_BOSS.get();
        }
        if (floor == 5 || floor == 10 || floor == 15 || floor == 20 || floor == 25) {
            return GrandiaSounds.MUSIC_BOSS_FIGHT_5_25.get();
        }
        if (floor >= 26) {
            return GrandiaSounds.MUSIC_FINAL_FLOORS.get();
        }
        if (floor >= 21) {
            return pick(config, GrandiaSounds.MUSIC_ORDINARY_FLOORS_21_24_1.get(), GrandiaSounds.MUSIC_ORDINARY_FLOORS_21_24_2.get());
        }
        if (floor >= 16) {
            return pick(config, GrandiaSounds.MUSIC_ORDINARY_FLOORS_16_19_1.get(), GrandiaSounds.MUSIC_ORDINARY_FLOORS_16_19_2.get());
        }
        if (floor >= 11) {
            return pick(config, GrandiaSounds.MUSIC_ORDINARY_FLOORS_11_14_1.get(), GrandiaSounds.MUSIC_ORDINARY_FLOORS_11_14_2.get());
        }
        if (floor >= 6) {
            return pick(config, GrandiaSounds.MUSIC_ORDINARY_FLOORS_6_9_1.get(), GrandiaSounds.MUSIC_ORDINARY_FLOORS_6_9_2.get());
        }
        return pick(config, GrandiaSounds.MUSIC_ORDINARY_FLOORS_1_4_1.get(), GrandiaSounds.MUSIC_ORDINARY_FLOORS_1_4_2.get());
    }

    /**
     * With shuffle off the pair alternates: if first was last played, second comes next, otherwise
     * first. With shuffle on, either is chosen with even odds and can repeat.
     */
    private static SoundEvent pick(GrandiaMusicRules.Config config, SoundEvent first, SoundEvent second) {
        if (config.shuffle_tracks_in_same_floor_range) {
            return RANDOM.nextBoolean() ? first : second;
        }
        return currentTrack.equals(first.getLocation().toString()) ? second : first;
    }

    private static void stopCurrent() {
        if (current != null) {
            Minecraft.getInstance().getSoundManager().stop(current);
            current = null;
        }
    }

    /**
     * Uses the same floor and menu test as tick(), without checking whether music is enabled.
     */
    private static boolean isGrandiaActive() {
        Minecraft minecraft = Minecraft.getInstance();
        return activeFloor() > 0 || isMainMenuContext(minecraft);
    }

    private static boolean isMainMenuContext(Minecraft minecraft) {
        // True on the class selection screen, or on any screen while no player exists; && binds
        // tighter than ||.
        return minecraft.screen instanceof GrandiaClassSelectionScreen || minecraft.player == null && minecraft.screen != null;
    }

    private static boolean isMainMenuTrack(String track) {
        return GrandiaSounds.MUSIC_MAIN_MENU.get().getLocation().toString().equals(track);
    }

    private static void logMenuScreenChange(Screen screen) {
        String name = screen == null ? "" : screen.getClass().getName();
        if (!name.equals(lastMenuScreen)) {
            if (!lastMenuScreen.isEmpty()) {
                GrandiaDungeons.LOGGER.debug("[Grandia] Main menu screen changed, keeping current music");
            }
            lastMenuScreen = name;
        }
    }

    private static void logMainMenuAlreadyPlaying(long now) {
        // Milliseconds divided by 50 approximate ticks at 20 per second, so the message is logged
        // at most once per 40 ticks, about two seconds.
        long tick = now == 0L ? System.currentTimeMillis() / 50L : now;
        if (lastAlreadyPlayingLogTick == Long.MIN_VALUE || tick - lastAlreadyPlayingLogTick >= 40L) {
            lastAlreadyPlayingLogTick = tick;
            GrandiaDungeons.LOGGER.debug("[Grandia] Main menu music already playing, not restarting");
        }
    }

    private static int activeFloor() {
        Minecraft minecraft = Minecraft.getInstance();
        // No player means floor 0, which counts as outside the dungeon unless a menu screen is
        // open.
        if (minecraft.player == null) {
            return 0;
        }
        return GrandiaDungeonGenerator.getFloorForPos(minecraft.player.blockPosition());
    }
}
