package ru.rensafen.dungeons.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.block.DungeonDoorBlock;
import ru.rensafen.dungeons.block.DungeonTrapBlock;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaQuestData;
import ru.rensafen.dungeons.registry.GrandiaBlocks;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaChallenges;
import ru.rensafen.dungeons.system.GrandiaGrassDew;

public final class GrandiaDungeonGenerator {
    /**
     * Pretty printing matters because the rules objects are written back to disk for people to
     * edit; HTML escaping is off so characters in keys stay readable in the JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Both rule files live in a grandia_dungeons subfolder of the loader's config directory, which
     * readTrapRules and readMobSpawnRules create on demand.
     */
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons");
    private static final Path MOB_SPAWN_RULES_FILE = CONFIG_DIR.resolve("mob_spawn_rules.json");
    private static final Path TRAP_RULES_FILE = CONFIG_DIR.resolve("trap_rules.json");

    /**
     * Local coordinate (0, 0) of floor 1 sits at this world X and Z; every other floor is shifted
     * along X only, so all floors share the same Z range.
     */
    private static final int BASE_X = 12_000;
    private static final int BASE_Z = 12_000;
    /**
     * Origin X of floor n is BASE_X + (n - 1) * 180, e.g. floor 3 starts at 12,360; with a
     * 126-block area this leaves a 54-block gap, wider than the 4-block clearing margin and
     * 6-block lookup margin used around each area.
     */
    private static final int FLOOR_SPACING = 180;
    /**
     * Local X and Z run from 0 to 126 inclusive, which is why walk maps and visit arrays are sized
     * AREA_SIZE + 1 in both directions.
     */
    private static final int AREA_SIZE = 126;
    /**
     * Floor blocks sit at this Y; the first open layer is one above it, which is where spawns,
     * chests, traps and doors are placed.
     */
    private static final int FLOOR_Y = 70;
    /**
     * Open cells get this many air blocks above the floor, with the ceiling one block higher, at
     * local Y 6.
     */
    private static final int ROOM_HEIGHT = 5;
    /**
     * Boss arenas add this to ROOM_HEIGHT, giving 55 air blocks and a ceiling at local Y 56;
     * dungeonBounds also adds it so entity searches reach the top of a boss arena.
     */
    private static final int BOSS_ARENA_EXTRA_HEIGHT = 50;
    /**
     * The marker block sits three below the floor, at Y 67; getFloorForPos also uses this as the
     * lowest Y counted as inside a dungeon.
     */
    private static final int MARKER_Y = FLOOR_Y - 3;
    private static final int FLOOR_GENERATION_ATTEMPTS = 8;
    /**
     * The start room covers local X 8 to 19 and Z 8 to 17, so its centre is (14, 13); it is fixed
     * so spawn, NPC and teleport positions can be computed without stored layout data.
     */
    private static final Room START_ROOM = new Room(8, 8, 12, 10);
    /**
     * The exit room covers local X 101 to 112 and Z 101 to 110, centre (107, 106), in the opposite
     * corner from the start.
     */
    private static final Room EXIT_ROOM = new Room(101, 101, 12, 10);
    /**
     * Each corridor cell stamps a square reaching this far on every side, so a radius of 1 gives
     * corridors three cells wide.
     */
    private static final int CORRIDOR_RADIUS = 1;
    /**
     * Mixed into every floor seed so the same world seed yields new layouts per run; it starts
     * from the clock at class load and is replaced by rerollRunGenerationSeed.
     */
    private static long currentRunGenerationSalt = mixSeed(System.nanoTime());
    /**
     * Key and lock bookkeeping per floor number, filled when a floor is generated and recreated
     * from the placed blocks by rebuildFloorDataFromWorld when a caller finds no entry.
     */
    private static final Map<Integer, DungeonFloorData> FLOOR_DATA = new ConcurrentHashMap<>();
    /**
     * Null means not yet loaded; mobSpawnRules reads the file on first use, and
     * reloadMobSpawnRules sets it back to null to force a reread.
     */
    private static MobSpawnRules mobSpawnRules;
    /**
     * Loaded on first use by trapRules and then kept for the life of the class.
     */
    private static TrapRules trapRules;
    /**
     * Maps a chest position to its interactive room type until takeInteractiveChestType removes
     * it; clearDungeonArea drops the entries of a floor before rebuilding it.
     */
    private static final Map<BlockPos, InteractiveRoomType> INTERACTIVE_CHESTS = new ConcurrentHashMap<>();

    private GrandiaDungeonGenerator() {
    }

    /**
     * Only floors generated after this call see the new salt; floors whose marker already exists
     * are skipped by generateFloor unless regenerated with force.
     */
    public static void rerollRunGenerationSeed(ServerLevel level) {
        // Game time and clock both feed in, so two rerolls in the same world still give different
        // salts.
        currentRunGenerationSalt = mixSeed(level.getSeed() ^ level.getGameTime() ^ System.nanoTime());
    }

    /**
     * Deterministic for a given world seed, run salt and floor: the floor number is spread by a
     * large odd multiplier and also shifted into the high 32 bits before the final mix, so floors
     * 1 and 2 start from very different values.
     */
    private static long floorGenerationSeed(ServerLevel level, int floor) {
        return mixSeed(level.getSeed() ^ currentRunGenerationSalt ^ (floor * 0x9E3779B97F4A7C15L) ^ ((long) floor << 32));
    }

    /**
     * Three xor-shifts by 33 with two large multiplications between them scramble the input so
     * that inputs differing in one bit give unrelated outputs, which keeps nearby seeds from
     * producing similar layouts.
     */
    private static long mixSeed(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return value;
    }

