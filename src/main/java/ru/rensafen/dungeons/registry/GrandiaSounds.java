/*
 * Registers the mod's sound events on a deferred register and keeps every holder in an
 * insertion-ordered map keyed by the same dotted name, so sounds can also be looked up by string.
 * Named fields cover wand feedback and music; the static block then adds a cast and a hit sound
 * for each entry of GrandiaItems.WAND_TYPES plus the living-earth pair. get(name) reads that map
 * and falls back to the wand failure sound, and register(bus) attaches the register to the mod
 * event bus.
 */
package ru.rensafen.dungeons.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import ru.rensafen.dungeons.GrandiaDungeons;

public final class GrandiaSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, "grandia_dungeons");
    /**
     * Must stay above the holder fields: static initializers run in text order, and each field
     * below calls register, which writes here, so moving this line down would leave the map null
     * and fail class loading.
     */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> EVENTS = new LinkedHashMap<>();

    public static final DeferredHolder<SoundEvent, SoundEvent> WAND_FAIL = register("wand.fail");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAND_RECHARGE = register("wand.recharge");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAND_CHARGE_FULL = register("wand.charge_full");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_MAIN_MENU = register("music.main_menu");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ORDINARY_FLOORS_1_4_1 = register("music.ordinary_floors_1_4_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ORDINARY_FLOORS_1_4_2 = register("music.ordinary_floors_1_4_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ORDINARY_FLOORS_6_9_1 = register("music.ordinary_floors_6_9_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ORDINARY_FLOORS_6_9_2 = register("music.ordinary_floors_6_9_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ORDINARY_FLOORS_11_14_1 = register("music.ordinary_floors_11_14_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ORDINARY_FLOORS_11_14_2 = register("music.ordinary_floors_11_14_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ORDINARY_FLOORS_16_19_1 = register("music.ordinary_floors_16_19_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ORDINARY_FLOORS_16_19_2 = register("music.ordinary_floors_16_19_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ORDINARY_FLOORS_21_24_1 = register("music.ordinary_floors_21_24_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ORDINARY_FLOORS_21_24_2 = register("music.ordinary_floors_21_24_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_BOSS_FIGHT_5_25 = register("music.boss_fight_5_25");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_FINAL_FLOORS = register("music.final_floors");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_FINAL_BOSS = register("music.final_boss");

    static {
        for (String type : GrandiaItems.WAND_TYPES) {
            // Drops the first eight characters, the length of "wand_of_", without checking the
            // prefix; an entry such as "wand_of_frost" yields "wand.frost.cast" and
            // "wand.frost.hit", and an entry shorter than eight characters would throw here.
            String shortName = type.substring("wand_of_".length());
            register("wand." + shortName + ".cast");
            register("wand." + shortName + ".hit");
        }
        register("wand.living_earth.cast");
        register("wand.living_earth.hit");
    }

    private GrandiaSounds() {
    }

    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        // The sound id is the namespace plus the dotted name, e.g. grandia_dungeons:wand.fail, and
        // variable range lets the playing volume set how far it carries.
        DeferredHolder<SoundEvent, SoundEvent> holder = SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", name)));
        EVENTS.put(name, holder);
        if (name.startsWith("wand.")) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Registered wand sound event: {}", name);
        }
        return holder;
    }

    /**
     * Unknown names are logged and answered with the wand failure sound rather than null; like any
     * holder lookup, this works only once registration has run.
     */
    public static SoundEvent get(String name) {
        DeferredHolder<SoundEvent, SoundEvent> holder = EVENTS.get(name);
        if (holder != null) {
            return holder.get();
        }
        GrandiaDungeons.LOGGER.warn("[Grandia] Missing wand sound, using fallback: {}", name);
        return WAND_FAIL.get();
    }

    /**
     * Returns the live map itself, in registration order, so callers see every name registered
     * here.
     */
    public static Map<String, DeferredHolder<SoundEvent, SoundEvent>> events() {
        return EVENTS;
    }

    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }
}