    /**
     * Builds the floor only if its marker is missing, then puts the player at the start; nothing
     * happens when the player is not in a server level.
     */
    public static void generateAndTeleport(ServerPlayer player, int floor) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        floor = clampFloor(floor);
        generateFloor(level, floor, false);
        teleportToStart(player, floor);
    }

    /**
     * Used to restore a player to a stored spot; the spot is accepted when isInsideDungeon says it
     * lies within any floor's region, otherwise the player goes to the floor's start.
     */
    public static void generateAndTeleportToSavedPosition(ServerPlayer player, int floor, BlockPos position) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        floor = clampFloor(floor);
        generateFloor(level, floor, false);
        if (position != null && isInsideDungeon(position)) {
            // X and Z are centred on the block while the saved Y is kept; clearing velocity and
            // fall distance stops momentum or fall damage from carrying over through the teleport.
            player.teleportTo(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D);
            player.setDeltaMovement(0.0D, 0.0D, 0.0D);
            player.resetFallDistance();
            return;
        }

        teleportToStart(player, floor);
    }

    /**
     * Same as generateAndTeleport but with force set, so the floor is wiped and rebuilt even if
     * its marker exists.
     */
    public static void regenerateAndTeleport(ServerPlayer player, int floor) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        floor = clampFloor(floor);
        generateFloor(level, floor, true);
        teleportToStart(player, floor);
    }

    /**
     * Spawn positions are the first open layer (Y 71), and the player is placed one block higher
     * at Y 72, dropping onto the floor with fall distance already reset.
     */
    private static void teleportToStart(ServerPlayer player, int floor) {
        BlockPos spawn = getSpawnPos(floor);
        player.teleportTo(spawn.getX() + 0.5D, spawn.getY() + 1.0D, spawn.getZ() + 0.5D);
        player.setDeltaMovement(0.0D, 0.0D, 0.0D);
        player.resetFallDistance();
    }

    /**
     * Without force, a floor whose marker block exists is left as it is and no data is recomputed;
     * with force, or when the marker is missing, the area is wiped and generation retried up to
     * FLOOR_GENERATION_ATTEMPTS times before a fallback layout is built.
     */
    public static void generateFloor(ServerLevel level, int floor, boolean force) {
        floor = clampFloor(floor);
        BlockPos origin = getOrigin(floor);
        // The marker sits three blocks under the origin corner, at Y 67, below the floor layer so
        // normal play does not touch it.
        BlockPos marker = origin.offset(0, MARKER_Y - FLOOR_Y, 0);
        if (!force && level.getBlockState(marker).is(GrandiaBlocks.DUNGEON_STONE.get())) {
            return;
        }

        // One base seed per floor; attempt k uses baseSeed + k times a large odd constant, so
        // retries differ from each other yet repeat for the same salt and world seed.
        long baseSeed = floorGenerationSeed(level, floor);
        for (int attempt = 0; attempt < FLOOR_GENERATION_ATTEMPTS; attempt++) {
            // Each attempt starts from an empty region: entities from a failed attempt (NPCs,
            // mobs) and all blocks are removed before the marker is set again, because
            // clearDungeonArea also erases the marker's layer.
            clearDungeonEntities(level, origin, false);
            clearDungeonArea(level, origin);
            level.setBlock(marker, GrandiaBlocks.DUNGEON_STONE.get().defaultBlockState(), 3);

            if (generateFloorAttempt(level, origin, floor, new Random(baseSeed + attempt * 0x9E3779B97F4A7C15L))) {
                return;
            }

            GrandiaDungeons.LOGGER.warn("[Grandia] Dungeon floor {} failed connectivity validation; retry {}/{}.",
                    floor, attempt + 1, FLOOR_GENERATION_ATTEMPTS);
        }

        // After every attempt failed the region is cleared once more and the fallback layout is
        // built from a seed xored with a constant, so it does not reuse any attempt's random
        // stream.
        clearDungeonEntities(level, origin, false);
        clearDungeonArea(level, origin);
        level.setBlock(marker, GrandiaBlocks.DUNGEON_STONE.get().defaultBlockState(), 3);
        GrandiaDungeons.LOGGER.warn("[Grandia] Dungeon floor {} failed all connectivity attempts; using fallback connected layout.", floor);
        generateFallbackConnectedFloor(level, origin, floor, new Random(baseSeed ^ 0xD1B54A32D192ED03L));
    }

    /**
     * Returns true only when the built blocks let a walker get from spawn to an exit portal; on
     * false the caller wipes the region and retries.
     */
    private static boolean generateFloorAttempt(ServerLevel level, BlockPos origin, int floor, Random random) {
        if (isBossFloor(floor)) {
            // Boss floors store their data, lights and bosses inside generateBossFloor before this
            // check, so a failed check relies on the caller's next clear-and-retry to discard
            // them.
            generateBossFloor(level, origin, floor, random);
            return validateFloorConnectivity(level, origin, floor);
        }

        DungeonProfile profile = DungeonProfile.random(random, floor);
        List<Room> rooms = createRooms(random, profile);
        // Indexed [x][z] in local coordinates 0 to 126; setWalkable never marks the outer two
        // cells on any side, leaving room for the wall ring.
        boolean[][] walkable = new boolean[AREA_SIZE + 1][AREA_SIZE + 1];

        for (Room room : rooms) {
            carveRoomShape(walkable, room);
        }

        // The passes below alternate linking and pruning: rooms are chained and looped, lone stubs
        // are trimmed, rooms with fewer than two exits get extra links, cells not reachable from
        // the start are dropped, and doorways are squared off; pruning and reachability run again
        // after each pass that can leave stubs or detached pieces.
        connectRooms(walkable, rooms, random);
        removeDeadEndCorridors(walkable, rooms);
        connectLeafRooms(walkable, rooms, random);
        removeDeadEndCorridors(walkable, rooms);
        keepOnlyReachableFromStart(walkable, rooms);
        removeDeadEndCorridors(walkable, rooms);
        // Doorway normalisation closes room edges and reopens only three-wide gaps, which can cut
        // a corridor off from its room, so reachability is recomputed right after it.
        normalizeRoomDoorways(walkable, rooms);
        keepOnlyReachableFromStart(walkable, rooms);
        removeDeadEndCorridors(walkable, rooms);
        connectLeafRooms(walkable, rooms, random);
        forceRoomLoopConnections(walkable, rooms, random);
        normalizeRoomDoorways(walkable, rooms);
        keepOnlyReachableFromStart(walkable, rooms);
        // Blocks are written only after the walk map is final; all decoration below works on the
        // built world, not on the map.
        buildDungeonFromWalkMap(level, origin, floor, walkable);

        DungeonFloorData floorData = new DungeonFloorData(floor);
        decorateStart(level, origin, START_ROOM, floor, floorData);
        decorateExit(level, origin, EXIT_ROOM, floor);
        decorateFloorRooms(level, origin, floor, rooms, random, profile, floorData);
        // Must run after every door and chest is placed, since it counts the locks present and
        // chooses key chests among the placed chests.
        placeRequiredKeysForFloor(level, origin, rooms, floorData);
        // Validation runs after decoration because vaults, chests and traps can block cells that
        // the walk map showed as open.
        if (!validateFloorConnectivity(level, origin, floor)) {
            return false;
        }

        // Data, lights and mobs are committed only after the layout passed validation, so a failed
        // attempt leaves no floor record, lights or hostile mobs behind.
        FLOOR_DATA.put(floor, floorData);
        placeInvisibleLights(level, origin, floor, rooms, walkable);
        spawnFloorMobs(level, origin, floor, rooms, random, profile);
        return true;
    }

    /**
     * The fallback joins start and exit by one L-shaped corridor: along Z 13 from X 14 to 107,
     * then along X 107 from Z 13 to 106; no middle rooms, vaults or mobs are added and no
     * validation is run, and boss floors are simply rebuilt as the arena.
     */
    private static void generateFallbackConnectedFloor(ServerLevel level, BlockPos origin, int floor, Random random) {
        if (isBossFloor(floor)) {
            generateBossFloor(level, origin, floor, random);
            return;
        }

        Room start = START_ROOM;
        Room exit = EXIT_ROOM;
        List<Room> rooms = List.of(start, exit);
        boolean[][] walkable = new boolean[AREA_SIZE + 1][AREA_SIZE + 1];
        carveRoomShape(walkable, start);
        carveRoomShape(walkable, exit);
        carveHorizontalCorridor(walkable, start.centerX(), exit.centerX(), start.centerZ());
        carveVerticalCorridor(walkable, start.centerZ(), exit.centerZ(), exit.centerX());
        normalizeRoomDoorways(walkable, rooms);
        buildDungeonFromWalkMap(level, origin, floor, walkable);

        DungeonFloorData floorData = new DungeonFloorData(floor);
        decorateStart(level, origin, start, floor, floorData);
        decorateExit(level, origin, exit, floor);
        // With only start and exit in the list there are normally no locks, so this usually
        // records zero keys; any lock it finds is still matched with a key chest.
        placeRequiredKeysForFloor(level, origin, rooms, floorData);
        FLOOR_DATA.put(floor, floorData);
        placeInvisibleLights(level, origin, floor, rooms, walkable);
    }

    /**
     * Removing the entry means each interactive chest reports its type once; later calls for the
     * same position return null.
     */
    public static InteractiveRoomType takeInteractiveChestType(BlockPos pos) {
        return INTERACTIVE_CHESTS.remove(pos);
    }

    public static void rememberInteractiveChest(BlockPos pos, InteractiveRoomType type) {
        if (pos != null && type != null) {
            // An immutable copy is stored so a mutable position passed in cannot change the map
            // key afterwards.
            INTERACTIVE_CHESTS.put(pos.immutable(), type);
        }
    }

    /**
     * Builds the ordered room list: start first, exit last, and the middle rooms in between sorted
     * by row; rooms are laid on a 4x4 grid with one room per cell and cells 28 blocks apart.
     */
    private static List<Room> createRooms(Random random, DungeonProfile profile) {
        // 4x4 grid of cells; the corner cells are reserved for the start and exit rooms.
        List<Cell> cells = new ArrayList<>();
        // 16 grid cells minus the two reserved corners leaves 14, enough for the largest profile,
        // which needs at most 12 middle rooms.
        for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 4; x++) {
                if ((x != 0 || z != 0) && (x != 3 || z != 3)) {
                    cells.add(new Cell(x, z));
                }
            }
        }
        Collections.shuffle(cells, random);

        // Since roomVariance is maxRooms - minRooms, this yields a count between minRooms and
        // maxRooms, e.g. 6 to 8 for SMALL; the total includes start and exit.
        int roomCount = Math.min(profile.maxRooms(), profile.minRooms() + random.nextInt(profile.roomVariance() + 1));
        List<Room> rooms = new ArrayList<>();
        rooms.add(START_ROOM);
        for (Cell cell : cells) {
            // The start is already in the list and the exit is added after the loop, so breaking
            // at roomCount - 1 leaves exactly roomCount - 2 middle rooms, e.g. 6 middle rooms for
            // a count of 8.
            if (rooms.size() >= roomCount - 1) {
                break;
            }
            // Width is minRoomSize plus 0 to roomSizeVariance; depth starts one smaller but can
            // reach one larger, e.g. SMALL gives widths 8 to 12 and depths 7 to 12.
            int w = profile.minRoomSize() + random.nextInt(profile.roomSizeVariance() + 1);
            int d = profile.minRoomSize() - 1 + random.nextInt(profile.roomSizeVariance() + 2);
            // A cell's room starts 8 + 28 * cell index plus a jitter of 0 to 4, e.g. cell x 2
            // starts at local X 64 to 68.
            int localX = 8 + cell.x() * 28 + random.nextInt(5);
            int localZ = 8 + cell.z() * 28 + random.nextInt(5);
            rooms.add(new Room(localX, localZ, w, d));
        }
        rooms.add(EXIT_ROOM);

        // The sort key cx + cz * 126 orders rooms by centre row then column, so neighbours in the
        // list tend to be close, which keeps the chain built by connectRooms from crossing the
        // whole map.
        rooms.sort((first, second) -> Integer.compare(first.centerX() + first.centerZ() * AREA_SIZE, second.centerX() + second.centerZ() * AREA_SIZE));
        // Start and exit are pulled out after sorting and put back at the ends, because later code
        // relies on index 0 being the start and the last index being the exit.
        rooms.remove(START_ROOM);
        rooms.remove(EXIT_ROOM);
        rooms.add(0, START_ROOM);
        rooms.add(EXIT_ROOM);
        return rooms;
    }

    /**
     * Links rooms in four layers: a chain through the list order, a closing link from exit back to
     * start when there are more than three rooms, a link from every even-index room to a random
     * other room, and at least three random long links.
     */
    private static void connectRooms(boolean[][] walkable, List<Room> rooms, Random random) {
        if (rooms.size() < 2) {
            return;
        }

        for (int i = 1; i < rooms.size(); i++) {
            connectTwoRooms(walkable, rooms.get(i - 1), rooms.get(i), random);
        }
        if (rooms.size() > 3) {
            connectTwoRooms(walkable, rooms.get(rooms.size() - 1), rooms.get(0), random);
        }

        for (int i = 0; i < rooms.size(); i += 2) {
            // The offset i + 2 + 0..n-3 runs from 2 to n - 1 steps ahead, so with n = 6 and i = 0
            // the target is one of rooms 2 to 5; it can only equal i when n is 2, which the check
            // below skips.
            int target = (i + 2 + random.nextInt(Math.max(1, rooms.size() - 2))) % rooms.size();
            if (target != i) {
                connectTwoRooms(walkable, rooms.get(i), rooms.get(target), random);
            }
        }

        // For a list of 10 rooms this makes 5 tries; a try is dropped when both picks are the same
        // room or their centres are 18 or fewer blocks apart, so fewer links may result.
        int extraLinks = Math.max(3, rooms.size() / 2);
        for (int i = 0; i < extraLinks; i++) {
            Room from = rooms.get(random.nextInt(rooms.size()));
            Room to = rooms.get(random.nextInt(rooms.size()));
            if (from != to && manhattan(from, to) > 18) {
                connectTwoRooms(walkable, from, to, random);
            }
        }
    }

    /**
     * Carves an L from centre to centre; the coin flip decides whether the bend lies at
     * (to.centerX, from.centerZ) or at (from.centerX, to.centerZ), which varies corridor shapes
     * between the same two rooms.
     */
    private static void connectTwoRooms(boolean[][] walkable, Room from, Room to, Random random) {
        if (random.nextBoolean()) {
            carveHorizontalCorridor(walkable, from.centerX(), to.centerX(), from.centerZ());
            carveVerticalCorridor(walkable, from.centerZ(), to.centerZ(), to.centerX());
        } else {
            carveVerticalCorridor(walkable, from.centerZ(), to.centerZ(), from.centerX());
            carveHorizontalCorridor(walkable, from.centerX(), to.centerX(), to.centerZ());
        }
    }

    /**
     * The scan covers 2 to 124, the only cells setWalkable can mark, so the neighbour lookups stay
     * inside the array; room cells are never removed. A spur one cell wide is peeled back to its
     * junction one cell per step, while the square end of a three-wide corridor, whose cells each
     * keep at least two open neighbours, is left in place.
     */
    private static void removeDeadEndCorridors(boolean[][] walkable, List<Room> rooms) {
        // Repeatedly trims corridor cells with at most one walkable neighbour until nothing changes.
        boolean changed;
        do {
            changed = false;
            for (int x = 2; x <= AREA_SIZE - 2; x++) {
                for (int z = 2; z <= AREA_SIZE - 2; z++) {
                    if (walkable[x][z] && !isInsideAnyRoom(x, z, rooms) && countCardinalWalkableNeighbours(walkable, x, z) <= 1) {
                        walkable[x][z] = false;
                        changed = true;
                    }
                }
            }
        } while (changed);
    }

    /**
     * Runs up to three passes; a room counts as a leaf when countRoomExits finds fewer than two
     * exits, and each leaf gets a corridor to the candidate chosen by findNearestNonLeafTarget; a
     * pass in which no leaf found a target ends the loop early.
     */
    private static void connectLeafRooms(boolean[][] walkable, List<Room> rooms, Random random) {
        if (rooms.size() < 3) {
            return;
        }

        for (int pass = 0; pass < 3; pass++) {
            boolean changed = false;
            for (Room room : rooms) {
                if (countRoomExits(walkable, room) >= 2) {
                    continue;
                }
                Room target = findNearestNonLeafTarget(walkable, rooms, room, random);
                if (target != null) {
                    connectTwoRooms(walkable, room, target, random);
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
    }

    /**
     * Last resort for rooms still under two exits: each is linked to whichever of its list
     * neighbours, wrapping at the ends, has the farther centre, with ties going to the previous
     * room; with next 30 and previous 20 blocks away it links to next.
     */
    private static void forceRoomLoopConnections(boolean[][] walkable, List<Room> rooms, Random random) {
        if (rooms.size() < 4) {
            return;
        }

        for (int i = 0; i < rooms.size(); i++) {
            Room room = rooms.get(i);
            if (countRoomExits(walkable, room) < 2) {
                Room next = rooms.get((i + 1) % rooms.size());
                Room previous = rooms.get((i - 1 + rooms.size()) % rooms.size());
                connectTwoRooms(walkable, room, manhattan(room, next) > manhattan(room, previous) ? next : previous, random);
            }
        }
    }

    /**
     * Picks the lowest score among rooms at least 12 blocks away, where score is distance minus 6
     * per existing exit plus 0 to 4 of noise; a room 40 away with 3 exits scores 22 to 26 and
     * beats an exit-less room 25 away scoring 25 to 29. Returns null when every other room is
     * closer than 12.
     */
    private static Room findNearestNonLeafTarget(boolean[][] walkable, List<Room> rooms, Room source, Random random) {
        Room best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Room candidate : rooms) {
            if (candidate == source) {
                continue;
            }
            int distance = manhattan(source, candidate);
            if (distance < 12) {
                continue;
            }
            int score = distance - countRoomExits(walkable, candidate) * 6 + random.nextInt(5);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Walks the ring of cells just outside the room's four sides, corners excluded, and counts
     * separate openings. North and south cells of each column are tested in turn and share one
     * last-open memory, so a run on one side is merged into one exit only while the opposite side
     * at the same columns stays closed; east and west are handled the same way row by row.
     */
    private static int countRoomExits(boolean[][] walkable, Room room) {
        // Adjacent open boundary cells are counted as a single exit.
        int exits = 0;
        int lastX = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        for (int x = room.x; x < room.x + room.w; x++) {
            exits += countExitAt(walkable, x, room.z - 1, lastX, lastZ);
            if (walkableSafe(walkable, x, room.z - 1)) {
                lastX = x;
                lastZ = room.z - 1;
            }
            exits += countExitAt(walkable, x, room.z + room.d, lastX, lastZ);
            if (walkableSafe(walkable, x, room.z + room.d)) {
                lastX = x;
                lastZ = room.z + room.d;
            }
        }
        for (int z = room.z; z < room.z + room.d; z++) {
            exits += countExitAt(walkable, room.x - 1, z, lastX, lastZ);
            if (walkableSafe(walkable, room.x - 1, z)) {
                lastX = room.x - 1;
                lastZ = z;
            }
            exits += countExitAt(walkable, room.x + room.w, z, lastX, lastZ);
            if (walkableSafe(walkable, room.x + room.w, z)) {
                lastX = room.x + room.w;
                lastZ = z;
            }
        }
        return exits;
    }

    /**
     * Returns 1 for an open cell that is not orthogonally next to the last open cell seen; with
     * open north cells at X 10, 11 and 12, X 10 counts and the other two add nothing.
     */
    private static int countExitAt(boolean[][] walkable, int x, int z, int lastX, int lastZ) {
        if (!walkableSafe(walkable, x, z)) {
            return 0;
        }
        if (Math.abs(x - lastX) + Math.abs(z - lastZ) <= 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Breadth-first flood fill over four-way neighbours from the centre of the first room, then
     * clears every walkable cell the fill did not reach, so islands left by pruning or normalising
     * disappear. If the first room's centre is itself closed the map is left unchanged.
     */
    private static void keepOnlyReachableFromStart(boolean[][] walkable, List<Room> rooms) {
        if (rooms.isEmpty()) {
            return;
        }

        boolean[][] reachable = new boolean[walkable.length][walkable[0].length];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // Index 0 is the start room in the lists built by createRooms and the fallback, so this
        // fills from (14, 13).
        int sx = rooms.get(0).centerX();
        int sz = rooms.get(0).centerZ();
        if (!walkableSafe(walkable, sx, sz)) {
            return;
        }

        reachable[sx][sz] = true;
        queue.add(new int[]{sx, sz});
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int[] cell = queue.removeFirst();
            for (int[] dir : dirs) {
                int nx = cell[0] + dir[0];
                int nz = cell[1] + dir[1];
                if (walkableSafe(walkable, nx, nz) && !reachable[nx][nz]) {
                    reachable[nx][nz] = true;
                    queue.addLast(new int[]{nx, nz});
                }
            }
        }

        for (int x = 0; x < walkable.length; x++) {
            for (int z = 0; z < walkable[x].length; z++) {
                if (walkable[x][z] && !reachable[x][z]) {
                    walkable[x][z] = false;
                }
            }
        }
    }

    /**
     * Out-of-range coordinates read as closed, letting callers probe one or two cells past the
     * edges without bounds checks of their own.
     */
    private static boolean walkableSafe(boolean[][] walkable, int x, int z) {
        return x >= 0 && x < walkable.length && z >= 0 && z < walkable[x].length && walkable[x][z];
    }

    /**
     * Distance between room centres; start (14, 13) to exit (107, 106) gives 93 + 93 = 186.
     */
    private static int manhattan(Room first, Room second) {
        return Math.abs(first.centerX() - second.centerX()) + Math.abs(first.centerZ() - second.centerZ());
    }

    /**
     * Reads all four neighbours without bounds checks, so callers must keep x and z between 1 and
     * 125; removeDeadEndCorridors scans only 2 to 124.
     */
    private static int countCardinalWalkableNeighbours(boolean[][] walkable, int x, int z) {
        int count = 0;
        if (walkable[x + 1][z]) count++;
        if (walkable[x - 1][z]) count++;
        if (walkable[x][z + 1]) count++;
        if (walkable[x][z - 1]) count++;
        return count;
    }

    /**
     * Room extents are half-open, so a room at X 8 with width 12 covers X 8 to 19 and X 20 is
     * outside.
     */
    private static boolean isInsideAnyRoom(int x, int z, List<Room> rooms) {
        for (Room room : rooms) {
            if (x >= room.x && x < room.x + room.w && z >= room.z && z < room.z + room.d) {
                return true;
            }
        }
        return false;
    }

    private static void normalizeRoomDoorways(boolean[][] walkable, List<Room> rooms) {
        // Replaces ragged openings on each room side with clean three-wide doorways.
        for (Room room : rooms) {
            // The four sides are handled in a fixed order, each one reading the openings its
            // previous neighbours in this loop may already have changed.
            normalizeNorthDoorways(walkable, room);
            normalizeSouthDoorways(walkable, room);
            normalizeWestDoorways(walkable, room);
            normalizeEastDoorways(walkable, room);
        }
    }

    /**
     * Reads the open runs in the row just north of the room, closes that whole row, then reopens a
     * three-wide, two-deep doorway for each run that has corridor cells one or two rows further
     * out; runs with nothing beyond stay closed. Runs are collected before the row is cleared,
     * since clearing would hide them.
     */
    private static void normalizeNorthDoorways(boolean[][] walkable, Room room) {
        int boundaryZ = room.z - 1;
        // Rows below 2 can never be set walkable, so there is nothing to normalise and nothing to
        // reopen.
        if (boundaryZ < 2) {
            return;
        }

        List<int[]> clusters = collectHorizontalOpeningClusters(walkable, room.x, room.x + room.w - 1, boundaryZ);
        for (int x = room.x; x < room.x + room.w; x++) {
            walkable[x][boundaryZ] = false;
        }
        for (int[] cluster : clusters) {
            if (!hasNorthConnection(walkable, cluster[0], cluster[1], boundaryZ)) {
                continue;
            }
            // A run from X 20 to 22 on a room spanning X 20 to 31 has midpoint 21, which
            // doorwayCenter clamps to 22, so the doorway opens X 21 to 23.
            int center = doorwayCenter(room.x, room.x + room.w - 1, cluster[0], cluster[1]);
            for (int x = center - 1; x <= center + 1; x++) {
                setWalkable(walkable, x, boundaryZ);
                setWalkable(walkable, x, boundaryZ - 1);
            }
        }
    }

    /**
     * Mirror of the north case on the row just south of the room, skipped when that row lies
     * beyond 124 where nothing can be walkable.
     */
    private static void normalizeSouthDoorways(boolean[][] walkable, Room room) {
        int boundaryZ = room.z + room.d;
        if (boundaryZ > AREA_SIZE - 2) {
            return;
        }

        List<int[]> clusters = collectHorizontalOpeningClusters(walkable, room.x, room.x + room.w - 1, boundaryZ);
        for (int x = room.x; x < room.x + room.w; x++) {
            walkable[x][boundaryZ] = false;
        }
        for (int[] cluster : clusters) {
            if (!hasSouthConnection(walkable, cluster[0], cluster[1], boundaryZ)) {
                continue;
            }
            int center = doorwayCenter(room.x, room.x + room.w - 1, cluster[0], cluster[1]);
            for (int x = center - 1; x <= center + 1; x++) {
                setWalkable(walkable, x, boundaryZ);
                setWalkable(walkable, x, boundaryZ + 1);
            }
        }
    }

    /**
     * Mirror of the north case on the column just west of the room, using vertical runs along Z.
     */
    private static void normalizeWestDoorways(boolean[][] walkable, Room room) {
        int boundaryX = room.x - 1;
        if (boundaryX < 2) {
            return;
        }

        List<int[]> clusters = collectVerticalOpeningClusters(walkable, boundaryX, room.z, room.z + room.d - 1);
        for (int z = room.z; z < room.z + room.d; z++) {
            walkable[boundaryX][z] = false;
        }
        for (int[] cluster : clusters) {
            if (!hasWestConnection(walkable, boundaryX, cluster[0], cluster[1])) {
                continue;
            }
            int center = doorwayCenter(room.z, room.z + room.d - 1, cluster[0], cluster[1]);
            for (int z = center - 1; z <= center + 1; z++) {
                setWalkable(walkable, boundaryX, z);
                setWalkable(walkable, boundaryX - 1, z);
            }
        }
    }

    /**
     * Mirror of the west case on the column just east of the room, skipped when that column lies
     * beyond 124.
     */
    private static void normalizeEastDoorways(boolean[][] walkable, Room room) {
        int boundaryX = room.x + room.w;
        if (boundaryX > AREA_SIZE - 2) {
            return;
        }

        List<int[]> clusters = collectVerticalOpeningClusters(walkable, boundaryX, room.z, room.z + room.d - 1);
        for (int z = room.z; z < room.z + room.d; z++) {
            walkable[boundaryX][z] = false;
        }
        for (int[] cluster : clusters) {
            if (!hasEastConnection(walkable, boundaryX, cluster[0], cluster[1])) {
                continue;
            }
            int center = doorwayCenter(room.z, room.z + room.d - 1, cluster[0], cluster[1]);
            for (int z = center - 1; z <= center + 1; z++) {
                setWalkable(walkable, boundaryX, z);
                setWalkable(walkable, boundaryX + 1, z);
            }
        }
    }

    /**
     * Returns each run of open cells as an inclusive [start, end] pair, with Integer.MIN_VALUE
     * meaning no run is open; a run still open at endX is closed there. Open cells at 5, 6, 7 and
     * 10 within 4 to 10 give [5, 7] and [10, 10].
     */
    private static List<int[]> collectHorizontalOpeningClusters(boolean[][] walkable, int startX, int endX, int z) {
        List<int[]> clusters = new ArrayList<>();
        int runStart = Integer.MIN_VALUE;
        for (int x = startX; x <= endX; x++) {
            boolean open = walkableSafe(walkable, x, z);
            if (open && runStart == Integer.MIN_VALUE) {
                runStart = x;
            } else if (!open && runStart != Integer.MIN_VALUE) {
                clusters.add(new int[]{runStart, x - 1});
                runStart = Integer.MIN_VALUE;
            }
        }
        if (runStart != Integer.MIN_VALUE) {
            clusters.add(new int[]{runStart, endX});
        }
        return clusters;
    }

    /**
     * Same run detection as the horizontal version, along Z at a fixed X.
     */
    private static List<int[]> collectVerticalOpeningClusters(boolean[][] walkable, int x, int startZ, int endZ) {
        List<int[]> clusters = new ArrayList<>();
        int runStart = Integer.MIN_VALUE;
        for (int z = startZ; z <= endZ; z++) {
            boolean open = walkableSafe(walkable, x, z);
            if (open && runStart == Integer.MIN_VALUE) {
                runStart = z;
            } else if (!open && runStart != Integer.MIN_VALUE) {
                clusters.add(new int[]{runStart, z - 1});
                runStart = Integer.MIN_VALUE;
            }
        }
        if (runStart != Integer.MIN_VALUE) {
            clusters.add(new int[]{runStart, endZ});
        }
        return clusters;
    }

    /**
     * Looks one and two rows beyond the boundary across the run widened by one cell each way, so a
     * corridor that meets the room slightly off-centre or diagonally still counts as connected.
     */
    private static boolean hasNorthConnection(boolean[][] walkable, int startX, int endX, int boundaryZ) {
        for (int x = startX - 1; x <= endX + 1; x++) {
            if (walkableSafe(walkable, x, boundaryZ - 1) || walkableSafe(walkable, x, boundaryZ - 2)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSouthConnection(boolean[][] walkable, int startX, int endX, int boundaryZ) {
        for (int x = startX - 1; x <= endX + 1; x++) {
            if (walkableSafe(walkable, x, boundaryZ + 1) || walkableSafe(walkable, x, boundaryZ + 2)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasWestConnection(boolean[][] walkable, int boundaryX, int startZ, int endZ) {
        for (int z = startZ - 1; z <= endZ + 1; z++) {
            if (walkableSafe(walkable, boundaryX - 1, z) || walkableSafe(walkable, boundaryX - 2, z)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasEastConnection(boolean[][] walkable, int boundaryX, int startZ, int endZ) {
        for (int z = startZ - 1; z <= endZ + 1; z++) {
            if (walkableSafe(walkable, boundaryX + 1, z) || walkableSafe(walkable, boundaryX + 2, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps the run's midpoint so a three-wide doorway stays at least one cell inside each end of
     * the wall; the first bounds work out to minInside + 2 and maxInside - 2, and only when that
     * range is empty (a span under five cells) does it widen to minInside + 1 and maxInside - 1.
     */
    private static int doorwayCenter(int minInside, int maxInside, int clusterStart, int clusterEnd) {
        int rawCenter = (clusterStart + clusterEnd) / 2;
        int minCenter = Math.max(minInside + 1, minInside + 2);
        int maxCenter = Math.min(maxInside - 1, maxInside - 2);
        if (minCenter > maxCenter) {
            minCenter = minInside + 1;
            maxCenter = maxInside - 1;
        }
        return Math.max(minCenter, Math.min(maxCenter, rawCenter));
    }

    /**
     * Cells outside 2 to 124 are silently skipped by setWalkable, so a room touching the margin is
     * trimmed rather than overflowing the array.
     */
    private static void carveRoomShape(boolean[][] walkable, Room room) {
        for (int x = room.x; x < room.x + room.w; x++) {
            for (int z = room.z; z < room.z + room.d; z++) {
                setWalkable(walkable, x, z);
            }
        }
    }

    /**
     * Both end coordinates are included and argument order does not matter; every cell stamps a
     * 3x3 block, giving a three-wide corridor.
     */
    private static void carveHorizontalCorridor(boolean[][] walkable, int x1, int x2, int z) {
        int min = Math.min(x1, x2);
        int max = Math.max(x1, x2);
        for (int x = min; x <= max; x++) {
            carveCorridorCell(walkable, x, z);
        }
    }

    private static void carveVerticalCorridor(boolean[][] walkable, int z1, int z2, int x) {
        int min = Math.min(z1, z2);
        int max = Math.max(z1, z2);
        for (int z = min; z <= max; z++) {
            carveCorridorCell(walkable, x, z);
        }
    }

    /**
     * Marks a (2 * CORRIDOR_RADIUS + 1) square around the centre, 9 cells for radius 1.
     */
    private static void carveCorridorCell(boolean[][] walkable, int cx, int cz) {
        for (int dx = -CORRIDOR_RADIUS; dx <= CORRIDOR_RADIUS; dx++) {
            for (int dz = -CORRIDOR_RADIUS; dz <= CORRIDOR_RADIUS; dz++) {
                setWalkable(walkable, cx + dx, cz + dz);
            }
        }
    }

    /**
     * Keeps a two-cell margin: indices 0, 1, 125 and 126 are never walkable, so the wall ring at 1
     * and 125 and every neighbour lookup stay inside the array.
     */
    private static void setWalkable(boolean[][] walkable, int x, int z) {
        if (x >= 2 && x <= AREA_SIZE - 2 && z >= 2 && z <= AREA_SIZE - 2) {
            walkable[x][z] = true;
        }
    }

    /**
     * Turns the walk map into blocks column by column: open cells get floor, air to the room
     * height and a ceiling; closed cells touching an open one get floor, solid wall and ceiling;
     * all other columns stay as cleared air. Flag 2 sends changes to clients without the neighbour
     * updates flag 3 adds, which keeps this bulk placement from triggering block reactions.
     */
    private static void buildDungeonFromWalkMap(ServerLevel level, BlockPos origin, int floor, boolean[][] walkable) {
        int roomHeight = roomHeightFor(floor);
        if (isBossFloor(floor)) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Boss arena height increased: floor={}, oldHeight={}, newHeight={}",
                    floor, ROOM_HEIGHT, roomHeight);
            GrandiaDungeons.LOGGER.debug("[Grandia] Boss arena bounds: floor={}, min={}, max={}",
                    floor, origin, origin.offset(AREA_SIZE, roomHeight + 1, AREA_SIZE));
        }

        for (int x = 0; x <= AREA_SIZE; x++) {
            for (int z = 0; z <= AREA_SIZE; z++) {
                // Texture states are chosen per column from the floor and coordinates alone, so
                // rebuilding the same floor gives the same patterns.
                BlockState floorState = floorStateFor(floor, x, z);
                BlockState wallState = wallStateFor(floor, x, z);
                BlockState ceilingState = ceilingStateFor(floor, x, z);
                if (walkable[x][z]) {
                    placeOpenCell(level, origin.offset(x, 0, z), floorState, ceilingState, roomHeight);
                } else if (isWallCell(walkable, x, z)) {
                    placeWallCell(level, origin.offset(x, 0, z), floorState, wallState, ceilingState, roomHeight);
                }
            }
        }
    }

    /**
     * 5 air blocks for normal floors, 55 for boss floors.
     */
    private static int roomHeightFor(int floor) {
        return isBossFloor(floor) ? ROOM_HEIGHT + BOSS_ARENA_EXTRA_HEIGHT : ROOM_HEIGHT;
    }

    /**
     * A closed cell becomes wall when any of its eight neighbours is open; diagonals are included
     * so room corners are sealed. Cells on the outer edge (0 or 126) are never walls, and never
     * have an open neighbour anyway because of the two-cell margin.
     */
    private static boolean isWallCell(boolean[][] walkable, int x, int z) {
        if (x < 1 || x > AREA_SIZE - 1 || z < 1 || z > AREA_SIZE - 1) {
            return false;
        }

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int nx = x + dx;
                int nz = z + dz;
                if (nx >= 0 && nx < walkable.length && nz >= 0 && nz < walkable[nx].length && walkable[nx][nz]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The ceiling goes at roomHeight + 1, local Y 6 on normal floors and 56 on boss floors.
     */
    private static void placeOpenCell(ServerLevel level, BlockPos base, BlockState floorState, BlockState ceilingState, int roomHeight) {
        level.setBlock(base, floorState, 2);
        for (int y = 1; y <= roomHeight; y++) {
            level.setBlock(base.above(y), Blocks.AIR.defaultBlockState(), 2);
        }
        level.setBlock(base.above(roomHeight + 1), ceilingState, 2);
    }

    /**
     * Same layering as an open cell, with wall blocks instead of air.
     */
    private static void placeWallCell(ServerLevel level, BlockPos base, BlockState floorState, BlockState wallState, BlockState ceilingState, int roomHeight) {
        level.setBlock(base, floorState, 2);
        for (int y = 1; y <= roomHeight; y++) {
            level.setBlock(base.above(y), wallState, 2);
        }
        level.setBlock(base.above(roomHeight + 1), ceilingState, 2);
    }

    /**
     * Adds vaults, chests, traps, special rooms and NPCs to a built floor; needs at least two
     * middle rooms besides start and exit. Vault anchors are taken from a shuffled list of middle
     * rooms by fixed index, so the platinum and choice slots are tied to positions normalLocked +
     * 1 and + 2 whether or not the earlier rolls succeeded.
     */
    private static void decorateFloorRooms(ServerLevel level, BlockPos origin, int floor, List<Room> rooms, Random random, DungeonProfile profile, DungeonFloorData floorData) {
        if (rooms.size() < 4) {
            return;
        }

        List<Room> usableRooms = new ArrayList<>();
        for (int i = 1; i < rooms.size() - 1; i++) {
            usableRooms.add(rooms.get(i));
        }
        Collections.shuffle(usableRooms, random);

        // lockedRooms gives 2 to 3 for SMALL, 3 to 5 for MEDIUM and 4 to 7 for LARGE; the min caps
        // it at the number of middle rooms.
        int normalLocked = profile.lockedRooms(random);
        for (int i = 0; i < Math.min(normalLocked, usableRooms.size()); i++) {
            placeAttachedVault(level, origin, usableRooms.get(i), floor, random, VaultType.NORMAL, rooms, floorData);
        }
        // Example: 5 middle rooms with normalLocked 3 allow a gold vault on room 3 and a platinum
        // vault on room 4, while the choice vault needs 6 rooms and is skipped.
        if (random.nextFloat() < 0.55F && usableRooms.size() > normalLocked) {
            placeAttachedVault(level, origin, usableRooms.get(normalLocked), floor, random, VaultType.GOLD, rooms, floorData);
        }
        if (random.nextFloat() < 0.18F && usableRooms.size() > normalLocked + 1) {
            placeAttachedVault(level, origin, usableRooms.get(normalLocked + 1), floor, random, VaultType.PLATINUM, rooms, floorData);
        }
        if (random.nextFloat() < 0.32F && usableRooms.size() > normalLocked + 2) {
            placeAttachedVault(level, origin, usableRooms.get(normalLocked + 2), floor, random, VaultType.CHOICE, rooms, floorData);
        }

        // Runs over every middle room, vault anchors included: a silver chest at the centre that
        // may later carry keys, a trap, and a gold chest one block west of the centre, which adds
        // a golden-key lock to the floor data.
        for (int i = 1; i < rooms.size() - 1; i++) {
            Room room = rooms.get(i);
            if (random.nextFloat() < profile.commonLootChance()) {
                placeChest(level, origin.offset(room.centerX(), 1, room.centerZ()), floor, false, random, floorData, true);
            }
            if (random.nextFloat() < profile.trapChance()) {
                placeTrap(level, origin, floor, room, random);
            }
            if (random.nextFloat() < profile.goldChestChance()) {
                placeDungeonChest(level, origin.offset(room.centerX() - 1, 1, room.centerZ()), GrandiaBlocks.DUNGEON_GOLD_CHEST.get(), floorData, true);
            }
        }

        // Floors 13, 18 and 22 always get an alchemy table; other floors get one 35% of the time.
        // The list holds at least two rooms here, so the index is valid.
        if (random.nextFloat() < 0.35F || floor == 13 || floor == 18 || floor == 22) {
            Room alchemyRoom = usableRooms.get(random.nextInt(Math.max(1, usableRooms.size())));
            placeAlchemyRoom(level, origin, alchemyRoom);
        }

        placeInteractiveRooms(level, origin, floor, usableRooms, random, floorData);
        generateGrassAndSpecialRooms(level, origin, floor, usableRooms, random);

        // All NPCs stand one block above the floor around the start room centre: trader and floor
        // 18 and 22 NPCs 4 blocks east, quest NPCs 4 blocks west, the floor 13 NPC 4 west and 3
        // south.
        if (isTraderFloor(floor)) {
            spawnNpc(level, npcPos(origin, 4, 0), "trader", VillagerProfession.CLERIC);
        }
        // Matches floors 2, 6, 10, 14, 18, 22, 26 and 30; boss floors among them never reach this
        // method, and floor 6 also gets the trader.
        if (floor % 4 == 2) {
            spawnNpc(level, npcPos(origin, -4, 0), questNpcForFloor(floor), questProfessionForFloor(floor));
        }
        if (floor == 13) {
            spawnNpc(level, npcPos(origin, -4, 3), "quest_wand", VillagerProfession.LIBRARIAN);
        }
        if (floor == 18) {
            spawnNpc(level, npcPos(origin, 4, 0), "blacksmith", VillagerProfession.ARMORER);
        }
        if (floor == 22) {
            spawnNpc(level, npcPos(origin, 4, 0), "quest_elite", VillagerProfession.WEAPONSMITH);
            for (int i = 0; i < 5; i++) {
                // Five quest elites in a row two blocks apart, from 5 west to 3 east of the exit
                // centre and 3 blocks north of it.
                spawnQuestMonster(level, origin.offset(EXIT_ROOM.centerX() - 5 + i * 2, 1, EXIT_ROOM.centerZ() - 3));
            }
        }
    }

    /**
     * Offsets are relative to the fixed start room centre, with Y one above the floor so entities
     * stand on it.
     */
    private static BlockPos npcPos(BlockPos origin, int offsetX, int offsetZ) {
        return origin.offset(START_ROOM.centerX() + offsetX, 1, START_ROOM.centerZ() + offsetZ);
    }

    /**
     * Picks by floor / 2 modulo 4. For the floors that call it (floor % 4 == 2), floor / 2 is odd,
     * so only lost_adventurer (e.g. floors 2, 10, 18) and scout (e.g. floors 6, 14, 22) come out.
     */
    private static String questNpcForFloor(int floor) {
        return switch (Math.floorMod(floor / 2, 4)) {
            case 0 -> "alchemist";
            case 1 -> "lost_adventurer";
            case 2 -> "cursed_monk";
            default -> "scout";
        };
    }

    /**
     * Derives the profession from the same name; lost_adventurer has no case of its own and falls
     * to the leatherworker default.
     */
    private static VillagerProfession questProfessionForFloor(int floor) {
        return switch (questNpcForFloor(floor)) {
            case "alchemist" -> VillagerProfession.CLERIC;
            case "cursed_monk" -> VillagerProfession.LIBRARIAN;
            case "scout" -> VillagerProfession.FLETCHER;
            default -> VillagerProfession.LEATHERWORKER;
        };
    }

    /**
     * Passes only the anchor as the room list, so the overlap check skips every room and only the
     * area bounds limit placement; with null floor data the door is not recorded as a lock.
     */
    private static void placeLockedTreasureRoom(ServerLevel level, BlockPos origin, Room room, int floor, Random random) {
        placeAttachedVault(level, origin, room, floor, random, VaultType.NORMAL, List.of(room), null);
    }

    /**
     * Skips trader floors, then rolls once with 15% up to floor 4, 25% up to floor 14 and 33%
     * after; on floor 15 and above a further 25% roll allows two vaults. Rooms are tried in
     * shuffled order with a new type each try until the limit is met, so a room with no valid spot
     * just passes to the next.
     */
    private static void placeInteractiveRooms(ServerLevel level, BlockPos origin, int floor, List<Room> rooms, Random random, DungeonFloorData floorData) {
        if (rooms.isEmpty() || isTraderFloor(floor)) {
            return;
        }

        float chance = floor <= 4 ? 0.15F : floor <= 14 ? 0.25F : 0.33F;
        if (random.nextFloat() > chance) {
            return;
        }

        List<Room> candidates = new ArrayList<>(rooms);
        Collections.shuffle(candidates, random);
        int max = floor >= 15 && random.nextFloat() < 0.25F ? 2 : 1;
        int placed = 0;
        for (Room room : candidates) {
            if (placed >= max) {
                break;
            }

            InteractiveRoomType type = randomInteractiveRoomType(floor, random);
            if (placeInteractiveVault(level, origin, room, floor, random, type, rooms, floorData)) {
                placed++;
                GrandiaDungeons.LOGGER.debug("[Grandia] Interactive room generated: type={}, floor={}", type, floor);
            }
        }
    }

    /**
     * Seven types are always possible; from floor 10 the collapsed bridge joins, so each type then
     * has a 1 in 8 chance.
     */
    private static InteractiveRoomType randomInteractiveRoomType(int floor, Random random) {
        List<InteractiveRoomType> types = new ArrayList<>(List.of(
                InteractiveRoomType.BURN_BARRICADE,
                InteractiveRoomType.TRAP_TREASURE,
                InteractiveRoomType.ARMORED_GUARD,
                InteractiveRoomType.RUNE_LOCK,
                InteractiveRoomType.LEVER_GATE,
                InteractiveRoomType.CURSED_ALTAR,
                InteractiveRoomType.FLOODED_DEW_CACHE
        ));
        if (floor >= 10) {
            types.add(InteractiveRoomType.COLLAPSED_BRIDGE);
        }
        return types.get(random.nextInt(types.size()));
    }

    /**
     * Builds a 10 by 8 side room off the anchor holding one chest whose interactive type is
     * remembered. Unlike attached vaults, the placement returned by findVaultPlacement is checked
     * again here, because that method can return an unchecked fallback, and the vault is dropped
     * when it fails.
     */
    private static boolean placeInteractiveVault(ServerLevel level, BlockPos origin, Room anchor, int floor, Random random, InteractiveRoomType type, List<Room> rooms, DungeonFloorData floorData) {
        int vaultW = 10;
        int vaultD = 8;
        VaultPlacement placement = findVaultPlacement(anchor, vaultW, vaultD, rooms, random);
        if (!isValidVaultPlacement(placement.vaultX(), placement.vaultZ(), vaultW, vaultD, anchor, rooms)) {
            return false;
        }

        int vaultX = placement.vaultX();
        int vaultZ = placement.vaultZ();
        int doorX = placement.doorX();
        int doorZ = placement.doorZ();
        // Walls are built and reinforced before the door is cut, because reinforcement rewrites
        // the whole perimeter and would seal an earlier opening.
        buildVaultRoom(level, origin, vaultX, vaultZ, vaultW, vaultD, floor);
        reinforceVaultWalls(level, origin, vaultX, vaultZ, vaultW, vaultD, floor);

        BlockPos door = origin.offset(doorX, 1, doorZ);
        level.setBlock(door, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(door.above(), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(door.below(), floorBlock(floor).defaultBlockState(), 3);

        // The chest starts at the vault centre and moves to the wall opposite the door: a door on
        // the west wall (doorX <= vaultX) puts it at vaultX + 8, one block inside the east wall.
        int chestX = vaultX + vaultW / 2;
        int chestZ = vaultZ + vaultD / 2;
        if (doorX <= vaultX) chestX = vaultX + vaultW - 2;
        if (doorX >= vaultX + vaultW - 1) chestX = vaultX + 1;
        if (doorZ <= vaultZ) chestZ = vaultZ + vaultD - 2;
        if (doorZ >= vaultZ + vaultD - 1) chestZ = vaultZ + 1;

        BlockPos chest = origin.offset(chestX, 1, chestZ);
        // Gold chest from floor 10, treasure chest below it; both are locked kinds, and
        // keyEligible is false so the chest never receives keys.
        placeDungeonChest(level, chest, floor >= 10 ? GrandiaBlocks.DUNGEON_GOLD_CHEST.get() : GrandiaBlocks.DUNGEON_TREASURE_CHEST.get(), floorData, false);
        INTERACTIVE_CHESTS.put(chest.immutable(), type);
        decorateInteractiveVault(level, origin, floor, random, type, vaultX, vaultZ, vaultW, vaultD, door, chest);
        return true;
    }

    /**
     * Adds the obstacle matching the type around an interactive vault whose walls, door opening
     * and chest already exist; x, z, w and d are the vault's local corner and size.
     */
    private static void decorateInteractiveVault(ServerLevel level, BlockPos origin, int floor, Random random, InteractiveRoomType type, int x, int z, int w, int d, BlockPos door, BlockPos chest) {
        switch (type) {
            case BURN_BARRICADE -> {
                // Fills both blocks of the doorway with planks, so the chest is reached only after
                // removing them.
                level.setBlock(door, Blocks.OAK_PLANKS.defaultBlockState(), 3);
                level.setBlock(door.above(), Blocks.OAK_PLANKS.defaultBlockState(), 3);
            }
            // Early floors get 4 trap tries and floor 6 onward 8; tries that hit the chest's
            // surroundings or an occupied block are skipped.
            case TRAP_TREASURE -> placeInteractiveTraps(level, origin, floor, random, x, z, w, d, chest, floor < 6 ? 4 : 8);
            // Spawns two blocks from the chest, towards the door.
            case ARMORED_GUARD -> spawnInteractiveGuard(level, chest.offset(Integer.signum(door.getX() - chest.getX()) * 2, 0, Integer.signum(door.getZ() - chest.getZ()) * 2), floor);
            // Two rune plates inside the north wall, one near each end, and an accent block under
            // the chest replacing its floor block.
            case RUNE_LOCK -> {
                BlockState runePlate = GrandiaBlocks.DUNGEON_TRAP.get().defaultBlockState().setValue(DungeonTrapBlock.TRAP_TYPE, DungeonTrapBlock.TrapType.RUNE);
                level.setBlock(origin.offset(x + 2, 1, z + 2), runePlate, 3);
                level.setBlock(origin.offset(x + w - 3, 1, z + 2), runePlate, 3);
                level.setBlock(chest.below(), accentStateFor(floor, x + w / 2, z + d / 2), 3);
            }
            case LEVER_GATE -> {
                // The lever stands one block inside the west wall halfway down the vault, beside
                // three trap tries.
                level.setBlock(origin.offset(x + 1, 1, z + d / 2), Blocks.LEVER.defaultBlockState(), 3);
                placeInteractiveTraps(level, origin, floor, random, x, z, w, d, chest, 3);
            }
            case CURSED_ALTAR -> {
                level.setBlock(origin.offset(x + w / 2, 1, z + d / 2), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), 3);
                level.setBlock(chest.below(), accentStateFor(floor, x + w / 2, z + d / 2), 3);
            }
            case FLOODED_DEW_CACHE -> {
                // Each cell of the middle row, two in from either side wall, has an even chance of
                // becoming a water source; grass then covers about 18% of the air cells inside the
                // walls.
                for (int ix = x + 2; ix < x + w - 2; ix++) {
                    if (random.nextBoolean()) {
                        level.setBlock(origin.offset(ix, 1, z + d / 2), Blocks.WATER.defaultBlockState(), 3);
                    }
                }
                placeGrassPatch(level, origin, new Room(x + 1, z + 1, w - 2, d - 2), random, 0.18D);
            }
            case COLLAPSED_BRIDGE -> {
                // Wall blocks on every second cell of the middle row leave gaps between them.
                for (int ix = x + 2; ix < x + w - 2; ix += 2) {
                    level.setBlock(origin.offset(ix, 1, z + d / 2), wallStateFor(floor, ix, z + d / 2), 3);
                }
            }
        }
    }

    /**
     * Picks count random spots at least two blocks inside the walls; a spot is skipped when its
     * block-centre squared distance to the chest is under 3, which covers the chest and its eight
     * horizontal neighbours, or when it is not air, so fewer traps than count may appear.
     */
    private static void placeInteractiveTraps(ServerLevel level, BlockPos origin, int floor, Random random, int x, int z, int w, int d, BlockPos chest, int count) {
        for (int i = 0; i < count; i++) {
            int tx = x + 2 + random.nextInt(Math.max(1, w - 4));
            int tz = z + 2 + random.nextInt(Math.max(1, d - 4));
            BlockPos trap = origin.offset(tx, 1, tz);
            if (trap.distSqr(chest) < 3.0D || !level.getBlockState(trap).isAir()) {
                continue;
            }

            level.setBlock(trap, GrandiaBlocks.DUNGEON_TRAP.get().defaultBlockState().setValue(DungeonTrapBlock.TRAP_TYPE, randomTrapType(floor, random)), 3);
        }
    }

    /**
     * Spawns one persistent armoured mob, zombie before floor 6, skeleton before 11 and husk
     * after, marked in tags and persistent data as an elite dungeon mob so countFloorMonsters
     * counts it.
     */
    private static void spawnInteractiveGuard(ServerLevel level, BlockPos pos, int floor) {
        EntityType<? extends Mob> type = floor < 6 ? EntityType.ZOMBIE : floor < 11 ? EntityType.SKELETON : EntityType.HUSK;
        Mob guard = type.create(level);
        if (guard == null) {
            return;
        }

        guard.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        guard.setPersistenceRequired();
        guard.addTag("grandia_dungeon_mob");
        guard.addTag("grandia_interactive_guard");
        guard.getPersistentData().putBoolean("grandia_dungeon_mob", true);
        guard.getPersistentData().putBoolean("grandia_interactive_guard", true);
        guard.getPersistentData().putString("grandia_tier", "elite");
        guard.getPersistentData().putInt("grandia_floor", floor);
        guard.setCustomName(Component.translatable("entity.grandia_dungeons.interactive_guard"));
        guard.setCustomNameVisible(true);
        if (guard.getAttribute(Attributes.MAX_HEALTH) != null) {
            // Health is 24 + 3 per floor, e.g. 60 on floor 12, and current health is raised to
            // match the new maximum.
            guard.getAttribute(Attributes.MAX_HEALTH).setBaseValue(24.0D + floor * 3.0D);
            guard.setHealth(guard.getMaxHealth());
        }
        if (guard.getAttribute(Attributes.ARMOR) != null) {
            // Armour is 4 plus half the floor number, capped at 8 extra, e.g. 10 on floor 12 and
            // 12 from floor 16 on.
            guard.getAttribute(Attributes.ARMOR).setBaseValue(4.0D + Math.min(8.0D, floor * 0.5D));
        }
        guard.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(floor < 8 ? Items.STONE_SWORD : Items.IRON_SWORD));
        guard.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        guard.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        level.addFreshEntity(guard);
    }

    /**
     * Builds a vault beside the anchor and stocks it by type; the placement from
     * findVaultPlacement is used even when it is the unchecked fallback. Locked types get a
     * two-block door facing out of the vault that is recorded as a lock, and the choice type gets
     * an open doorway.
     */
    private static void placeAttachedVault(ServerLevel level, BlockPos origin, Room anchor, int floor, Random random, VaultType type, List<Room> rooms, DungeonFloorData floorData) {
        // Normal and gold vaults are 8 by 7, platinum is 10 wide and choice is 10 deep.
        int vaultW = type == VaultType.PLATINUM ? 10 : 8;
        int vaultD = type == VaultType.CHOICE ? 10 : 7;
        VaultPlacement placement = findVaultPlacement(anchor, vaultW, vaultD, rooms, random);
        int vaultX = placement.vaultX();
        int vaultZ = placement.vaultZ();
        int doorX = placement.doorX();
        int doorZ = placement.doorZ();

        buildVaultRoom(level, origin, vaultX, vaultZ, vaultW, vaultD, floor);
        reinforceVaultWalls(level, origin, vaultX, vaultZ, vaultW, vaultD, floor);

        BlockPos door = origin.offset(doorX, 1, doorZ);
        Direction doorFacing = inferVaultDoorFacing(vaultX, vaultZ, vaultW, vaultD, doorX, doorZ);
        if (type == VaultType.CHOICE) {
            level.setBlock(door, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(door.above(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(door.below(), floorBlock(floor).defaultBlockState(), 3);
        } else {
            BlockState doorState = bottomDoorState(type).setValue(DungeonDoorBlock.FACING, doorFacing);
            BlockState doorTopState = topDoorState(type).setValue(DungeonDoorBlock.FACING, doorFacing);
            level.setBlock(door, doorState, 3);
            level.setBlock(door.above(), doorTopState, 3);
            level.setBlock(door.below(), floorBlock(floor).defaultBlockState(), 3);
            // Floor data is null only when called through placeLockedTreasureRoom, in which case
            // the door is built but not counted as needing a key.
            if (floorData != null) {
                floorData.addDoor(door, keyForVaultType(type));
            }
        }

        int cx = vaultX + vaultW / 2;
        int cz = vaultZ + vaultD / 2;
        switch (type) {
            // placeChest picks its block only from the valuable flag, so floor + 3 and random do
            // not affect it; the result is a treasure chest, itself locked by a dungeon key.
            case NORMAL -> placeChest(level, origin.offset(cx, 1, cz), floor + 3, true, random, floorData, false);
            case GOLD -> placeDungeonChest(level, origin.offset(cx, 1, cz), GrandiaBlocks.DUNGEON_GOLD_CHEST.get(), floorData, false);
            case PLATINUM -> placeDungeonChest(level, origin.offset(cx, 1, cz), GrandiaBlocks.DUNGEON_PLATINUM_CHEST.get(), floorData, false);
            case CHOICE -> {
                // The two choice chests stand four blocks apart on either side of the vault
                // centre.
                placeDungeonChest(level, origin.offset(cx - 2, 1, cz), GrandiaBlocks.DUNGEON_CHOICE_CHEST.get(), floorData, false);
                placeDungeonChest(level, origin.offset(cx + 2, 1, cz), GrandiaBlocks.DUNGEON_CHOICE_CHEST.get(), floorData, false);
            }
        }
    }

    /**
     * Choice vaults fall to the default branch, but they never register a door, so no key is asked
     * for them.
     */
    private static Item keyForVaultType(VaultType type) {
        return switch (type) {
            case GOLD -> GrandiaItems.GOLDEN_KEY.get();
            case PLATINUM -> GrandiaItems.PLATINUM_KEY.get();
            default -> GrandiaItems.DUNGEON_KEY.get();
        };
    }

    private static BlockState bottomDoorState(VaultType type) {
        return switch (type) {
            case GOLD -> GrandiaBlocks.DUNGEON_GOLD_DOOR.get().defaultBlockState();
            case PLATINUM -> GrandiaBlocks.DUNGEON_PLATINUM_DOOR.get().defaultBlockState();
            default -> GrandiaBlocks.DUNGEON_LOCKED_DOOR.get().defaultBlockState();
        };
    }

    private static BlockState topDoorState(VaultType type) {
        return switch (type) {
            case GOLD -> GrandiaBlocks.DUNGEON_GOLD_DOOR_TOP.get().defaultBlockState();
            case PLATINUM -> GrandiaBlocks.DUNGEON_PLATINUM_DOOR_TOP.get().defaultBlockState();
            default -> GrandiaBlocks.DUNGEON_LOCKED_DOOR_TOP.get().defaultBlockState();
        };
    }

    /**
     * The door lies on the vault's perimeter, so its side is found by which edge it touches, X
     * edges first; a door on the west wall (doorX <= vaultX) faces west. North is returned if no
     * edge matches.
     */
    private static Direction inferVaultDoorFacing(int vaultX, int vaultZ, int vaultW, int vaultD, int doorX, int doorZ) {
        if (doorX <= vaultX) return Direction.WEST;
        if (doorX >= vaultX + vaultW - 1) return Direction.EAST;
        if (doorZ <= vaultZ) return Direction.NORTH;
        if (doorZ >= vaultZ + vaultD - 1) return Direction.SOUTH;
        return Direction.NORTH;
    }

    /**
     * Offers four spots flush against the anchor's east, west, south and north sides, each with
     * its door on the vault wall touching the anchor at the anchor's centre line, and returns the
     * first valid one in shuffled order. If none is valid it returns an east-side spot clamped
     * into the area without checking overlap.
     */
    private static VaultPlacement findVaultPlacement(Room anchor, int vaultW, int vaultD, List<Room> rooms, Random random) {
        List<VaultPlacement> candidates = new ArrayList<>();
        // The centred coordinate is clamped into 4 to 126 - size - 4 so a vault beside a room near
        // the edge still fits inside the area.
        int centeredX = Math.max(4, Math.min(AREA_SIZE - vaultW - 4, anchor.centerX() - vaultW / 2));
        int centeredZ = Math.max(4, Math.min(AREA_SIZE - vaultD - 4, anchor.centerZ() - vaultD / 2));
        candidates.add(new VaultPlacement(anchor.x + anchor.w, centeredZ, anchor.x + anchor.w, anchor.centerZ()));
        candidates.add(new VaultPlacement(anchor.x - vaultW, centeredZ, anchor.x - 1, anchor.centerZ()));
        candidates.add(new VaultPlacement(centeredX, anchor.z + anchor.d, anchor.centerX(), anchor.z + anchor.d));
        candidates.add(new VaultPlacement(centeredX, anchor.z - vaultD, anchor.centerX(), anchor.z - 1));
        Collections.shuffle(candidates, random);

        for (VaultPlacement candidate : candidates) {
            if (isValidVaultPlacement(candidate.vaultX(), candidate.vaultZ(), vaultW, vaultD, anchor, rooms)) {
                return candidate;
            }
        }

        int fallbackX = Math.max(4, Math.min(AREA_SIZE - vaultW - 4, anchor.x + anchor.w));
        int fallbackZ = Math.max(4, Math.min(AREA_SIZE - vaultD - 4, anchor.centerZ() - vaultD / 2));
        return new VaultPlacement(fallbackX, fallbackZ, fallbackX, anchor.centerZ());
    }

    /**
     * The vault must lie between 3 and 123 on both axes, and the vault grown by one block on every
     * side must not overlap any listed room except the anchor; a vault at X 30 of width 8 is
     * checked against X 29 to 38.
     */
    private static boolean isValidVaultPlacement(int x, int z, int w, int d, Room anchor, List<Room> rooms) {
        if (x < 3 || z < 3 || x + w > AREA_SIZE - 3 || z + d > AREA_SIZE - 3) {
            return false;
        }

        Room vault = new Room(x, z, w, d);
        for (Room room : rooms) {
            if (room == anchor) {
                continue;
            }
            if (rectsOverlap(vault.x - 1, vault.z - 1, vault.w + 2, vault.d + 2, room.x, room.z, room.w, room.d)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Half-open rectangles, so ones that only share an edge do not count as overlapping.
     */
    private static boolean rectsOverlap(int ax, int az, int aw, int ad, int bx, int bz, int bw, int bd) {
        return ax < bx + bw && ax + aw > bx && az < bz + bd && az + ad > bz;
    }

    /**
     * Rewrites every perimeter column as floor, full wall and a ceiling-textured top, replacing
     * the wall-textured top buildVaultRoom put there.
     */
    private static void reinforceVaultWalls(ServerLevel level, BlockPos origin, int x, int z, int w, int d, int floor) {
        for (int dx = 0; dx < w; dx++) {
            setVaultWallColumn(level, origin, floor, x + dx, z);
            setVaultWallColumn(level, origin, floor, x + dx, z + d - 1);
        }
        for (int dz = 0; dz < d; dz++) {
            setVaultWallColumn(level, origin, floor, x, z + dz);
            setVaultWallColumn(level, origin, floor, x + w - 1, z + dz);
        }
    }

    /**
     * Uses the normal room height even on boss floors, so a vault column tops out at local Y 6.
     */
    private static void setVaultWallColumn(ServerLevel level, BlockPos origin, int floor, int x, int z) {
        BlockPos base = origin.offset(x, 0, z);
        BlockState floorState = floorStateFor(floor, x, z);
        BlockState wallState = wallStateFor(floor, x, z);
        BlockState ceilingState = ceilingStateFor(floor, x, z);

        level.setBlock(base, floorState, 3);
        for (int y = 1; y <= ROOM_HEIGHT; y++) {
            level.setBlock(base.above(y), wallState, 3);
        }
        level.setBlock(base.above(ROOM_HEIGHT + 1), ceilingState, 3);
    }

    /**
     * Overwrites the whole footprint, corridors included, with a floor, an air interior, solid
     * outer columns and a wall-textured roof; callers cut the door opening afterwards.
     */
    private static void buildVaultRoom(ServerLevel level, BlockPos origin, int x, int z, int w, int d, int floor) {
        for (int dx = 0; dx < w; dx++) {
            for (int dz = 0; dz < d; dz++) {
                BlockPos base = origin.offset(x + dx, 0, z + dz);
                BlockState floorState = floorStateFor(floor, x + dx, z + dz);
                BlockState wallState = wallStateFor(floor, x + dx, z + dz);
                boolean wall = dx == 0 || dz == 0 || dx == w - 1 || dz == d - 1;
                level.setBlock(base, floorState, 3);
                for (int y = 1; y <= ROOM_HEIGHT; y++) {
                    level.setBlock(base.above(y), wall ? wallState : Blocks.AIR.defaultBlockState(), 3);
                }
                level.setBlock(base.above(ROOM_HEIGHT + 1), wallState, 3);
            }
        }
    }

    /**
     * Only places the table two blocks in from the room's north-west corner; the room itself is
     * not changed.
     */
    private static void placeAlchemyRoom(ServerLevel level, BlockPos origin, Room room) {
        BlockPos table = origin.offset(room.x + 2, 1, room.z + 2);
        level.setBlock(table, GrandiaBlocks.DUNGEON_ALCHEMY_TABLE.get().defaultBlockState(), 3);
    }

    /**
     * Grass is added only when the dew system is enabled: each room passes with the configured
     * patch chance at 35% of garden density, and 22% of the time one room gets full garden
     * density. A special room is decorated afterwards whether or not grass is enabled.
     */
    private static void generateGrassAndSpecialRooms(ServerLevel level, BlockPos origin, int floor, List<Room> rooms, Random random) {
        if (rooms.isEmpty()) {
            return;
        }

        int patches = 0;
        if (GrandiaGrassDew.enabled()) {
            for (Room room : rooms) {
                if (random.nextDouble() > GrandiaGrassDew.patchChance()) {
                    continue;
                }

                patches += placeGrassPatch(level, origin, room, random, GrandiaGrassDew.gardenDensity() * 0.35D);
            }

            if (random.nextDouble() < 0.22D) {
                Room garden = rooms.get(random.nextInt(rooms.size()));
                patches += placeGrassPatch(level, origin, garden, random, GrandiaGrassDew.gardenDensity());
                GrandiaDungeons.LOGGER.debug("[Grandia] Special room generated: {}", "garden/grass_room floor=" + floor);
            }
            GrandiaDungeons.LOGGER.debug("[Grandia] Grass generated: floor={}, patches={}", floor, patches);
        }

        String type = randomSpecialRoomType(floor, random);
        Room room = rooms.get(random.nextInt(rooms.size()));
        decorateSpecialRoom(level, origin, floor, room, type, random);
        GrandiaDungeons.LOGGER.debug("[Grandia] Generated special room: type={}, floor={}", type, floor);
        GrandiaDungeons.LOGGER.debug("[Grandia] Special room generated: {}", type);
    }

    /**
     * Covers only cells one block inside the room's edges and fills only air, so walls, chests and
     * traps are never replaced; returns how many grass blocks were set.
     */
    private static int placeGrassPatch(ServerLevel level, BlockPos origin, Room room, Random random, double density) {
        int placed = 0;
        for (int x = room.x + 1; x < room.x + room.w - 1; x++) {
            for (int z = room.z + 1; z < room.z + room.d - 1; z++) {
                if (random.nextDouble() > density) {
                    continue;
                }
                BlockPos pos = origin.offset(x, 1, z);
                if (level.getBlockState(pos).isAir()) {
                    level.setBlock(pos, GrandiaBlocks.DUNGEON_GRASS.get().defaultBlockState(), 3);
                    placed++;
                }
            }
        }
        return placed;
    }

    /**
     * Ten types are always possible; from floor 10 the locked treasure room makes eleven.
     */
    private static String randomSpecialRoomType(int floor, Random random) {
        List<String> types = new ArrayList<>(List.of(
                "trap_room", "rune_room", "library_room", "armory_room", "sacrifice_altar_room",
                "secret_room", "mimic_chest_room", "fire_barrier_room", "poison_gas_room", "frost_room"
        ));
        if (floor >= 10) {
            types.add("locked_treasure_room");
        }
        return types.get(random.nextInt(types.size()));
    }

    /**
     * Chests placed here pass null floor data, so they are not recorded at once;
     * placeRequiredKeysForFloor later finds the locked ones by scanning the world. Placing a chest
     * at the room centre can replace a silver chest put there earlier, which addChest accounts
     * for.
     */
    private static void decorateSpecialRoom(ServerLevel level, BlockPos origin, int floor, Room room, String type, Random random) {
        BlockPos center = origin.offset(room.centerX(), 1, room.centerZ());
        switch (type) {
            case "trap_room", "fire_barrier_room", "poison_gas_room", "frost_room" -> {
                // Two trap tries before floor 6, four before floor 11 and six after.
                int count = floor < 6 ? 2 : floor < 11 ? 4 : 6;
                for (int i = 0; i < count; i++) {
                    placeTrap(level, origin, floor, room, random);
                    GrandiaDungeons.LOGGER.debug("[Grandia] Trap generated: {}", type);
                }
            }
            case "rune_room", "library_room" -> placeDungeonChest(level, center, GrandiaBlocks.DUNGEON_CHOICE_CHEST.get(), null, false);
            case "armory_room" -> placeDungeonChest(level, center, GrandiaBlocks.DUNGEON_GOLD_CHEST.get(), null, false);
            case "mimic_chest_room" -> placeDungeonChest(level, center, GrandiaBlocks.DUNGEON_TREASURE_CHEST.get(), null, false);
            case "locked_treasure_room" -> placeDungeonChest(level, center, GrandiaBlocks.DUNGEON_PLATINUM_CHEST.get(), null, false);
            // Swaps the floor block under the centre for an accent block instead of placing
            // anything on top.
            case "sacrifice_altar_room" -> level.setBlock(center.below(), accentStateFor(floor, room.centerX(), room.centerZ()), 3);
            case "secret_room" -> {
                placeDungeonChest(level, center, GrandiaBlocks.DUNGEON_SILVER_CHEST.get(), null, false);
                placeGrassPatch(level, origin, room, random, 0.25D);
            }
        }
    }

    /**
     * Picks a cell at least two blocks in from the room edges, e.g. X 12 to 19 for a room at X 10
     * of width 12; nothing is placed when that cell is taken or has no floor under it.
     */
    private static void placeTrap(ServerLevel level, BlockPos origin, int floor, Room room, Random random) {
        int x = room.x + 2 + random.nextInt(Math.max(1, room.w - 4));
        int z = room.z + 2 + random.nextInt(Math.max(1, room.d - 4));
        BlockPos floorPos = origin.offset(x, 0, z);
        BlockPos trapPos = floorPos.above();
        DungeonTrapBlock.TrapType trapType = randomTrapType(floor, random);

        // The trap plate goes into the free cell directly above a solid floor block.
        if (!level.getBlockState(floorPos).isAir() && level.getBlockState(trapPos).isAir()) {
            level.setBlock(trapPos, GrandiaBlocks.DUNGEON_TRAP.get().defaultBlockState().setValue(DungeonTrapBlock.TRAP_TYPE, trapType), 3);
            GrandiaDungeons.LOGGER.debug("[Grandia] Trap placed: type={}, floorPos={}, trapPos={}, mode={}", trapType.getSerializedName(), floorPos, trapPos, "plate_above_floor");
            GrandiaDungeons.LOGGER.debug("[Grandia] Trap trigger position: {}", trapPos);
        }
    }

    private static void decorateStart(ServerLevel level, BlockPos origin, Room start, int floor, DungeonFloorData floorData) {
        // center is one block above the floor at the room centre, and floorPos is the floor block
        // two blocks west of it.
        BlockPos center = origin.offset(start.centerX(), 1, start.centerZ());
        BlockPos floorPos = center.offset(-2, -1, 0);
        // The entrance goes on the first interior row at the north edge of the start room, centred
        // on X.
        BlockPos portalPos = origin.offset(start.centerX(), 1, start.z + 1);

        level.setBlock(floorPos, floorBlock(floor).defaultBlockState(), 3);

        // Floor 1 gets no entrance block; later floors place the dungeon entrance immediately.
        if (floor > 1) {
            level.setBlock(portalPos, GrandiaBlocks.DUNGEON_ENTRANCE.get().defaultBlockState(), 3);
        } else {
            level.setBlock(portalPos, Blocks.AIR.defaultBlockState(), 3);
        }
        level.setBlock(portalPos.above(), Blocks.AIR.defaultBlockState(), 3);

        // The accent hangs four blocks above the open layer, in the topmost air block of a normal
        // room.
        BlockPos decor = center.above(ROOM_HEIGHT - 1);
        level.setBlock(decor, accentStateFor(floor, start.centerX(), start.centerZ()), 3);

        if (floor == 1) {
            // Seeded from the world seed alone, the floor 1 chest two blocks east of the centre is
            // a silver chest that may receive keys.
            placeChest(level, center.offset(2, 0, 0), floor, false, new Random(level.getSeed()), floorData, true);
        }
    }

    private static void decorateExit(ServerLevel level, BlockPos origin, Room exit, int floor) {
        BlockPos center = origin.offset(exit.centerX(), 1, exit.centerZ());
        BlockPos floorPos = center.below();
        // The exit portal stands on the room's centre column two rows in from its south edge,
        // local (107, 109) for the standard exit room.
        BlockPos portalPos = origin.offset(exit.centerX(), 1, exit.z + exit.d - 2);

        level.setBlock(floorPos, floorBlock(floor).defaultBlockState(), 3);
        // The block above the exit portal is kept clear.
        level.setBlock(portalPos, GrandiaBlocks.DUNGEON_EXIT.get().defaultBlockState(), 3);
        // The floor block under the room centre is replaced first, and the block above the portal
        // is cleared so the portal has open space over it.
        level.setBlock(portalPos.above(), Blocks.AIR.defaultBlockState(), 3);
    }

    private static void generateBossFloor(ServerLevel level, BlockPos origin, int floor, Random random) {
        DungeonFloorData floorData = new DungeonFloorData(floor);
        // Boss floors are a single large arena.
        Room room = new Room(35, 35, 48, 42);
        boolean[][] walkable = new boolean[AREA_SIZE + 1][AREA_SIZE + 1];

        carveRoomShape(walkable, room);

        // buildDungeonFromWalkMap uses the taller boss room height on boss floors.
        buildDungeonFromWalkMap(level, origin, floor, walkable);

        // Start and exit are placed as small rooms inside the arena corners.
        Room start = new Room(room.x + 3, room.z + 3, 8, 8);
        // The start room centre lands on (42, 42), the boss spawn offset used by getSpawnPos; the
        // exit room at (71, 65) puts its portal at (75, 71).
        Room exit = new Room(room.x + room.w - 12, room.z + room.d - 12, 8, 8);
        decorateStart(level, origin, start, floor, floorData);
        decorateExit(level, origin, exit, floor);

        // Pillars and rubble go in before the paths are cleared, so the paths between spawn,
        // centre and exit can cut through any of them.
        decorateBossArena(level, origin, room, floor, random);
        clearBossProgressionSpace(level, origin, room, floor);

        BlockPos center = origin.offset(room.centerX(), 1, room.centerZ());
        level.setBlock(center.below(), accentStateFor(floor, room.centerX(), room.centerZ()), 3);
        level.setBlock(center.above(2), accentStateFor(floor, room.centerX() + 1, room.centerZ() + 1), 3);

        // A valuable chest three blocks east of the centre; it is a treasure chest and so adds one
        // dungeon-key lock to the floor.
        placeChest(level, center.offset(3, 0, 0), floor + 5, true, random, floorData, true);
        placeRequiredKeysForFloor(level, origin, List.of(room, start, exit), floorData);
        FLOOR_DATA.put(floor, floorData);
        placeInvisibleLights(level, origin, floor, List.of(room, start, exit), walkable);
        // Bosses spawn at the arena centre one block above the floor.
        spawnFloorBosses(level, center, floor);
    }

    /**
     * Lays the floor ring, up to eight pillars, up to 22 rubble piles and wall accents. Corner
     * pillars inside the spawn or exit zone are skipped: (42, 42) lies in the spawn zone and (75,
     * 69) in the exit zone, while (75, 42) is placed.
     */
    private static void decorateBossArena(ServerLevel level, BlockPos origin, Room room, int floor, Random random) {
        int cx = room.centerX();
        int cz = room.centerZ();

        placeBossFloorRing(level, origin, floor, cx, cz);

        int[][] pillars = new int[][]{
                {room.x + 7, room.z + 7},
                {room.x + room.w - 8, room.z + 7},
                {room.x + 7, room.z + room.d - 8},
                {room.x + room.w - 8, room.z + room.d - 8},
                {cx - 13, cz},
                {cx + 13, cz},
                {cx, cz - 11},
                {cx, cz + 11}
        };
        for (int[] pillar : pillars) {
            if (isNearBossSpawnOrExit(pillar[0], pillar[1], room)) {
                continue;
            }
            placeBossPillar(level, origin, floor, pillar[0], pillar[1]);
        }

        // Each try picks a cell at least five blocks in from the arena edges; tries within
        // Manhattan distance 9 of the centre or in the spawn or exit zone are dropped, so fewer
        // than 22 piles may appear.
        for (int i = 0; i < 22; i++) {
            int x = room.x + 5 + random.nextInt(Math.max(1, room.w - 10));
            int z = room.z + 5 + random.nextInt(Math.max(1, room.d - 10));
            if (Math.abs(x - cx) + Math.abs(z - cz) < 9 || isNearBossSpawnOrExit(x, z, room)) {
                continue;
            }
            placeBossRubble(level, origin, floor, x, z, random);
        }

        // Accent columns stand every 8 blocks on the interior row or column next to each arena
        // wall, starting 6 blocks from the corners.
        for (int x = room.x + 6; x < room.x + room.w - 6; x += 8) {
            placeBossWallAccent(level, origin, floor, x, room.z + 1);
            placeBossWallAccent(level, origin, floor, x, room.z + room.d - 2);
        }
        for (int z = room.z + 6; z < room.z + room.d - 6; z += 8) {
            placeBossWallAccent(level, origin, floor, room.x + 1, z);
            placeBossWallAccent(level, origin, floor, room.x + room.w - 2, z);
        }
    }

    /**
     * Opens a 5x5 area around spawn (42, 42), a 5x5 area around the exit portal (75, 71) and a 7x7
     * area around the centre (59, 56), then three-wide L-shaped paths from spawn to centre and
     * from centre to exit.
     */
    private static void clearBossProgressionSpace(ServerLevel level, BlockPos origin, Room room, int floor) {
        int spawnX = getSpawnPos(floor).getX() - origin.getX();
        int spawnZ = getSpawnPos(floor).getZ() - origin.getZ();
        int exitX = room.x + room.w - 8;
        int exitZ = room.z + room.d - 6;
        int centerX = room.centerX();
        int centerZ = room.centerZ();

        clearBossOpenArea(level, origin, floor, spawnX, spawnZ, 2);
        clearBossOpenArea(level, origin, floor, exitX, exitZ, 2);
        clearBossOpenArea(level, origin, floor, centerX, centerZ, 3);
        clearBossOpenPath(level, origin, floor, spawnX, spawnZ, centerX, centerZ);
        clearBossOpenPath(level, origin, floor, centerX, centerZ, exitX, exitZ);
    }

    /**
     * Clears along row z1 from x1 to x2, then along column x2 from z1 to z2, so the bend sits at
     * (x2, z1).
     */
    private static void clearBossOpenPath(ServerLevel level, BlockPos origin, int floor, int x1, int z1, int x2, int z2) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        for (int x = minX; x <= maxX; x++) {
            clearBossOpenArea(level, origin, floor, x, z1, 1);
        }

        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);
        for (int z = minZ; z <= maxZ; z++) {
            clearBossOpenArea(level, origin, floor, x2, z, 1);
        }
    }

    /**
     * Resets the floor block and clears the five blocks above it in a square around the point,
     * skipping cells outside 2 to 124 and leaving exit and entrance blocks in place so the portals
     * survive the clearing.
     */
    private static void clearBossOpenArea(ServerLevel level, BlockPos origin, int floor, int centerX, int centerZ, int radius) {
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                if (x < 2 || x > AREA_SIZE - 2 || z < 2 || z > AREA_SIZE - 2) {
                    continue;
                }
                BlockPos base = origin.offset(x, 0, z);
                level.setBlock(base, floorStateFor(floor, x, z), 3);
                for (int y = 1; y <= ROOM_HEIGHT; y++) {
                    BlockPos open = base.above(y);
                    BlockState state = level.getBlockState(open);
                    if (!state.is(GrandiaBlocks.DUNGEON_EXIT.get()) && !state.is(GrandiaBlocks.DUNGEON_ENTRANCE.get())) {
                        level.setBlock(open, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    /**
     * Sets accent floor blocks where the Manhattan distance from the centre is 4 or 5, forming a
     * diamond band, plus four three-block bars six blocks out on each axis and the centre block
     * itself.
     */
    private static void placeBossFloorRing(ServerLevel level, BlockPos origin, int floor, int cx, int cz) {
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                int dist = Math.abs(dx) + Math.abs(dz);
                if (dist != 4 && dist != 5 && !(Math.abs(dx) == 6 && Math.abs(dz) <= 2) && !(Math.abs(dz) == 6 && Math.abs(dx) <= 2)) {
                    continue;
                }
                int x = cx + dx;
                int z = cz + dz;
                level.setBlock(origin.offset(x, 0, z), accentStateFor(floor, x, z), 3);
            }
        }
        level.setBlock(origin.offset(cx, 0, cz), accentStateFor(floor, cx, cz), 3);
        // Floors up to 20 get a light block four above the centre floor block; deeper floors stay
        // dark.
        if (floor <= 20) {
            level.setBlock(origin.offset(cx, 4, cz), Blocks.LIGHT.defaultBlockState().setValue(BlockStateProperties.LEVEL, 12), 3);
        }
    }

    /**
     * Four blocks tall: levels 1, 2 and 4 are accent and level 3 is wall, with a light block on
     * top on floors up to 20.
     */
    private static void placeBossPillar(ServerLevel level, BlockPos origin, int floor, int x, int z) {
        BlockPos base = origin.offset(x, 0, z);
        level.setBlock(base, floorStateFor(floor, x, z), 3);
        for (int y = 1; y <= 4; y++) {
            BlockState state = y == 1 || y == 4 || y % 2 == 0 ? accentStateFor(floor, x, z) : wallStateFor(floor, x, z);
            level.setBlock(base.above(y), state, 3);
        }
        if (floor <= 20) {
            level.setBlock(base.above(5), Blocks.LIGHT.defaultBlockState().setValue(BlockStateProperties.LEVEL, 10), 3);
        }
    }

    /**
     * One block of wall or accent on the open layer, with a 25% chance of a wall block on top.
     */
    private static void placeBossRubble(ServerLevel level, BlockPos origin, int floor, int x, int z, Random random) {
        BlockPos base = origin.offset(x, 1, z);
        level.setBlock(base, random.nextBoolean() ? wallStateFor(floor, x, z) : accentStateFor(floor, x, z), 3);
        if (random.nextFloat() < 0.25F) {
            level.setBlock(base.above(), wallStateFor(floor, x, z), 3);
        }
    }

    /**
     * Six-block column from the floor up to the top air layer, accent at levels 2 and 4 and wall
     * elsewhere.
     */
    private static void placeBossWallAccent(ServerLevel level, BlockPos origin, int floor, int x, int z) {
        BlockPos base = origin.offset(x, 0, z);
        level.setBlock(base, floorStateFor(floor, x, z), 3);
        for (int y = 1; y <= ROOM_HEIGHT; y++) {
            BlockState state = y == 2 || y == 4 ? accentStateFor(floor, x, z) : wallStateFor(floor, x, z);
            level.setBlock(base.above(y), state, 3);
        }
    }

    /**
     * The spawn zone is the square within 16 blocks of the arena's north-west corner and the exit
     * zone is everything more than 18 blocks from its west and north edges along both axes, which
     * keeps decoration off the areas around (42, 42) and (75, 71).
     */
    private static boolean isNearBossSpawnOrExit(int x, int z, Room room) {
        boolean nearStart = x < room.x + 16 && z < room.z + 16;
        boolean nearExit = x > room.x + room.w - 18 && z > room.z + room.d - 18;
        return nearStart || nearExit;
    }

    private static void spawnFloorBosses(ServerLevel level, BlockPos pos, int floor) {
        // Seeded from the world seed and floor only, so the same floor in the same world picks
        // bosses the same way on every generation.
        List<Mob> bosses = GrandiaExternalMobs.spawnBosses(level, pos, floor, new Random(level.getSeed() ^ (floor * 19_349_663L)));
        if (bosses.isEmpty()) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Boss floor {} has no valid external boss. Install/configure boss mods; no vanilla fallback will be spawned.", floor);
            return;
        }
        for (Mob boss : bosses) {
            prepareBoss(boss, floor);
        }
    }

    /**
     * With strong bosses on, the current attack damage value is multiplied by 1.25 and stored as
     * the new base, e.g. 10 becomes 12.5 when no modifiers apply.
     */
    private static void prepareBoss(Mob boss, int floor) {
        boss.setCustomNameVisible(true);
        if (GrandiaChallenges.strongBosses() && boss.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            boss.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.25D);
        }
        GrandiaBossFloorRules.markBossSpawned(boss, floor);
    }

    /**
     * Per-floor multipliers: 1 on floor 5, 2 on floor 10, 3 on floors 15, 20 and 25, 4 on floor
     * 30, and 1 on any other floor.
     */
    private static double bossHealthMultiplier(int floor) {
        return switch (floor) {
            case 5 -> 1.0D;
            case 10 -> 2.0D;
            case 15, 20, 25 -> 3.0D;
            case 30 -> 4.0D;
            default -> 1.0D;
        };
    }

    /**
     * Fixed vanilla type per boss floor, with zombie for floors not listed.
     */
    private static EntityType<? extends Mob> bossTypeForFloor(int floor) {
        return switch (floor) {
            case 5, 10 -> EntityType.HUSK;
            case 15 -> EntityType.CAVE_SPIDER;
            case 20 -> EntityType.PIGLIN_BRUTE;
            case 25, 35, 50 -> EntityType.BLAZE;
            case 30, 40, 60, 80 -> EntityType.WITHER_SKELETON;
            case 45, 55, 70, 75, 90 -> EntityType.ENDERMAN;
            case 65, 85, 95 -> EntityType.STRAY;
            case 100 -> EntityType.WITHER_SKELETON;
            default -> EntityType.ZOMBIE;
        };
    }

    /**
     * Fixed display name per boss floor; unlisted floors get a generic "Floor N Boss" name.
     */
    private static String bossNameForFloor(int floor) {
        return switch (floor) {
            case 5 -> "Rat King";
            case 10 -> "Gnoll Overseer";
            case 15 -> "Crystal Broodmother";
            case 20 -> "Cursed Dwarven Champion";
            case 25 -> "Infernal Knight Commander";
            case 30 -> "Lower Halls Necromancer";
            case 35 -> "Abyssal Gnoll Shaman";
            case 40 -> "Bone Colossus";
            case 45 -> "Shadow Duelist";
            case 50 -> "Forge Demon";
            case 55 -> "Light Eater";
            case 60 -> "Fallen Paladin";
            case 65 -> "Shard Archmage";
            case 70 -> "Lord of the Void";
            case 75 -> "Blind Hunter";
            case 80 -> "Cursed Coin Keeper";
            case 85 -> "Frost Inquisitor";
            case 90 -> "Hero's Shadow";
            case 95 -> "Core Harbinger";
            case 100 -> "Final Cursed Archdemon";
            default -> "Floor " + floor + " Boss";
        };
    }

    /**
     * Spawns one elite through the external helper with a random seeded from the world seed and
     * the packed position, so each spot repeats its choice; a null result leaves nothing to name
     * or tag.
     */
    private static void spawnQuestMonster(ServerLevel level, BlockPos pos) {
        int floor = Math.max(1, getFloorForPos(pos));
        Mob elite = GrandiaExternalMobs.spawnFloorMob(level, pos, floor, new Random(level.getSeed() ^ pos.asLong()), "elite", false);
        if (elite != null) {
            elite.setCustomName(Component.literal(GrandiaDisplayNames.sanitizeName("grandia_dungeons:quest_elite_mob", "Quest Elite", "Quest Elite")));
            elite.setCustomNameVisible(true);
            elite.addTag("grandia_quest_elite");
        }
    }

    /**
     * Spawns a stationary villager NPC: AI is off, damage is ignored and it never despawns. Its
     * id, role and name variant come from the quest data, giving a translation key such as
     * npc.grandia_dungeons.<role>.name.<variant> that is stored in persistent data and shown as
     * the name.
     */
    private static void spawnNpc(ServerLevel level, BlockPos pos, String name, VillagerProfession profession) {
        Villager villager = EntityType.VILLAGER.create(level);
        if (villager == null) {
            return;
        }

        String npcId = npcIdFor(name, profession);
        String role = GrandiaQuestData.roleForNpc(npcId);
        // Falls back to floor 1 when the position lies outside every dungeon region, so the name
        // variant always has a valid floor.
        int floor = Math.max(1, getFloorForPos(pos));
        int nameVariant = GrandiaQuestData.nameVariantFor(npcId, floor, level.getSeed() ^ pos.asLong());
        String nameKey = "npc.grandia_dungeons." + role + ".name." + nameVariant;
        villager.setVillagerData(new VillagerData(VillagerType.PLAINS, profession, 3));
        villager.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        villager.getPersistentData().putString("grandia_npc_id", npcId);
        villager.getPersistentData().putString("grandia_npc_name_key", nameKey);
        villager.setCustomName(Component.translatable(nameKey));
        villager.setCustomNameVisible(true);
        villager.setNoAi(true);
        villager.setInvulnerable(true);
        villager.setPersistenceRequired();
        level.addFreshEntity(villager);
    }

    /**
     * Known ids pass through unchanged; anything else is mapped by profession, e.g. an unknown
     * name with a librarian becomes quest_wand, and with any unlisted profession becomes trader.
     */
    private static String npcIdFor(String rawNameOrId, VillagerProfession profession) {
        if ("trader".equals(rawNameOrId) || "quest_wand".equals(rawNameOrId) || "blacksmith".equals(rawNameOrId)
                || "quest_elite".equals(rawNameOrId) || "alchemist".equals(rawNameOrId) || "scout".equals(rawNameOrId)
                || "lost_adventurer".equals(rawNameOrId) || "cursed_monk".equals(rawNameOrId) || "merchant".equals(rawNameOrId)) {
            return rawNameOrId;
        }
        if (profession == VillagerProfession.LIBRARIAN) {
            return "quest_wand";
        }
        if (profession == VillagerProfession.ARMORER) {
            return "blacksmith";
        }
        if (profession == VillagerProfession.WEAPONSMITH) {
            return "quest_elite";
        }
        return "trader";
    }

    /**
     * Convenience overload that places the chest without recording it for key planning.
     */
    private static void placeChest(ServerLevel level, BlockPos pos, int floor, boolean valuable, Random random) {
        placeChest(level, pos, floor, valuable, random, null, false);
    }

    private static void placeChest(ServerLevel level, BlockPos pos, int floor, boolean valuable, Random random, DungeonFloorData floorData, boolean keyEligible) {
        // Valuable chests are treasure chests, which need a dungeon key; others are silver chests,
        // which need none and so can receive keys.
        placeDungeonChest(level, pos, valuable ? GrandiaBlocks.DUNGEON_TREASURE_CHEST.get() : GrandiaBlocks.DUNGEON_SILVER_CHEST.get(), floorData, keyEligible);
    }

    /**
     * Recording is skipped when no floor data is passed; such chests are picked up later only if
     * they are a locked kind or a key chest, by the world scan in placeRequiredKeysForFloor.
     */
    private static void placeDungeonChest(ServerLevel level, BlockPos pos, Block block, DungeonFloorData floorData, boolean keyEligible) {
        level.setBlock(pos, block.defaultBlockState(), 3);
        if (floorData != null) {
            floorData.addChest(pos, block, keyEligible);
        }
    }

    /**
     * Matches keys to locks: after a world scan adds any locked chest not yet recorded, each entry
     * in requiredLockKeys, one per locked door or locked chest, is handed to a key-eligible chest
     * in turn. Chests that received keys become key chests; eligible chests left without a key
     * stay unchanged.
     */
    private static void placeRequiredKeysForFloor(ServerLevel level, BlockPos origin, List<Room> rooms, DungeonFloorData floorData) {
        collectMissingLockedChestsFromWorld(level, origin, floorData);
        int floor = floorData.floor;
        int normalRequired = floorData.requiredKeyCount(GrandiaItems.DUNGEON_KEY.get());
        int goldRequired = floorData.requiredKeyCount(GrandiaItems.GOLDEN_KEY.get());
        int platinumRequired = floorData.requiredKeyCount(GrandiaItems.PLATINUM_KEY.get());
        GrandiaDungeons.LOGGER.debug("[Grandia] Floor {} locks: normalDoors={}, goldDoors={}, platinumDoors={}, normalChests={}, goldChests={}, platinumChests={}",
                floor, floorData.normalDoors, floorData.goldDoors, floorData.platinumDoors, floorData.normalChests, floorData.goldChests, floorData.platinumChests);
        GrandiaDungeons.LOGGER.debug("[Grandia] Floor {} required keys: normal={}, gold={}, platinum={}",
                floor, normalRequired, goldRequired, platinumRequired);

        // No locks means no keys and no key chests, so the eligible chests stay ordinary silver
        // chests.
        if (floorData.requiredLockKeys.isEmpty()) {
            floorData.generatedKeyCount = 0;
            GrandiaDungeons.LOGGER.debug("[Grandia] Floor {} placed keys: normal={}, gold={}, platinum={}",
                    floor, 0, 0, 0);
            return;
        }

        // Without any eligible chest one key chest is created so every lock still has its key on
        // the floor.
        if (floorData.keyEligibleChestPositions.isEmpty()) {
            GrandiaDungeons.LOGGER.warn("[Grandia] WARNING missing key placement container on floor {}, creating emergency chest", floor);
            BlockPos emergency = emergencyKeyChestPos(origin, rooms);
            level.setBlock(emergency, GrandiaBlocks.DUNGEON_KEY_CHEST.get().defaultBlockState(), 3);
            floorData.addChest(emergency, GrandiaBlocks.DUNGEON_KEY_CHEST.get(), true);
        }

        int chestCount = floorData.keyEligibleChestPositions.size();
        // Keys go round-robin: 5 keys over 2 chests gives chest 0 keys 0, 2 and 4 and chest 1 keys
        // 1 and 3.
        for (int i = 0; i < floorData.requiredLockKeys.size(); i++) {
            BlockPos chestPos = floorData.keyEligibleChestPositions.get(i % chestCount);
            floorData.keyChestKeys.computeIfAbsent(chestPos, ignored -> new ArrayList<>()).add(floorData.requiredLockKeys.get(i));
        }
        // Only chests that got at least one key are turned into key chests and recorded as
        // generated, which is what isGeneratedKeyChest and validateKeys test.
        for (BlockPos keyChest : floorData.keyChestKeys.keySet()) {
            level.setBlock(keyChest, GrandiaBlocks.DUNGEON_KEY_CHEST.get().defaultBlockState(), 3);
            floorData.generatedKeyChestPositions.add(keyChest);
        }
        floorData.generatedKeyCount = floorData.requiredLockKeys.size();
        GrandiaDungeons.LOGGER.debug("[Grandia] Floor {} placed keys: normal={}, gold={}, platinum={}",
                floor,
                floorData.placedKeyCount(GrandiaItems.DUNGEON_KEY.get()),
                floorData.placedKeyCount(GrandiaItems.GOLDEN_KEY.get()),
                floorData.placedKeyCount(GrandiaItems.PLATINUM_KEY.get()));
    }

    /**
     * Uses the second room in the list when there are at least three rooms, otherwise the fixed
     * start room, and returns its centre one block above the floor.
     */
    private static BlockPos emergencyKeyChestPos(BlockPos origin, List<Room> rooms) {
        Room room = rooms.size() > 2 ? rooms.get(1) : START_ROOM;
        return origin.offset(room.centerX(), 1, room.centerZ());
    }

    /**
     * Scans the open layer of the whole area plus a 4-block margin; addChest ignores positions
     * already recorded, so chests placed with floor data are not counted twice, while a locked
     * chest that replaced an eligible one still adds its lock.
     */
    private static void collectMissingLockedChestsFromWorld(ServerLevel level, BlockPos origin, DungeonFloorData floorData) {
        for (int x = -4; x <= AREA_SIZE + 4; x++) {
            for (int z = -4; z <= AREA_SIZE + 4; z++) {
                BlockPos pos = origin.offset(x, 1, z);
                BlockState state = level.getBlockState(pos);
                Item key = keyForChestState(state);
                if (key != null || state.is(GrandiaBlocks.DUNGEON_KEY_CHEST.get())) {
                    floorData.addChest(pos, state.getBlock(), state.is(GrandiaBlocks.DUNGEON_KEY_CHEST.get()));
                }
            }
        }
    }

    /**
     * Returns the keys assigned to a key chest as stacks, one per key kind in first-assigned
     * order, e.g. dungeon, golden, dungeon gives two dungeon keys then one golden key. The
     * assignment is read and not removed, so another call for the same position returns the same
     * stacks.
     */
    public static List<ItemStack> takeRequiredKeysForChest(ServerLevel level, BlockPos pos) {
        int floor = getFloorForPos(pos);
        if (floor <= 0) {
            return List.of();
        }
        // When no record exists, one is built from the placed blocks and stored, so later calls
        // reuse it.
        DungeonFloorData floorData = FLOOR_DATA.computeIfAbsent(floor, ignored -> rebuildFloorDataFromWorld(level, floor));
        List<Item> keys = floorData.keyChestKeys.getOrDefault(pos, List.of());
        if (keys.isEmpty()) {
            return List.of();
        }

        Map<Item, Integer> counts = new LinkedHashMap<>();
        for (Item key : keys) {
            counts.merge(key, 1, Integer::sum);
        }
        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<Item, Integer> entry : counts.entrySet()) {
            stacks.add(new ItemStack(entry.getKey(), entry.getValue()));
        }
        return stacks;
    }

    /**
     * Does not rebuild missing data: with no record for the floor, or a position outside all
     * floors, the answer is false.
     */
    public static boolean isGeneratedKeyChest(BlockPos pos) {
        int floor = getFloorForPos(pos);
        DungeonFloorData floorData = FLOOR_DATA.get(floor);
        return floorData != null && floorData.generatedKeyChestPositions.contains(pos);
    }

    /**
     * Recreates a floor record from the open layer of the world: bottom door halves add locks,
     * locked chests add locks, and key chests count as both eligible and generated. Keys are then
     * spread round-robin over the found key chests in scan order, X outer and Z inner; with no key
     * chest found no keys are assigned.
     */
    private static DungeonFloorData rebuildFloorDataFromWorld(ServerLevel level, int floor) {
        DungeonFloorData floorData = new DungeonFloorData(floor);
        BlockPos origin = getOrigin(floor);
        for (int x = -4; x <= AREA_SIZE + 4; x++) {
            for (int z = -4; z <= AREA_SIZE + 4; z++) {
                BlockPos pos = origin.offset(x, 1, z);
                BlockState state = level.getBlockState(pos);
                // Only the open layer is scanned and only bottom door blocks map to keys, so each
                // two-block door is counted once.
                Item key = keyForDoorState(state);
                if (key != null) {
                    floorData.addDoor(pos, key);
                }
                Item chestKey = keyForChestState(state);
                if (chestKey != null) {
                    floorData.addChest(pos, state.getBlock(), false);
                }
                if (state.is(GrandiaBlocks.DUNGEON_KEY_CHEST.get())) {
                    floorData.addChest(pos, state.getBlock(), true);
                    floorData.generatedKeyChestPositions.add(pos);
                }
            }
        }
        if (!floorData.generatedKeyChestPositions.isEmpty()) {
            int chestCount = floorData.generatedKeyChestPositions.size();
            for (int i = 0; i < floorData.requiredLockKeys.size(); i++) {
                BlockPos chestPos = floorData.generatedKeyChestPositions.get(i % chestCount);
                floorData.keyChestKeys.computeIfAbsent(chestPos, ignored -> new ArrayList<>()).add(floorData.requiredLockKeys.get(i));
            }
            floorData.generatedKeyCount = floorData.requiredLockKeys.size();
        }
        return floorData;
    }

    /**
     * Maps a bottom door block to the key that opens it; top halves and any other block give null.
     */
    public static Item keyForDoorState(BlockState state) {
        if (state.is(GrandiaBlocks.DUNGEON_LOCKED_DOOR.get())) return GrandiaItems.DUNGEON_KEY.get();
        if (state.is(GrandiaBlocks.DUNGEON_GOLD_DOOR.get())) return GrandiaItems.GOLDEN_KEY.get();
        if (state.is(GrandiaBlocks.DUNGEON_PLATINUM_DOOR.get())) return GrandiaItems.PLATINUM_KEY.get();
        return null;
    }

    /**
     * Maps locked chest blocks to their key; silver, choice and key chests give null, which is
     * what makes them unlocked for key planning.
     */
    public static Item keyForChestState(BlockState state) {
        if (state.is(GrandiaBlocks.DUNGEON_TREASURE_CHEST.get())) return GrandiaItems.DUNGEON_KEY.get();
        if (state.is(GrandiaBlocks.DUNGEON_GOLD_CHEST.get())) return GrandiaItems.GOLDEN_KEY.get();
        if (state.is(GrandiaBlocks.DUNGEON_PLATINUM_CHEST.get())) return GrandiaItems.PLATINUM_KEY.get();
        return null;
    }

    /**
     * Same mapping as keyForChestState but by block, for callers that hold a Block rather than a
     * state.
     */
    private static Item keyForChestBlock(Block block) {
        if (block == GrandiaBlocks.DUNGEON_TREASURE_CHEST.get()) return GrandiaItems.DUNGEON_KEY.get();
        if (block == GrandiaBlocks.DUNGEON_GOLD_CHEST.get()) return GrandiaItems.GOLDEN_KEY.get();
        if (block == GrandiaBlocks.DUNGEON_PLATINUM_CHEST.get()) return GrandiaItems.PLATINUM_KEY.get();
        return null;
    }

    /**
     * Compares required and placed key counts per kind, flags gold or platinum doors with no key
     * of that kind on the floor, and flags any key assignment whose position is not a recorded
     * generated key chest or no longer holds a key chest block; a result with no warnings reports
     * ok.
     */
    public static KeyValidationResult validateKeys(ServerLevel level, int floor) {
        int validatedFloor = clampFloor(floor);
        DungeonFloorData floorData = FLOOR_DATA.computeIfAbsent(validatedFloor, ignored -> rebuildFloorDataFromWorld(level, validatedFloor));
        List<String> warnings = new ArrayList<>();
        int normalRequired = floorData.requiredKeyCount(GrandiaItems.DUNGEON_KEY.get());
        int goldRequired = floorData.requiredKeyCount(GrandiaItems.GOLDEN_KEY.get());
        int platinumRequired = floorData.requiredKeyCount(GrandiaItems.PLATINUM_KEY.get());
        int normalPlaced = floorData.placedKeyCount(GrandiaItems.DUNGEON_KEY.get());
        int goldPlaced = floorData.placedKeyCount(GrandiaItems.GOLDEN_KEY.get());
        int platinumPlaced = floorData.placedKeyCount(GrandiaItems.PLATINUM_KEY.get());
        if (normalPlaced != normalRequired) warnings.add("normal keys placed != normal locks");
        if (goldPlaced != goldRequired) warnings.add("gold keys placed != gold locks");
        if (platinumPlaced != platinumRequired) warnings.add("platinum keys placed != platinum locks");
        if (floorData.goldDoors > 0 && goldPlaced <= 0) warnings.add("gold door exists without a gold key on the same floor");
        if (floorData.platinumDoors > 0 && platinumPlaced <= 0) warnings.add("platinum door exists without a platinum key on the same floor");
        for (BlockPos pos : floorData.keyChestKeys.keySet()) {
            if (!floorData.generatedKeyChestPositions.contains(pos) || !level.getBlockState(pos).is(GrandiaBlocks.DUNGEON_KEY_CHEST.get())) {
                warnings.add("key chest is not protected from mimic: " + pos);
            }
        }
        return new KeyValidationResult(normalRequired, goldRequired, platinumRequired, normalPlaced, goldPlaced, platinumPlaced,
                floorData.normalDoors, floorData.goldDoors, floorData.platinumDoors,
                floorData.normalChests, floorData.goldChests, floorData.platinumChests, warnings);
    }

    /**
     * Places invisible light blocks three blocks above the floor on floors up to 20: one level-14
     * light at each room centre, two more near opposite corners of rooms wider or deeper than 10,
     * level-12 lights on an 8-block grid over corridor cells, and extra level-12 lights in long
     * straight corridors.
     */
    private static void placeInvisibleLights(ServerLevel level, BlockPos origin, int floor, List<Room> rooms, boolean[][] walkable) {
        if (floor > 20) {
            return;
        }

        BlockState roomLight = Blocks.LIGHT.defaultBlockState().setValue(BlockStateProperties.LEVEL, 14);
        BlockState corridorLight = Blocks.LIGHT.defaultBlockState().setValue(BlockStateProperties.LEVEL, 12);

        for (Room room : rooms) {
            level.setBlock(origin.offset(room.centerX(), ROOM_HEIGHT - 2, room.centerZ()), roomLight, 3);
            if (room.w > 10 || room.d > 10) {
                level.setBlock(origin.offset(room.x + 2, ROOM_HEIGHT - 2, room.z + 2), roomLight, 3);
                level.setBlock(origin.offset(room.x + room.w - 3, ROOM_HEIGHT - 2, room.z + room.d - 3), roomLight, 3);
            }
        }

        // Grid points run 4, 12, 20 and so on, and only points on a corridor cell outside every
        // room get a light.
        for (int x = 4; x <= AREA_SIZE - 4; x += 8) {
            for (int z = 4; z <= AREA_SIZE - 4; z += 8) {
                if (!walkableSafe(walkable, x, z) || isInsideAnyRoom(x, z, rooms)) {
                    continue;
                }
                level.setBlock(origin.offset(x, ROOM_HEIGHT - 2, z), corridorLight, 3);
            }
        }

        for (int x = 3; x <= AREA_SIZE - 3; x++) {
            for (int z = 3; z <= AREA_SIZE - 3; z++) {
                if (!walkableSafe(walkable, x, z) || isInsideAnyRoom(x, z, rooms)) {
                    continue;
                }

                // A corridor cell counts as part of a long run when the cells four away on both
                // sides along one axis are open too.
                boolean longHorizontal = walkableSafe(walkable, x - 4, z) && walkableSafe(walkable, x + 4, z);
                boolean longVertical = walkableSafe(walkable, x, z - 4) && walkableSafe(walkable, x, z + 4);
                if (!longHorizontal && !longVertical) {
                    continue;
                }

                // Only cells whose X + Z is a multiple of 13, such as (5, 8), get a light, spacing
                // them out along a long corridor.
                if ((x + z) % 13 != 0) {
                    continue;
                }

                level.setBlock(origin.offset(x, ROOM_HEIGHT - 2, z), corridorLight, 3);
            }
        }
    }

    /**
     * Spawns profile.mobCount mobs, each in a random middle room at least two blocks in from its
     * edges; one counter object is shared by the whole call so the per-floor elite and miniboss
     * limits hold across all spawns.
     */
    private static void spawnFloorMobs(ServerLevel level, BlockPos origin, int floor, List<Room> rooms, Random random, DungeonProfile profile) {
        int count = profile.mobCount(floor, random);
        MobSpawnCounters counters = new MobSpawnCounters();
        for (int i = 0; i < count; i++) {
            Room room = rooms.get(1 + random.nextInt(Math.max(1, rooms.size() - 2)));
            BlockPos pos = origin.offset(room.x + 2 + random.nextInt(Math.max(1, room.w - 4)), 1, room.z + 2 + random.nextInt(Math.max(1, room.d - 4)));
            spawnDungeonMob(level, pos, floor, random, false, counters);
        }
    }

    /**
     * Counts live mobs inside this floor's box that carry the dungeon mob tag and lack the ignore
     * tag; untagged monsters are not counted.
     */
    public static int countFloorMonsters(ServerLevel level, int floor) {
        floor = clampFloor(floor);
        AABB box = dungeonBounds(getOrigin(floor));
        return level.getEntitiesOfClass(Mob.class, box,
                mob -> !mob.isRemoved()
                        && mob.isAlive()
                        && mob.getTags().contains("grandia_dungeon_mob")
                        && isInsideDungeon(mob.blockPosition())
                        && !isPassiveDungeonNpc(mob)
        ).size();
    }

    /**
     * Tops up a dungeon floor that is nearly empty: nothing on boss floors or outside a dungeon,
     * nothing when more than two tagged monsters remain; otherwise one mob spawns, or two with a
     * 28% chance when none remain, each needing a free spot. Returns whether any spawned.
     */
    public static boolean trySpawnSoftReinforcements(ServerLevel level, ServerPlayer player, Random random) {
        int floor = getFloorForPos(player.blockPosition());
        if (floor <= 0 || isBossFloor(floor)) {
            return false;
        }

        int active = countFloorMonsters(level, floor);
        if (active > 2) {
            return false;
        }

        int amount = active == 0 && random.nextFloat() < 0.28F ? 2 : 1;
        boolean spawned = false;
        for (int i = 0; i < amount; i++) {
            BlockPos pos = findReinforcementSpawnPos(level, player.blockPosition(), floor, random);
            if (pos == null) {
                continue;
            }

            spawnDungeonMob(level, pos, floor, random, true, null);
            spawned = true;
        }
        return spawned;
    }

    /**
     * Mobs with this tag are left out of the monster count.
     */
    private static boolean isPassiveDungeonNpc(Mob mob) {
        return mob.getTags().contains("grandia_ignore_monster_count");
    }

    /**
     * Makes up to 48 tries at a spot 14 to 64 blocks from the player by Manhattan distance, within
     * ±32 on each axis, inside the floor at the open layer, with air for feet and head, a non-air
     * block below, and no player within 10 blocks; returns null when every try fails.
     */
    private static BlockPos findReinforcementSpawnPos(ServerLevel level, BlockPos playerPos, int floor, Random random) {
        BlockPos origin = getOrigin(floor);
        for (int tries = 0; tries < 48; tries++) {
            int dx = random.nextInt(65) - 32;
            int dz = random.nextInt(65) - 32;
            // Offsets like dx 10, dz 3 (distance 13) are rejected so reinforcements do not appear
            // right beside the player.
            if (Math.abs(dx) + Math.abs(dz) < 14) {
                continue;
            }

            int x = playerPos.getX() + dx;
            int z = playerPos.getZ() + dz;
            if (x < origin.getX() + CORRIDOR_RADIUS + 2 || x > origin.getX() + AREA_SIZE - CORRIDOR_RADIUS - 2
                    || z < origin.getZ() + CORRIDOR_RADIUS + 2 || z > origin.getZ() + AREA_SIZE - CORRIDOR_RADIUS - 2) {
                continue;
            }

            BlockPos pos = new BlockPos(x, FLOOR_Y + 1, z);
            if (!isInsideDungeon(pos)) {
                continue;
            }

            BlockState feet = level.getBlockState(pos);
            BlockState head = level.getBlockState(pos.above());
            BlockState floorState = level.getBlockState(pos.below());
            if (!feet.isAir() || !head.isAir() || floorState.isAir()) {
                continue;
            }

            if (!level.getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(10.0D)).isEmpty()) {
                continue;
            }

            return pos;
        }
        return null;
    }

    /**
     * Chooses a tier and hands the spawn to the external helper. Reinforcements are always
     * ordinary; otherwise a miniboss roll comes first and the elite roll happens only when it
     * fails, and both rolls need a counter object with room left under the configured per-floor
     * cap, so a null counter always yields ordinary.
     */
    private static void spawnDungeonMob(ServerLevel level, BlockPos pos, int floor, Random random, boolean reinforcement, MobSpawnCounters counters) {
        if (!isInsideDungeon(pos)) {
            return;
        }

        String tier = "ordinary";
        if (!reinforcement) {
            MobSpawnRules rules = mobSpawnRules();
            double minibossChance = minibossChance(floor, rules);
            boolean minibossSpawned = counters != null
                    && counters.miniboss < Math.max(0, rules.miniboss.max_per_floor)
                    && random.nextDouble() < minibossChance;
            GrandiaDungeons.LOGGER.debug("[Grandia] Miniboss roll: floor={}, chance={}, spawned={}",
                    floor, minibossChance, minibossSpawned);
            if (minibossSpawned) {
                tier = "miniboss";
                counters.miniboss++;
            } else {
                double eliteChance = eliteChance(floor, rules);
                boolean eliteSpawned = counters != null
                        && counters.elite < Math.max(0, rules.elite.max_per_floor)
                        && random.nextDouble() < eliteChance;
                GrandiaDungeons.LOGGER.debug("[Grandia] Elite roll: floor={}, chance={}, spawned={}",
                        floor, eliteChance, eliteSpawned);
                if (eliteSpawned) {
                    tier = "elite";
                    counters.elite++;
                }
            }
        }

        GrandiaExternalMobs.spawnFloorMob(level, pos, floor, random, tier, reinforcement);
    }

    /**
     * Floors 1 to 3 and floor 6 never get minibosses, and boss floors get none when the rules
     * disable them there; all other floors use the configured bracket chance.
     */
    private static double minibossChance(int floor, MobSpawnRules rules) {
        if (floor <= 3 || floor == 6) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Miniboss disabled on floor {}", floor);
            return 0.0D;
        }
        if (isBossFloor(floor) && rules.miniboss.disabled_on_boss_floors) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Miniboss disabled on floor {}", floor);
            return 0.0D;
        }
        return chanceForFloor(floor, rules.miniboss);
    }

    /**
     * Same fixed exclusions as minibosses for floors 1 to 3 and 6, but no boss-floor switch.
     */
    private static double eliteChance(int floor, MobSpawnRules rules) {
        if (floor <= 3 || floor == 6) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Elite disabled on floor {}", floor);
            return 0.0D;
        }
        return chanceForFloor(floor, rules.elite);
    }

    /**
     * Picks the configured chance for the floor's bracket, with every floor above 25 using the
     * last bracket, and clamps it to 0 to 1; floor 12 reads floor_11_15.
     */
    private static double chanceForFloor(int floor, SpawnRule rule) {
        double chance;
        if (floor <= 3) {
            chance = rule.floor_1_3;
        } else if (floor <= 5) {
            chance = rule.floor_4_5;
        } else if (floor <= 10) {
            chance = rule.floor_6_10;
        } else if (floor <= 15) {
            chance = rule.floor_11_15;
        } else if (floor <= 20) {
            chance = rule.floor_16_20;
        } else if (floor <= 25) {
            chance = rule.floor_21_25;
        } else {
            chance = rule.floor_26_30;
        }
        return Math.max(0.0D, Math.min(1.0D, chance));
    }

    /**
     * Weighted pick among trap types whose weight is positive and whose minimum floor is reached,
     * with curse, paralysis and explosion also barred on floors 1 to 3; falls back to fire when
     * traps are disabled or nothing qualifies. With defaults on floor 4 the pool is fire 10,
     * poison 9, frost 8, dart 8, alarm 6 (total 41), and a roll of 25 lands on frost after
     * subtracting 10 and 9.
     */
    private static DungeonTrapBlock.TrapType randomTrapType(int floor, Random random) {
        TrapRules rules = trapRules();
        if (!rules.enabled || rules.types.isEmpty()) {
            return DungeonTrapBlock.TrapType.FIRE;
        }

        int total = 0;
        List<Map.Entry<String, TrapRule>> candidates = new ArrayList<>();
        for (Map.Entry<String, TrapRule> entry : rules.types.entrySet()) {
            TrapRule rule = entry.getValue();
            if (rule == null || rule.weight <= 0 || floor < rule.min_floor) {
                continue;
            }
            if ((Objects.equals(entry.getKey(), "curse") || Objects.equals(entry.getKey(), "paralysis") || Objects.equals(entry.getKey(), "explosion")) && floor <= 3) {
                continue;
            }
            candidates.add(entry);
            total += rule.weight;
        }

        if (total <= 0 || candidates.isEmpty()) {
            return DungeonTrapBlock.TrapType.FIRE;
        }

        int roll = random.nextInt(total);
        for (Map.Entry<String, TrapRule> entry : candidates) {
            roll -= entry.getValue().weight;
            if (roll < 0) {
                return trapTypeByName(entry.getKey());
            }
        }
        // Reached only if the subtraction never went negative; returns the last candidate.
        return trapTypeByName(candidates.get(candidates.size() - 1).getKey());
    }

    /**
     * Matches the configured key against each trap type's serialized name; an unknown name becomes
     * fire.
     */
    private static DungeonTrapBlock.TrapType trapTypeByName(String name) {
        for (DungeonTrapBlock.TrapType type : DungeonTrapBlock.TrapType.values()) {
            if (Objects.equals(type.getSerializedName(), name)) {
                return type;
            }
        }
        return DungeonTrapBlock.TrapType.FIRE;
    }

    /**
     * Reads the file once and keeps the result, including the defaults returned on a failed read.
     */
    private static TrapRules trapRules() {
        if (trapRules == null) {
            trapRules = readTrapRules();
        }
        return trapRules;
    }

    /**
     * Reads trap_rules.json or, when it is absent, uses the defaults; a null result or an empty
     * type map is replaced by the defaults, and otherwise default types missing from the file are
     * added without touching the user's entries. The merged rules are written back, so the file is
     * created on first use and gains any new default types.
     */
    private static TrapRules readTrapRules() {
        try {
            Files.createDirectories(CONFIG_DIR);
            TrapRules defaults = defaultTrapRules();
            TrapRules rules = Files.exists(TRAP_RULES_FILE)
                    ? GSON.fromJson(Files.readString(TRAP_RULES_FILE, StandardCharsets.UTF_8), TrapRules.class)
                    : defaults;
            if (rules == null) {
                rules = defaults;
            }
            if (rules.types == null || rules.types.isEmpty()) {
                rules.types = defaults.types;
            } else {
                for (Map.Entry<String, TrapRule> entry : defaults.types.entrySet()) {
                    rules.types.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
            Files.writeString(TRAP_RULES_FILE, GSON.toJson(rules), StandardCharsets.UTF_8);
            return rules;
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read trap_rules.json. Using defaults.", exception);
            return defaultTrapRules();
        }
    }

    /**
     * Each trap gets a weight and the first floor it may appear on, e.g. teleport weighs 5 and
     * starts on floor 6.
     */
    private static TrapRules defaultTrapRules() {
        TrapRules rules = new TrapRules();
        putTrap(rules, "fire", 10, 1);
        putTrap(rules, "poison", 9, 2);
        putTrap(rules, "frost", 8, 4);
        putTrap(rules, "dart", 8, 1);
        putTrap(rules, "alarm", 6, 3);
        putTrap(rules, "teleport", 5, 6);
        putTrap(rules, "explosion", 5, 6);
        putTrap(rules, "weakness", 5, 8);
        putTrap(rules, "curse", 3, 10);
        putTrap(rules, "paralysis", 3, 10);
        return rules;
    }

    private static void putTrap(TrapRules rules, String type, int weight, int minFloor) {
        TrapRule rule = new TrapRule();
        rule.weight = weight;
        rule.min_floor = minFloor;
        rules.types.put(type, rule);
    }

    /**
     * Loads the rules on first use and after reloadMobSpawnRules has cleared the cache.
     */
    private static MobSpawnRules mobSpawnRules() {
        if (mobSpawnRules == null) {
            mobSpawnRules = readMobSpawnRules();
        }
        return mobSpawnRules;
    }

    /**
     * Writes the defaults only when the file is missing and then reads the file, so an existing
     * file is never changed here; any failure returns defaults.
     */
    private static MobSpawnRules readMobSpawnRules() {
        try {
            Files.createDirectories(CONFIG_DIR);
            if (Files.notExists(MOB_SPAWN_RULES_FILE)) {
                Files.writeString(MOB_SPAWN_RULES_FILE, GSON.toJson(defaultMobSpawnRules()), StandardCharsets.UTF_8);
            }
            MobSpawnRules rules = GSON.fromJson(Files.readString(MOB_SPAWN_RULES_FILE, StandardCharsets.UTF_8), MobSpawnRules.class);
            return sanitizeMobSpawnRules(rules);
        } catch (IOException | RuntimeException e) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read mob_spawn_rules.json. Using defaults.", e);
            return defaultMobSpawnRules();
        }
    }

    /**
     * Null rules or a missing elite or miniboss group are filled from the defaults.
     */
    private static MobSpawnRules sanitizeMobSpawnRules(MobSpawnRules rules) {
        if (rules == null) {
            return defaultMobSpawnRules();
        }
        MobSpawnRules defaults = defaultMobSpawnRules();
        if (rules.elite == null) rules.elite = defaults.elite;
        if (rules.miniboss == null) rules.miniboss = defaults.miniboss;
        return rules;
    }

    public static void reloadMobSpawnRules() {
        mobSpawnRules = null;
    }

    /**
     * Default chances rise by floor bracket, from 4% to 20% for elites and from 0% to 16% for
     * minibosses, with at most one of each per floor and no minibosses on boss floors.
     */
    private static MobSpawnRules defaultMobSpawnRules() {
        MobSpawnRules rules = new MobSpawnRules();
        rules.elite.floor_1_3 = 0.04D;
        rules.elite.floor_4_5 = 0.08D;
        rules.elite.floor_6_10 = 0.12D;
        rules.elite.floor_11_15 = 0.15D;
        rules.elite.floor_16_20 = 0.17D;
        rules.elite.floor_21_25 = 0.19D;
        rules.elite.floor_26_30 = 0.20D;
        rules.elite.max_per_floor = 1;

        rules.miniboss.floor_1_3 = 0.00D;
        rules.miniboss.floor_4_5 = 0.05D;
        rules.miniboss.floor_6_10 = 0.08D;
        rules.miniboss.floor_11_15 = 0.10D;
        rules.miniboss.floor_16_20 = 0.12D;
        rules.miniboss.floor_21_25 = 0.14D;
        rules.miniboss.floor_26_30 = 0.16D;
        rules.miniboss.max_per_floor = 1;
        rules.miniboss.disabled_on_boss_floors = true;
        return rules;
    }

    private static EntityType<? extends Mob> mobTypeForFloor(int floor, Random random) {
        // Each zone spans five floors and is clamped to 0 to 19, e.g. floor 23 gives zone 4.
        int zone = Math.max(0, Math.min(19, (floor - 1) / 5));
        List<EntityType<? extends Mob>> types = switch (zone) {
            case 0 -> List.of(EntityType.ZOMBIE, EntityType.SPIDER, EntityType.SLIME);
            case 1 -> List.of(EntityType.HUSK, EntityType.SKELETON, EntityType.ZOMBIE);
            case 2 -> List.of(EntityType.CAVE_SPIDER, EntityType.STRAY, EntityType.SPIDER);
            case 3 -> List.of(EntityType.PIGLIN_BRUTE, EntityType.WITHER_SKELETON, EntityType.HUSK);
            case 4 -> List.of(EntityType.BLAZE, EntityType.WITHER_SKELETON, EntityType.MAGMA_CUBE);
            case 5 -> List.of(EntityType.WITHER_SKELETON, EntityType.ZOMBIE, EntityType.HUSK);
            case 6 -> List.of(EntityType.SKELETON, EntityType.STRAY, EntityType.BLAZE);
            case 7 -> List.of(EntityType.WITHER_SKELETON, EntityType.SKELETON, EntityType.ZOMBIE);
            case 8 -> List.of(EntityType.ENDERMAN, EntityType.HUSK, EntityType.SPIDER);
            case 9 -> List.of(EntityType.BLAZE, EntityType.PIGLIN_BRUTE, EntityType.MAGMA_CUBE);
            case 10 -> List.of(EntityType.ENDERMAN, EntityType.WITHER_SKELETON, EntityType.CAVE_SPIDER);
            case 11 -> List.of(EntityType.WITHER_SKELETON, EntityType.STRAY, EntityType.ZOMBIE);
            case 12 -> List.of(EntityType.STRAY, EntityType.SKELETON, EntityType.BLAZE);
            case 13 -> List.of(EntityType.ENDERMAN, EntityType.BLAZE, EntityType.WITHER_SKELETON);
            case 14 -> List.of(EntityType.ENDERMAN, EntityType.CAVE_SPIDER, EntityType.HUSK);
            case 15 -> List.of(EntityType.WITHER_SKELETON, EntityType.SKELETON, EntityType.PIGLIN_BRUTE);
            case 16 -> List.of(EntityType.STRAY, EntityType.WITHER_SKELETON, EntityType.BLAZE);
            case 17 -> List.of(EntityType.ENDERMAN, EntityType.WITHER_SKELETON, EntityType.ZOMBIE);
            case 18 -> List.of(EntityType.ENDERMAN, EntityType.BLAZE, EntityType.STRAY);
            default -> List.of(EntityType.WITHER_SKELETON, EntityType.ENDERMAN, EntityType.BLAZE);
        };
        return types.get(random.nextInt(types.size()));
    }

    private static String mobNameForFloor(int floor, Random random) {
        // Same five-floor zones as mobTypeForFloor, picking one of five names per zone.
        int zone = Math.max(0, Math.min(19, (floor - 1) / 5));
        List<String> names = switch (zone) {
            case 0 -> List.of("Sewer Beast", "Cave Rat", "Gnoll Scout", "Canal Slime", "Dungeon Leech");
            case 1 -> List.of("Gnoll Overseer", "Prison Guard", "Hungry Prisoner", "Bone Archer", "Rust Butcher");
            case 2 -> List.of("Cave Hunter", "Crystal Skeleton", "Gnoll Shaman", "Shard Crawler", "Blind Bat");
            case 3 -> List.of("Dwarven Headsman", "Cursed Guard", "Cursed Miner", "Gnoll Berserker", "Mine Bonebreaker");
            case 4 -> List.of("Hall Demon", "Infernal Knight", "Fire Imp", "Ash Skeleton", "Lava Glob");
            case 5 -> List.of("Necro Acolyte", "Rotting Knight", "Bone Acolyte", "Grave Eater", "Fallen Guard");
            case 6 -> List.of("Gnoll Warlock", "Shard Mage", "Crystal Archer", "Runic Skeleton", "Glass Phantom");
            case 7 -> List.of("Bone Armiger", "Cursed Arbalist", "Dead Knight", "Necro Guard", "Grave Golem");
            case 8 -> List.of("Assassin Shade", "Blind Duelist", "Dark Hunter", "Night Gnoll", "Torch Eater");
            case 9 -> List.of("Forge Demon", "Iron Imp", "Molten Guard", "Ash Knight", "Lava Golem");
            case 10 -> List.of("Void Stalker", "Abyss Eye", "Broken Watchman", "Faceless Beast", "Shadow Spider");
            case 11 -> List.of("Fallen Paladin", "Bone Inquisitor", "Dead Temple Guard", "Necro Monk", "Desecrator");
            case 12 -> List.of("Ice Archer", "Shard Ghost", "Frost Acolyte", "Silver Skeleton", "Cold Keeper");
            case 13 -> List.of("Void Knight", "Rift Demon", "Abyss Gnoll", "Ash Mage", "Portal Guard");
            case 14 -> List.of("Blind Hunter", "Faceless Thief", "Webshade Spider", "Hungry Shade", "Void Servant");
            case 15 -> List.of("Coin Cursed", "Greedy Skeleton", "Golden Gnoll", "Cursed Collector", "Vault Guard");
            case 16 -> List.of("Frost Inquisitor", "Runic Archer", "Blue Phantom", "Crystal Executioner", "Shard Priest");
            case 17 -> List.of("Hero Shade", "Void Duelist", "Dead Champion", "Black Gnoll", "Core Servant");
            case 18 -> List.of("Core Harbinger", "Burning Prophet", "Last Door Guard", "Void Archon", "Final Shard");
            default -> List.of("Final Guard", "Cursed Archdemon", "Nameless Shade", "Dungeon Soul", "Grandia Keeper");
        };
        return names.get(random.nextInt(names.size()));
    }

    /**
     * Clears only floors that have a marker block or non-player entities inside their region.
     */
    public static void clearGeneratedDungeons(ServerLevel level) {
        for (int floor = 1; floor <= GrandiaPlayerData.MAX_FLOOR; floor++) {
            BlockPos origin = getOrigin(floor);
            if (isFloorGenerated(level, floor) || hasDungeonEntities(level, origin)) {
                clearDungeonFloor(level, floor);
            }
        }
    }

    public static void clearAllGeneratedDungeonsForNewRun(ServerLevel level) {
        // Clears all 30 floors unconditionally, then removes loose item entities.
        for (int floor = 1; floor <= GrandiaPlayerData.MAX_FLOOR; floor++) {
            clearDungeonFloor(level, floor);
        }
        // Removes every item entity the level returns for a box spanning ±30,000,000 on X and Z
        // and the full build height.
        clearLooseItemsForNewRun(level);
    }

    /**
     * Removes entities, blocks and the stored key record of one floor; the marker is erased with
     * the blocks, so the next generateFloor rebuilds it.
     */
    public static void clearDungeonFloor(ServerLevel level, int floor) {
        floor = clampFloor(floor);
        BlockPos origin = getOrigin(floor);
        clearDungeonEntities(level, origin, false);
        clearDungeonArea(level, origin);
        FLOOR_DATA.remove(floor);
    }

    /**
     * Builds the floor first if its marker is missing, then returns one byte per column in
     * row-major order, index z * 127 + x, so local (3, 2) is index 257. Codes: 0 nothing, 1 open,
     * 2 wall, 3 object or low obstacle, 4 exit, 5 entrance.
     */
    public static byte[] buildMinimapReveal(ServerLevel level, int floor) {
        floor = clampFloor(floor);
        generateFloor(level, floor, false);
        BlockPos origin = getOrigin(floor);
        byte[] tiles = new byte[(AREA_SIZE + 1) * (AREA_SIZE + 1)];
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int z = 0; z <= AREA_SIZE; z++) {
            for (int x = 0; x <= AREA_SIZE; x++) {
                mutable.set(origin.getX() + x, FLOOR_Y, origin.getZ() + z);
                tiles[z * (AREA_SIZE + 1) + x] = (byte) classifyMinimapRevealTile(level, mutable);
            }
        }
        return tiles;
    }

    /**
     * The feet block is checked for special blocks before the floor block, so a chest or portal on
     * a dungeon floor shows as that special code; columns whose floor is not a dungeon block read
     * as nothing.
     */
    private static int classifyMinimapRevealTile(ServerLevel level, BlockPos base) {
        BlockState floor = level.getBlockState(base);
        BlockState feet = level.getBlockState(base.above());
        BlockState head = level.getBlockState(base.above(2));
        int feetSpecial = minimapRevealSpecialType(feet);
        if (feetSpecial != 0) return feetSpecial;
        int floorSpecial = minimapRevealSpecialType(floor);
        if (floorSpecial != 0) return floorSpecial;

        boolean dungeonFloor = GrandiaBlocks.isDungeonTextureBlock(floor.getBlock())
                || floor.is(GrandiaBlocks.DUNGEON_STONE.get())
                || floor.is(GrandiaBlocks.DUNGEON_TRAP.get());
        if (!dungeonFloor) return 0;

        if (feet.isAir() || feet.is(Blocks.LIGHT) || minimapRevealSpecialType(feet) != 0) {
            return 1;
        }
        if (GrandiaBlocks.isDungeonTextureBlock(feet.getBlock()) || feet.is(GrandiaBlocks.DUNGEON_STONE.get())) {
            return 2;
        }
        // A non-dungeon block at feet height with air above it, such as grass or rubble, is shown
        // as an obstacle.
        if (!feet.isAir() && head.isAir()) {
            return 3;
        }
        return 0;
    }

    /**
     * Exit and entrance get their own codes; traps, alchemy tables, every door half and every
     * dungeon chest share code 3.
     */
    private static int minimapRevealSpecialType(BlockState state) {
        if (state.is(GrandiaBlocks.DUNGEON_EXIT.get())) return 4;
        if (state.is(GrandiaBlocks.DUNGEON_ENTRANCE.get())) return 5;
        if (state.is(GrandiaBlocks.DUNGEON_TRAP.get())
                || state.is(GrandiaBlocks.DUNGEON_ALCHEMY_TABLE.get())
                || state.is(GrandiaBlocks.DUNGEON_LOCKED_DOOR.get())
                || state.is(GrandiaBlocks.DUNGEON_LOCKED_DOOR_TOP.get())
                || state.is(GrandiaBlocks.DUNGEON_GOLD_DOOR.get())
                || state.is(GrandiaBlocks.DUNGEON_GOLD_DOOR_TOP.get())
                || state.is(GrandiaBlocks.DUNGEON_PLATINUM_DOOR.get())
                || state.is(GrandiaBlocks.DUNGEON_PLATINUM_DOOR_TOP.get())
                || state.is(GrandiaBlocks.DUNGEON_SILVER_CHEST.get())
                || state.is(GrandiaBlocks.DUNGEON_KEY_CHEST.get())
                || state.is(GrandiaBlocks.DUNGEON_TREASURE_CHEST.get())
                || state.is(GrandiaBlocks.DUNGEON_GOLD_CHEST.get())
                || state.is(GrandiaBlocks.DUNGEON_PLATINUM_CHEST.get())
                || state.is(GrandiaBlocks.DUNGEON_CHOICE_CHEST.get())) {
            return 3;
        }
        return 0;
    }


    /**
     * Unlike a full clear, non-monster entities such as NPCs and items survive unless they carry
     * the dungeon mob tag.
     */
    public static void clearFloorMonsters(ServerLevel level, int floor) {
        floor = clampFloor(floor);
        clearDungeonEntities(level, getOrigin(floor), true);
    }

    /**
     * Tests the same marker position that generateFloor checks and sets.
     */
    private static boolean isFloorGenerated(ServerLevel level, int floor) {
        BlockPos origin = getOrigin(clampFloor(floor));
        BlockPos marker = origin.offset(0, MARKER_Y - FLOOR_Y, 0);
        return level.getBlockState(marker).is(GrandiaBlocks.DUNGEON_STONE.get());
    }

    /**
     * True when any non-player entity inside the floor's box also lies within some dungeon region.
     */
    private static boolean hasDungeonEntities(ServerLevel level, BlockPos origin) {
        AABB box = dungeonBounds(origin);
        return !level.getEntitiesOfClass(Entity.class, box, entity ->
                !(entity instanceof ServerPlayer) && isInsideDungeon(entity.blockPosition())).isEmpty();
    }

    /**
     * Spans the area plus 8 blocks on X and Z and from 6 below the floor to 12 above the boss
     * arena's air height, Y 64 to 137, so entities anywhere in the region are found.
     */
    private static AABB dungeonBounds(BlockPos origin) {
        return new AABB(origin.getX() - 8.0D, origin.getY() - 6.0D, origin.getZ() - 8.0D,
                origin.getX() + AREA_SIZE + 8.0D, origin.getY() + ROOM_HEIGHT + BOSS_ARENA_EXTRA_HEIGHT + 12.0D, origin.getZ() + AREA_SIZE + 8.0D);
    }

    /**
     * Players are never removed; entities found in the box must also be inside a dungeon region,
     * and with monstersOnly set only monsters or tagged dungeon mobs are discarded.
     */
    private static void clearDungeonEntities(ServerLevel level, BlockPos origin, boolean monstersOnly) {
        AABB box = dungeonBounds(origin);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, box, other -> !(other instanceof ServerPlayer))) {
            if (!isInsideDungeon(entity.blockPosition())) {
                continue;
            }
            if (monstersOnly && !(entity instanceof Monster) && !entity.getTags().contains("grandia_dungeon_mob")) {
                continue;
            }
            entity.discard();
        }
    }

    private static void clearLooseItemsForNewRun(ServerLevel level) {
        AABB worldBounds = new AABB(-30_000_000.0D, level.getMinBuildHeight(), -30_000_000.0D,
                30_000_000.0D, level.getMaxBuildHeight(), 30_000_000.0D);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, worldBounds)) {
            item.discard();
        }
    }

    /**
     * Drops this floor's remembered interactive chests, then fills the area plus a 4-block margin
     * with air from 4 below to 58 above the floor level, Y 66 to 128, which also erases the marker
     * at Y 67 and the boss ceiling at Y 126.
     */
    private static void clearDungeonArea(ServerLevel level, BlockPos origin) {
        // origin is at Y 70, inside the range getFloorForPos accepts, so this resolves to the
        // floor being cleared.
        int floor = getFloorForPos(origin);
        INTERACTIVE_CHESTS.keySet().removeIf(pos -> getFloorForPos(pos) == floor);
        for (int x = -4; x <= AREA_SIZE + 4; x++) {
            for (int z = -4; z <= AREA_SIZE + 4; z++) {
                for (int y = -4; y <= 58; y++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /**
     * True for any floor's region, not just a specific floor.
     */
    public static boolean isInsideDungeon(BlockPos pos) {
        return getFloorForPos(pos) > 0;
    }

    /**
     * Accepts Y 67 to 133 and then tests each floor's area widened by 6 blocks on X and Z; e.g.
     * (12,370, 71, 12,050) falls in floor 3, whose X range is 12,354 to 12,492. Returns 0 outside
     * every floor.
     */
    public static int getFloorForPos(BlockPos pos) {
        if (pos.getY() < MARKER_Y || pos.getY() > MARKER_Y + 66) {
            return 0;
        }

        for (int floor = 1; floor <= GrandiaPlayerData.MAX_FLOOR; floor++) {
            BlockPos origin = getOrigin(floor);
            if (pos.getX() >= origin.getX() - 6
                    && pos.getX() <= origin.getX() + AREA_SIZE + 6
                    && pos.getZ() >= origin.getZ() - 6
                    && pos.getZ() <= origin.getZ() + AREA_SIZE + 6) {
                return floor;
            }
        }

        return 0;
    }

    /**
     * Boss floors use (42, 1, 42), the centre of the start room placed inside the arena; other
     * floors use the start room centre, local (14, 1, 13).
     */
    public static BlockPos getSpawnPos(int floor) {
        if (isBossFloor(floor)) {
            return getOrigin(floor).offset(42, 1, 42);
        }
        return getOrigin(floor).offset(START_ROOM.centerX(), 1, START_ROOM.centerZ());
    }

    /**
     * Scans every column from local 3 to 122 at the spawn height for a safe cell, preferring cells
     * at least 10 blocks from the fallback position (squared distance 100), and returns a random
     * pick; with no safe cell it returns the fallback if it lies on the same floor, else the
     * spawn.
     */
    public static BlockPos findRandomSafeTeleportPos(ServerLevel level, int floor, Random random, BlockPos fallback) {
        floor = clampFloor(floor);
        BlockPos origin = getOrigin(floor);
        BlockPos safeFallback = fallback != null && getFloorForPos(fallback) == floor ? fallback : getSpawnPos(floor);

        List<BlockPos> farCandidates = new ArrayList<>();
        List<BlockPos> anyCandidates = new ArrayList<>();
        int walkY = getSpawnPos(floor).getY();
        for (int lx = CORRIDOR_RADIUS + 2; lx < AREA_SIZE - 3; lx++) {
            for (int lz = CORRIDOR_RADIUS + 2; lz < AREA_SIZE - 3; lz++) {
                BlockPos pos = new BlockPos(origin.getX() + lx, walkY, origin.getZ() + lz);
                if (!isInsideDungeon(pos) || getFloorForPos(pos) != floor) {
                    continue;
                }
                if (!isSafeTeleportCell(level, pos)) {
                    continue;
                }
                anyCandidates.add(pos.immutable());
                if (fallback == null || pos.distSqr(fallback) >= 100.0D) {
                    farCandidates.add(pos.immutable());
                }
            }
        }

        List<BlockPos> candidates = !farCandidates.isEmpty() ? farCandidates : anyCandidates;
        if (!candidates.isEmpty()) {
            return candidates.get(random.nextInt(candidates.size()));
        }
        return safeFallback;
    }

    /**
     * Needs a full collision block underneath and air for both feet and head.
     */
    private static boolean isSafeTeleportCell(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos.below()).isCollisionShapeFullBlock(level, pos.below())
                && level.getBlockState(pos).isAir()
                && level.getBlockState(pos.above()).isAir();
    }

    /**
     * Breadth-first walk at the spawn's height over horizontal neighbours, using
     * isWalkableProgressionCell on the actual blocks; success when any exit portal is reached or
     * stood next to. When no portal is found the standard exit portal spot is used as the target,
     * and a blocked spawn fails at once.
     */
    private static boolean validateFloorConnectivity(ServerLevel level, BlockPos origin, int floor) {
        BlockPos start = getSpawnPos(floor);
        List<BlockPos> targets = findProgressionTargets(level, origin);
        if (targets.isEmpty()) {
            targets = List.of(origin.offset(EXIT_ROOM.centerX(), 1, EXIT_ROOM.z + EXIT_ROOM.d - 2));
        }
        if (!isWalkableProgressionCell(level, start)) {
            return false;
        }

        boolean[][] visited = new boolean[AREA_SIZE + 1][AREA_SIZE + 1];
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        // The visit grid is indexed by local coordinates, e.g. the normal spawn marks cell (14,
        // 13).
        visited[start.getX() - origin.getX()][start.getZ() - origin.getZ()] = true;

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            if (isProgressionTargetReached(current, targets)) {
                return true;
            }

            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos next = current.relative(direction);
                int lx = next.getX() - origin.getX();
                int lz = next.getZ() - origin.getZ();
                if (lx < 0 || lx > AREA_SIZE || lz < 0 || lz > AREA_SIZE || visited[lx][lz]) {
                    continue;
                }
                if (!isWalkableProgressionCell(level, next)) {
                    continue;
                }
                visited[lx][lz] = true;
                queue.add(next.immutable());
            }
        }

        return false;
    }

    /**
     * Collects every exit portal block on the open layer of the area.
     */
    private static List<BlockPos> findProgressionTargets(ServerLevel level, BlockPos origin) {
        List<BlockPos> targets = new ArrayList<>();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int x = 0; x <= AREA_SIZE; x++) {
            for (int z = 0; z <= AREA_SIZE; z++) {
                mutable.set(origin.getX() + x, origin.getY() + 1, origin.getZ() + z);
                if (level.getBlockState(mutable).is(GrandiaBlocks.DUNGEON_EXIT.get())) {
                    targets.add(mutable.immutable());
                }
            }
        }
        return targets;
    }

    private static boolean isProgressionTargetReached(BlockPos current, List<BlockPos> targets) {
        for (BlockPos target : targets) {
            // The walk and the targets are on the same Y, so this means standing on the portal or
            // beside it.
            if (current.distManhattan(target) <= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The floor must be a full collision block or a trap; feet and head may hold air, light or
     * anything without a full collision shape, and feet may also hold water or a portal, so
     * chests, plates and grass do not block the walk.
     */
    private static boolean isWalkableProgressionCell(ServerLevel level, BlockPos feet) {
        BlockPos floor = feet.below();
        BlockState floorState = level.getBlockState(floor);
        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(feet.above());

        boolean validFloor = floorState.isCollisionShapeFullBlock(level, floor)
                || floorState.is(GrandiaBlocks.DUNGEON_TRAP.get());
        boolean feetClear = feetState.isAir()
                || feetState.is(Blocks.LIGHT)
                || feetState.is(Blocks.WATER)
                || feetState.is(GrandiaBlocks.DUNGEON_EXIT.get())
                || feetState.is(GrandiaBlocks.DUNGEON_ENTRANCE.get())
                || !feetState.isCollisionShapeFullBlock(level, feet);
        boolean headClear = headState.isAir()
                || headState.is(Blocks.LIGHT)
                || !headState.isCollisionShapeFullBlock(level, feet.above());
        return validFloor && feetClear && headClear;
    }

    /**
     * Limits floor numbers to 1 to MAX_FLOOR so out-of-range input maps to the nearest real floor.
     */
    private static int clampFloor(int floor) {
        return Math.max(1, Math.min(GrandiaPlayerData.MAX_FLOOR, floor));
    }

    /**
     * Floors below 1 map to floor 1's origin, e.g. floor 1 gives (12,000, 70, 12,000) and floor 2
     * gives (12,180, 70, 12,000).
     */
    private static BlockPos getOrigin(int floor) {
        return new BlockPos(BASE_X + (Math.max(1, floor) - 1) * FLOOR_SPACING, FLOOR_Y, BASE_Z);
    }

    /**
     * Every multiple of 5 is a boss floor.
     */
    public static boolean isBossFloor(int floor) {
        return floor % 5 == 0;
    }

    /**
     * Trader floors are the ones right after the boss floors 5, 10, 15, 20 and 25.
     */
    public static boolean isTraderFloor(int floor) {
        return floor == 6 || floor == 11 || floor == 16 || floor == 21 || floor == 26;
    }

    /**
     * Variant 0 of the floor's texture zone is the plain floor block.
     */
    private static Block floorBlock(int floor) {
        return GrandiaBlocks.dungeonTextureBlock(zoneForFloor(floor), 0);
    }

    private static Block wallBlock(int floor) {
        return GrandiaBlocks.dungeonTextureBlock(zoneForFloor(floor), 1);
    }

    /**
     * Most floor cells use variant 0; 8% of 24-block patches become variant 2, and 4% of offset
     * 38-block patches become variant 4, winning where the two overlap because it is checked
     * second.
     */
    private static BlockState floorStateFor(int floor, int x, int z) {
        int variant = 0;
        if (isLargePatch(floor, x, z, 24, 17, 100, 8)) variant = 2;
        if (isLargePatch(floor, x + 11, z - 7, 38, 29, 100, 4)) variant = 4;
        return GrandiaBlocks.dungeonTextureBlock(zoneForFloor(floor), variant).defaultBlockState();
    }

    /**
     * Accent columns take variant 3 first; otherwise 6% of 30-block patches use variant 5, and the
     * rest variant 1.
     */
    private static BlockState wallStateFor(int floor, int x, int z) {
        int variant = 1;
        if (isWallAccentColumn(floor, x, z)) variant = 3;
        else if (isLargePatch(floor, x, z, 30, 41, 100, 6)) variant = 5;
        return GrandiaBlocks.dungeonTextureBlock(zoneForFloor(floor), variant).defaultBlockState();
    }

    /**
     * Ceilings default to variant 2, with 5% of offset 34-block patches using variant 0.
     */
    private static BlockState ceilingStateFor(int floor, int x, int z) {
        int variant = 2;
        if (isLargePatch(floor, x + 5, z + 9, 34, 61, 100, 5)) variant = 0;
        return GrandiaBlocks.dungeonTextureBlock(zoneForFloor(floor), variant).defaultBlockState();
    }

    /**
     * Chooses one of variants 3, 5 and 7 per 8x8 tile, so neighbouring accent blocks usually
     * match.
     */
    private static BlockState accentStateFor(int floor, int x, int z) {
        int[] variants = {3, 5, 7};
        return GrandiaBlocks.dungeonTextureBlock(zoneForFloor(floor), variants[textureIndex(floor, x / 8, z / 8, 73, variants.length)]).defaultBlockState();
    }

    /**
     * Hashes the patch a cell falls in, using floorDiv so negative coordinates group correctly,
     * and is true for about chance out of outOf patches.
     */
    private static boolean isLargePatch(int floor, int x, int z, int size, int salt, int outOf, int chance) {
        return textureIndex(floor, Math.floorDiv(x, size), Math.floorDiv(z, size), salt, outOf) < chance;
    }

    /**
     * Wall columns on every 22nd X or Z line become accents in about 38% of hashed segments along
     * that line.
     */
    private static boolean isWallAccentColumn(int floor, int x, int z) {
        boolean verticalColumn = Math.floorMod(x, 22) == 0 && textureIndex(floor, x / 22, z / 12, 83, 100) < 38;
        boolean horizontalColumn = Math.floorMod(z, 22) == 0 && textureIndex(floor, x / 12, z / 22, 89, 100) < 38;
        return verticalColumn || horizontalColumn;
    }

    /**
     * Five floors per zone clamped to 0 to 5: floors 1 to 5 give zone 0, floors 26 and above give
     * zone 5.
     */
    private static int zoneForFloor(int floor) {
        return Math.max(0, Math.min(5, (floor - 1) / 5));
    }

    /**
     * Integer hash of position, floor and salt; int multiplication wraps, and floorMod keeps the
     * result between 0 and variants - 1 even when the hash is negative.
     */
    private static int textureIndex(int floor, int x, int z, int salt, int variants) {
        int hash = x * 73428767 ^ z * 912931 ^ floor * 19349663 ^ salt * 83492791;
        hash ^= hash >>> 13;
        hash *= 1274126177;
        hash ^= hash >>> 16;
        return Math.floorMod(hash, variants);
    }

    /**
     * Local rectangle with half-open extents; centres use integer halving, so the start room (8,
     * 8, 12, 10) has centre (14, 13).
     */
    private record Room(int x, int z, int w, int d) {
        int centerX() {
            return x + w / 2;
        }

        int centerZ() {
            return z + d / 2;
        }
    }

    /**
     * Slot in the 4x4 room grid, each coordinate 0 to 3.
     */
    private record Cell(int x, int z) {
    }

    /**
     * Local corner of a vault and the door cell on its wall next to the anchor room.
     */
    private record VaultPlacement(int vaultX, int vaultZ, int doorX, int doorZ) {
    }

    /**
     * Key bookkeeping for one floor: every locked door and locked chest adds one entry to the
     * required keys, unlocked chests are listed as eligible to hold keys, and the keys assigned to
     * each chosen chest are kept per position.
     */
    private static final class DungeonFloorData {
        private final int floor;
        private final List<BlockPos> generatedDoorPositions = new ArrayList<>();
        /**
         * One entry per lock, so repeated items are expected; its size is the number of keys the
         * floor must hand out.
         */
        private final List<Item> requiredLockKeys = new ArrayList<>();
        private final List<BlockPos> generatedChestPositions = new ArrayList<>();
        /**
         * Unlocked chests requested as key holders, in placement order, which decides the
         * round-robin assignment.
         */
        private final List<BlockPos> keyEligibleChestPositions = new ArrayList<>();
        /**
         * Chests turned into key chests, used by isGeneratedKeyChest and validateKeys.
         */
        private final List<BlockPos> generatedKeyChestPositions = new ArrayList<>();
        /**
         * Insertion order follows the round-robin, so key chests are converted and reported in
         * assignment order.
         */
        private final Map<BlockPos, List<Item>> keyChestKeys = new LinkedHashMap<>();
        private int generatedKeyCount;
        private int normalDoors;
        private int goldDoors;
        private int platinumDoors;
        private int normalChests;
        private int goldChests;
        private int platinumChests;

        private DungeonFloorData(int floor) {
            this.floor = floor;
        }

        /**
         * Unlike addChest there is no duplicate check, so calling it twice for one door counts two
         * locks.
         */
        private void addDoor(BlockPos pos, Item key) {
            generatedDoorPositions.add(pos.immutable());
            requiredLockKeys.add(key);
            if (key == GrandiaItems.GOLDEN_KEY.get()) {
                goldDoors++;
            } else if (key == GrandiaItems.PLATINUM_KEY.get()) {
                platinumDoors++;
            } else {
                normalDoors++;
            }
        }

        /**
         * Records a chest once per position; a locked chest adds its key when first recorded, or
         * when it replaces a position listed as eligible. Example: a silver chest placed at a room
         * centre is eligible, then a platinum chest placed there is found by the world scan, so it
         * leaves the eligible list and one platinum key is required.
         */
        private void addChest(BlockPos pos, Block block, boolean keyEligible) {
            BlockPos immutable = pos.immutable();
            boolean newlyTracked = !generatedChestPositions.contains(immutable);
            if (!generatedChestPositions.contains(immutable)) {
                generatedChestPositions.add(immutable);
            }
            Item lockKey = keyForChestBlock(block);
            // A locked chest replacing an eligible one at the same spot needs its key counted too.
            if (lockKey != null && (newlyTracked || keyEligibleChestPositions.remove(immutable))) {
                requiredLockKeys.add(lockKey);
                if (lockKey == GrandiaItems.GOLDEN_KEY.get()) {
                    goldChests++;
                } else if (lockKey == GrandiaItems.PLATINUM_KEY.get()) {
                    platinumChests++;
                } else {
                    normalChests++;
                }
            }
            // Only unlocked chests requested as key holders join the eligible list, and each
            // position joins once.
            if (keyEligible && lockKey == null && !keyEligibleChestPositions.contains(immutable)) {
                keyEligibleChestPositions.add(immutable);
            }
        }

        /**
         * Compares by identity, which works because registered items are single instances.
         */
        private int requiredKeyCount(Item key) {
            int count = 0;
            for (Item required : requiredLockKeys) {
                if (required == key) count++;
            }
            return count;
        }

        /**
         * Sums a key kind over all key chests, for comparison with requiredKeyCount.
         */
        private int placedKeyCount(Item key) {
            int count = 0;
            for (List<Item> keys : keyChestKeys.values()) {
                for (Item placed : keys) {
                    if (placed == key) count++;
                }
            }
            return count;
        }
    }

    /**
     * Shape of mob_spawn_rules.json as mapped by Gson: one rule group for elites and one for
     * minibosses.
     */
    private static final class MobSpawnRules {
        private SpawnRule elite = new SpawnRule();
        private SpawnRule miniboss = new SpawnRule();
    }

    /**
     * Field names are the JSON keys; each floor field is the spawn chance for that bracket,
     * max_per_floor caps spawns of the tier per generated floor, and disabled_on_boss_floors is
     * read only for minibosses.
     */
    private static class SpawnRule {
        private double floor_1_3;
        private double floor_4_5;
        private double floor_6_10;
        private double floor_11_15;
        private double floor_16_20;
        private double floor_21_25;
        private double floor_26_30;
        private int max_per_floor = 1;
        private boolean disabled_on_boss_floors;
    }

    /**
     * Shape of trap_rules.json: a master switch and trap rules keyed by trap serialized name.
     */
    private static final class TrapRules {
        boolean enabled = true;
        Map<String, TrapRule> types = new LinkedHashMap<>();
    }

    /**
     * A rule missing a field falls back to weight 1 and floor 1 when built through this class's
     * defaults.
     */
    private static final class TrapRule {
        int weight = 1;
        int min_floor = 1;
    }

    /**
     * Counts tier spawns during one spawnFloorMobs call so the per-floor caps can be enforced.
     */
    private static final class MobSpawnCounters {
        private int elite;
        private int miniboss;
    }

    /**
     * Snapshot of required and placed keys, lock counts by kind and the warning list produced by
     * validateKeys.
     */
    public record KeyValidationResult(int normalRequired, int goldRequired, int platinumRequired,
                                      int normalPlaced, int goldPlaced, int platinumPlaced,
                                      int normalDoors, int goldDoors, int platinumDoors,
                                      int normalChests, int goldChests, int platinumChests,
                                      List<String> warnings) {
        public boolean ok() {
            return warnings.isEmpty();
        }
    }

    /**
     * NORMAL, GOLD and PLATINUM vaults get a locked door needing the matching key; CHOICE gets an
     * open doorway and two choice chests.
     */
    public enum VaultType {
        NORMAL,
        GOLD,
        PLATINUM,
        CHOICE
    }

    /**
     * Obstacle kinds for interactive vaults, each built by decorateInteractiveVault around a chest
     * whose type is remembered by position.
     */
    public enum InteractiveRoomType {
        BURN_BARRICADE,
        TRAP_TREASURE,
        ARMORED_GUARD,
        RUNE_LOCK,
        LEVER_GATE,
        CURSED_ALTAR,
        FLOODED_DEW_CACHE,
        COLLAPSED_BRIDGE
    }

    /**
     * Size presets for a floor; constructor values are minimum and maximum room counts, base
     * locked vault count, minimum room size, room size spread, and chances for a common chest, a
     * trap and a gold chest per middle room.
     */
    public enum DungeonProfile {
        SMALL(6, 8, 2, 8, 4, 0.42F, 0.14F, 0.05F),
        MEDIUM(9, 11, 3, 9, 5, 0.58F, 0.20F, 0.09F),
        LARGE(12, 14, 4, 10, 6, 0.72F, 0.27F, 0.14F);

        private final int minRooms;
        private final int maxRooms;
        private final int lockedBase;
        private final int minRoomSize;
        private final int roomSizeVariance;
        private final float commonLootChance;
        private final float trapChance;
        private final float goldChestChance;

        DungeonProfile(int minRooms, int maxRooms, int lockedBase, int minRoomSize, int roomSizeVariance, float commonLootChance, float trapChance, float goldChestChance) {
            this.minRooms = minRooms;
            this.maxRooms = maxRooms;
            this.lockedBase = lockedBase;
            this.minRoomSize = minRoomSize;
            this.roomSizeVariance = roomSizeVariance;
            this.commonLootChance = commonLootChance;
            this.trapChance = trapChance;
            this.goldChestChance = goldChestChance;
        }

        /**
         * Deep floors from 26 lean large: 15% small, 35% medium, 50% large; other floors get 30%
         * small, 48% medium and 22% large.
         */
        static DungeonProfile random(Random random, int floor) {
            float roll = random.nextFloat();
            if (floor >= 26) {
                return roll < 0.15F ? SMALL : roll < 0.50F ? MEDIUM : LARGE;
            }
            return roll < 0.30F ? SMALL : roll < 0.78F ? MEDIUM : LARGE;
        }

        int minRooms() { return minRooms; }
        int maxRooms() { return maxRooms; }
        /**
         * Room count spread, never negative, so random.nextInt(variance + 1) always has a positive
         * bound.
         */
        int roomVariance() { return Math.max(0, maxRooms - minRooms); }
        int minRoomSize() { return minRoomSize; }
        int roomSizeVariance() { return roomSizeVariance; }
        float commonLootChance() { return commonLootChance; }
        float trapChance() { return trapChance; }
        float goldChestChance() { return goldChestChance; }
        /**
         * Base plus a random extra: SMALL 2 to 3, MEDIUM 3 to 5, LARGE 4 to 7.
         */
        int lockedRooms(Random random) { return lockedBase + random.nextInt(this == SMALL ? 2 : this == MEDIUM ? 3 : 4); }
        /**
         * At least 2, otherwise the base plus 0 or 1, e.g. 3 to 4 for MEDIUM.
         */
        int keyRooms(Random random) { return Math.max(2, lockedBase + random.nextInt(2)); }
        /**
         * Base by size plus half the floor number capped at 8 plus a random extra; MEDIUM on floor
         * 12 gives 5 + 6 + 0..3, so 11 to 14 mobs.
         */
        int mobCount(int floor, Random random) {
            int base = switch (this) {
                case SMALL -> 3;
                case MEDIUM -> 5;
                case LARGE -> 7;
            };
            return base + Math.min(8, floor / 2) + random.nextInt(this == LARGE ? 5 : this == MEDIUM ? 4 : 3);
        }
    }
}
