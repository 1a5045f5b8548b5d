// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.lwjgl.glfw.GLFW;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.GrandiaDungeonsClient;
import ru.rensafen.dungeons.network.OpenGrandiaInventoryPayload;

/**
 * The host example: does NeoForge's part in loading the mod (paths, buses, the mod classes, the
 * event subscribers found by scanning, the registration and setup events), then runs a server
 * with one level and one player, "Player", and the client playing that player in the same
 * process. Lines from standard input are what the player does; what the player is told is printed.
 *
 * <p>For tests: {@code HostExample host = HostExample.start(runDir); String out = host.run("/grandia ...");}
 * The mod can be loaded once per JVM, so start() returns the same host when called again.
 */
public final class HostExample {
    public static final String MODID = GrandiaDungeons.MODID;
    /** The vanilla holder classes whose constants register themselves when loaded. */
    private static final String[] VANILLA_HOLDERS = {
        "net.minecraft.sounds.SoundEvents",
        "net.minecraft.world.effect.MobEffects",
        "net.minecraft.world.entity.ai.attributes.Attributes",
        "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items",
        "net.minecraft.world.entity.EntityType",
        "net.minecraft.world.item.CreativeModeTabs",
        "net.minecraft.world.item.enchantment.Enchantments",
        "net.minecraft.core.particles.ParticleTypes",
        "net.minecraft.core.component.DataComponents",
        "net.minecraft.world.damagesource.DamageTypes",
        "net.minecraft.world.entity.npc.VillagerProfession",
        "net.minecraft.world.entity.npc.VillagerType",
    };
    private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD);
    /** The game's own HUD layers, in draw order. */
    private static final List<ResourceLocation> VANILLA_LAYERS = List.of(
        VanillaGuiLayers.HOTBAR, VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL,
        VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH, VanillaGuiLayers.EXPERIENCE_LEVEL);

    private static HostExample instance;

    private final Path runDir;
    private final IEventBus modBus;
    private final IEventBus gameBus = NeoForge.EVENT_BUS;
    private final StringBuilder out = new StringBuilder();
    private final StringBuilder summary = new StringBuilder();
    private final RegisterMenuScreensEvent screens = new RegisterMenuScreensEvent();
    private final RegisterGuiLayersEvent guiLayers = new RegisterGuiLayersEvent();
    private final Map<LivingEntity, Map<EquipmentSlot, Applied>> equipment = new WeakHashMap<>();
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private LocalPlayer localPlayer;
    private final Minecraft minecraft = Minecraft.getInstance();
    private AbstractContainerMenu seenServerMenu;
    private AbstractContainerMenu clientMenu;
    private boolean reportedDeath;
    private double mouseX = -1;
    private double mouseY = -1;
    private List<SoundInstance> heard = List.of();

    /** The modifiers the host put on an entity for the stack in one equipment slot. */
    private record Applied(ItemStack stack, List<Map.Entry<Holder<Attribute>, ResourceLocation>> modifiers) {
    }

    private HostExample(Path runDir) {
        this.runDir = runDir;
        this.modBus = BusBuilder.builder().build();
    }

    public static void main(String[] args) throws IOException {
        Path run = Path.of(args.length > 0 ? args[0] : "run");
        HostExample host = start(run);
        System.out.print(host.summary());
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Input from a file or a pipe is echoed, so the transcript reads like a session.
        boolean echo = System.console() == null;
        for (String line; (line = in.readLine()) != null; ) {
            if (echo && !line.isBlank()) {
                System.out.println("$ " + line);
            }
            if (line.trim().equals("quit")) {
                break;
            }
            System.out.print(host.run(line));
            System.out.flush();
        }
        System.out.print(host.stop());
        System.out.flush();
    }

    /** Loads the mod as the host does, then starts the server and logs the player in. Once per JVM. */
    public static synchronized HostExample start(Path runDir) {
        if (instance != null) {
            if (!instance.runDir.toAbsolutePath().normalize().equals(runDir.toAbsolutePath().normalize())) {
                throw new IllegalStateException("The mod is already loaded with run folder " + instance.runDir);
            }
            return instance;
        }
        HostExample host = new HostExample(runDir);
        host.load();
        host.startServer();
        instance = host;
        return host;
    }

    // ---------------------------------------------------------------- loading

    private void load() {
        try {
            Files.createDirectories(runDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FMLPaths.setGameDir(runDir);
        for (String holder : VANILLA_HOLDERS) {
            try {
                Class.forName(holder, true, HostExample.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // not part of the stand-in
            }
        }

        // The mod classes: the common one, and as the client, the client one.
        ModContainer container = new ModContainer(MODID);
        new GrandiaDungeons(modBus, container);
        new GrandiaDungeonsClient(container);

        // The automatic subscribers, as the loader finds them: class files naming the annotation.
        List<ModScan.ClassFile> classes = ModScan.classesOf(GrandiaDungeons.class);
        int onModBus = 0;
        int onGameBus = 0;
        List<Class<?>> payloadClasses = new ArrayList<>();
        for (ModScan.ClassFile file : classes) {
            if (file.mentions(EventBusSubscriber.class)) {
                Class<?> type = ModScan.load(file.name());
                EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
                // This process is the physical client (with its own server), so client-only
                // subscribers are registered too; a dedicated server would skip them.
                if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(MODID)) && Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
                    if (sub.bus() == EventBusSubscriber.Bus.MOD) {
                        modBus.register(type);
                        onModBus++;
                    } else {
                        gameBus.register(type);
                        onGameBus++;
                    }
                }
            }
            if (file.mentions(CustomPacketPayload.class)) {
                Class<?> type = ModScan.load(file.name());
                if (CustomPacketPayload.class.isAssignableFrom(type) && !type.isInterface()) {
                    payloadClasses.add(type);
                }
            }
        }

        // Registration, common setup (its queued work runs after), payloads, the client's registrations.
        RegisterEvent.postAll(modBus);
        FMLCommonSetupEvent setup = modBus.post(new FMLCommonSetupEvent());
        setup.runEnqueuedWork();
        modBus.post(new RegisterPayloadHandlersEvent());
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(screens);
        modBus.post(guiLayers);
        modBus.post(new RegisterItemDecorationsEvent());

        int toServer = 0;
        int toClient = 0;
        for (Class<?> type : payloadClasses) {
            CustomPacketPayload.Type<?> id = payloadType(type);
            if (id != null && PayloadRegistry.isRegistered(true, id)) {
                toServer++;
            }
            if (id != null && PayloadRegistry.isRegistered(false, id)) {
                toClient++;
            }
        }
        Path configDir = FMLPaths.CONFIGDIR.get().resolve(MODID);
        int configFiles = 0;
        if (Files.isDirectory(configDir)) {
            try (Stream<Path> list = Files.list(configDir)) {
                configFiles = (int) list.filter(p -> p.toString().endsWith(".json")).count();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        summary.append("Loaded ").append(MODID).append(": ")
            .append(count(BuiltInRegistries.BLOCK)).append(" blocks, ")
            .append(count(BuiltInRegistries.ITEM)).append(" items, ")
            .append(count(BuiltInRegistries.SOUND_EVENT)).append(" sounds, ")
            .append(count(BuiltInRegistries.CREATIVE_MODE_TAB)).append(" creative tabs, ")
            .append(count(BuiltInRegistries.MENU)).append(" menus\n");
        summary.append("Subscribers: ").append(onModBus).append(" on the mod bus, ").append(onGameBus).append(" on the game bus\n");
        summary.append("Payloads: ").append(toServer + toClient).append(" (").append(toServer).append(" to the server, ")
            .append(toClient).append(" to the client)\n");
        summary.append("Config: ").append(configFiles).append(" files in ").append(configDir).append('\n');
        summary.append("Client: ").append(keys.getMappings().size()).append(" key mappings, ")
            .append(screens.getScreens().size()).append(" menu screens, ")
            .append(guiLayers.getLayers().size()).append(" GUI layers, ")
            .append(RegisterItemDecorationsEvent.getDecorators().size()).append(" item decorators\n");
    }

    private static int count(Registry<?> registry) {
        int n = 0;
        for (ResourceLocation id : registry.keySet()) {
            if (id.getNamespace().equals(MODID)) {
                n++;
            }
        }
        return n;
    }

    private static CustomPacketPayload.Type<?> payloadType(Class<?> type) {
        try {
            Field field = type.getField("TYPE");
            if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof CustomPacketPayload.Type<?> t) {
                return t;
            }
        } catch (ReflectiveOperationException ignored) {
            // not a payload with a TYPE
        }
        return null;
    }

    // ---------------------------------------------------------------- the server and the client

    private void startServer() {
        installHooks();
        // No ServerAboutToStartEvent, ServerStartingEvent or ServerStartedEvent is posted around
        // this start; NeoForge posts all three while a server starts.
        server = new MinecraftServer();
        gameBus.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        summary.append("Commands: /grandia ")
            .append(server.getCommands().getDispatcher().getRoot().getChild("grandia") != null ? "registered" : "NOT registered").append('\n');
        level = new ServerLevel(server);
        server.addLevel(level);

        GameProfile profile = new GameProfile(java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        player = new ServerPlayer(level, profile);
        BlockPos spawn = level.getSharedSpawnPos();
        // The player stands at the centre of the spawn block; the game usually places a new player
        // at a random spot within the spawnRadius game rule around it.
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);

        // The client joins: its player, its view of the level, its game mode linked to this server.
        localPlayer = new LocalPlayer(level, profile);
        minecraft.player = localPlayer;
        minecraft.level = level;
        minecraft.eventBus = gameBus;
        minecraft.gameMode = new MultiPlayerGameMode(new ServerLink());
        PacketDistributor.setServerPlayer(() -> player);
        PacketDistributor.setClientPlayer(() -> localPlayer);

        server.getPlayerList().addPlayer(player);
        level.addFreshEntity(player);
        syncClient();
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        afterAction();
        summary.append(player.getName().getString()).append(" joined the game\n");
        summary.append(takeOutput());
        if (minecraft.screen != null) {
            summary.append("[screen ").append(screenName(minecraft.screen)).append("]\n");
        }
    }

    /** The player logs out and the server stops. */
    public String stop() {
        gameBus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        // ServerStoppingEvent is not posted first; NeoForge posts it before the server shuts down
        // and ServerStoppedEvent after.
        gameBus.post(new ServerStoppedEvent());
        return takeOutput();
    }

    /** Where the game calls into NeoForge: messages, entity joins, damage, death, healing. */
    private void installHooks() {
        Player.messageSink = (target, message, overlay) -> {
            if (target == player || target == localPlayer) {
                out.append(overlay ? "[action bar] " : "").append(message.getString()).append('\n');
            }
        };
        Level.joinHook = (entity, lvl) -> !canceled(gameBus.post(new EntityJoinLevelEvent(entity, lvl)));
        // A sound reaches the player within 16 blocks (farther when louder) unless the player was excepted.
        Level.soundHook = (lvl, except, x, y, z, sound, volume) -> {
            double range = 16.0 * Math.max(1.0F, volume);
            if (except != player && lvl == player.level() && player.distanceToSqr(x, y, z) <= range * range) {
                out.append("[sound ").append(sound.getLocation()).append("]\n");
            }
        };
        LivingEntity.hooks = new LivingEntity.Hooks() {
            @Override
            public float onHurt(LivingEntity entity, DamageSource source, float amount) {
                LivingIncomingDamageEvent incoming = gameBus.post(new LivingIncomingDamageEvent(entity, source, amount));
                if (canceled(incoming)) {
                    return 0;
                }
                amount = incoming.getAmount();
                Map<EquipmentSlot, ItemStack> armor = new EnumMap<>(EquipmentSlot.class);
                for (EquipmentSlot slot : ARMOR_SLOTS) {
                    if (!entity.getItemBySlot(slot).isEmpty()) {
                        armor.put(slot, entity.getItemBySlot(slot));
                    }
                }
                if (!armor.isEmpty() && amount > 0) {
                    // Worn armour wears down; the stand-in's stacks keep no durability, so only the event is posted.
                    gameBus.post(new ArmorHurtEvent(entity, armor, amount));
                }
                // The amount reaches LivingDamageEvent.Pre with nothing taken off for armour or
                // the resistance effect; the game applies those reductions before Pre.
                LivingDamageEvent.Pre pre = gameBus.post(new LivingDamageEvent.Pre(entity, source, amount));
                amount = pre.getNewDamage();
                if (amount > 0) {
                    gameBus.post(new LivingDamageEvent.Post(entity, source, amount));
                }
                return amount;
            }

            @Override
            public boolean onDeath(LivingEntity entity, DamageSource source) {
                if (canceled(gameBus.post(new LivingDeathEvent(entity, source)))) {
                    return true;
                }
                dropDeathLoot(entity, source);
                return false;
            }

            @Override
            public float onHeal(LivingEntity entity, float amount) {
                LivingHealEvent heal = gameBus.post(new LivingHealEvent(entity, amount));
                return canceled(heal) ? 0 : heal.getAmount();
            }
        };
    }

    /** A death's drops: a player's whole inventory, nothing for mobs (no loot tables here); listeners may change them. */
    private void dropDeathLoot(LivingEntity entity, DamageSource source) {
        if (!(entity.level() instanceof ServerLevel lvl)) {
            return;
        }
        List<ItemEntity> drops = new ArrayList<>();
        if (entity instanceof Player dead) {
            Inventory inv = dead.getInventory();
            // Every slot is emptied with no keepInventory check and no removal of items with Curse
            // of Vanishing; the game skips the drop under that rule and destroys such items first.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.removeItemNoUpdate(i);
                if (!stack.isEmpty()) {
                    // Drops start one block above the feet with no motion; the game spawns them
                    // just below the player's eyes and throws each in a random direction.
                    ItemEntity item = new ItemEntity(lvl, dead.getX(), dead.getY() + 1.0, dead.getZ(), stack);
                    item.setPickUpDelay(40);
                    drops.add(item);
                }
            }
        }
        LivingDropsEvent event = gameBus.post(new LivingDropsEvent(entity, source, drops));
        if (!canceled(event)) {
            for (ItemEntity item : event.getDrops()) {
                lvl.addFreshEntity(item);
            }
        }
    }

    private static boolean dead(LivingEntity entity) {
        return entity.getHealth() <= 0.0F;
    }

    private static boolean canceled(Event event) {
        return event instanceof ICancellableEvent c && c.isCanceled();
    }

    /** The client's actions on menus, applied to the server player's open menu. */
    private final class ServerLink implements MultiPlayerGameMode.ServerLink {
        @Override
        public void buttonClick(int containerId, int buttonId) {
            AbstractContainerMenu menu = player.containerMenu;
            if (menu != null && menu.containerId == containerId && menu.stillValid(player)) {
                if (menu.clickMenuButton(player, buttonId)) {
                    menu.broadcastChanges();
                }
            }
        }

        @Override
        public void slotClick(int containerId, int slotId, int mouseButton, ClickType clickType) {
            AbstractContainerMenu menu = player.containerMenu;
            if (menu != null && menu.containerId == containerId && menu.stillValid(player)) {
                if (slotId < -1 && slotId != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE || slotId >= menu.slots.size()) {
                    return;
                }
                menu.clicked(slotId, mouseButton, clickType, player);
                menu.broadcastChanges();
            }
        }

        @Override
        public void closeContainer(int containerId) {
            AbstractContainerMenu menu = player.containerMenu;
            if (menu != null && menu.containerId == containerId) {
                closeServerMenu();
            }
        }
    }

    /** The Close event follows in afterAction, which sees the menu gone. */
    private void closeServerMenu() {
        player.closeContainer();
    }

    /**
     * What the connection carries after each action and tick: menus opened or closed by the
     * server, the contents of the open menu, and the player's own state on the client.
     */
    private void afterAction() {
        updateEquipment(player);
        AbstractContainerMenu serverMenu = player.containerMenu;
        if (serverMenu != seenServerMenu) {
            AbstractContainerMenu previous = seenServerMenu;
            seenServerMenu = serverMenu;
            if (previous != null) {
                // Closed (by the client, by the mod, or by openMenu opening another one).
                gameBus.post(new PlayerContainerEvent.Close(player, previous));
            }
            if (serverMenu == null) {
                clientMenu = null;
                localPlayer.containerMenu = null;
                if (minecraft.screen instanceof AbstractContainerScreen<?>) {
                    minecraft.setScreen(null);
                }
            } else {
                openClientMenu(serverMenu);
            }
        }
        syncClient();
    }

    /** The client side of an opened menu: the menu built from its type and the extra data, and its screen. */
    private void openClientMenu(AbstractContainerMenu serverMenu) {
        MenuType<?> type = serverMenu.getType();
        RegistryFriendlyByteBuf data = player.lastMenuData != null ? player.lastMenuData : new RegistryFriendlyByteBuf(Unpooled.buffer());
        player.lastMenuData = null;
        if (type == null) {
            out.append("[host] the server opened a menu without a type: ").append(serverMenu.getClass().getSimpleName()).append('\n');
            return;
        }
        clientMenu = type.create(serverMenu.containerId, localPlayer.getInventory(), data);
        localPlayer.containerMenu = clientMenu;
        Screen screen = screens.createScreen(type, clientMenu, localPlayer.getInventory(), menuTitle());
        if (screen != null) {
            minecraft.setScreen(screen);
        } else {
            out.append("[host] no screen registered for ").append(BuiltInRegistries.MENU.getKey(type)).append('\n');
        }
    }

    /** The title the server gave the menu (the provider's display name). */
    private Component menuTitle() {
        return player.lastMenuTitle != null ? player.lastMenuTitle : Component.empty();
    }

    /** Copies the server player's state that the game sends to its client. */
    private void syncClient() {
        Inventory from = player.getInventory();
        Inventory to = localPlayer.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            to.setItem(i, from.getItem(i).copy());
        }
        to.selected = from.selected;
        localPlayer.moveTo(player.getX(), player.getY(), player.getZ());
        localPlayer.setYRot(player.getYRot());
        // Every attribute found in Attributes is copied; the game sends its client only the
        // attributes marked as client-syncable.
        for (Holder<Attribute> attribute : attributeHolders()) {
            AttributeInstance a = player.getAttribute(attribute);
            AttributeInstance b = localPlayer.getAttribute(attribute);
            if (a == null || b == null) {
                continue;
            }
            b.setBaseValue(a.getBaseValue());
            for (AttributeModifier m : new ArrayList<>(b.getModifiers())) {
                b.removeModifier(m.id());
            }
            for (AttributeModifier m : a.getModifiers()) {
                b.addOrUpdateTransientModifier(m);
            }
        }
        localPlayer.setHealth(player.getHealth());
        localPlayer.removeAllEffects();
        for (MobEffectInstance effect : player.getActiveEffects()) {
            localPlayer.addEffect(new MobEffectInstance(effect));
        }
        AbstractContainerMenu serverMenu = player.containerMenu;
        if (serverMenu != null && clientMenu != null && serverMenu == seenServerMenu) {
            int n = Math.min(serverMenu.slots.size(), clientMenu.slots.size());
            for (int i = 0; i < n; i++) {
                clientMenu.slots.get(i).set(serverMenu.slots.get(i).getItem().copy());
            }
            clientMenu.setCarried(serverMenu.getCarried().copy());
        }
    }

    private static List<Holder<Attribute>> attributeHolders;

    @SuppressWarnings("unchecked")
    private static List<Holder<Attribute>> attributeHolders() {
        if (attributeHolders == null) {
            List<Holder<Attribute>> list = new ArrayList<>();
            for (Field f : Attributes.class.getFields()) {
                try {
                    if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof Holder<?> h) {
                        list.add((Holder<Attribute>) h);
                    }
                } catch (IllegalAccessException ignored) {
                    // public fields only
                }
            }
            attributeHolders = list;
        }
        return attributeHolders;
    }

    /**
     * The attribute modifiers of what the entity wears and holds: the stack's own and those
     * listeners add through ItemAttributeModifierEvent, updated when a slot's stack changes.
     */
    private void updateEquipment(LivingEntity entity) {
        Map<EquipmentSlot, Applied> applied = equipment.computeIfAbsent(entity, e -> new EnumMap<>(EquipmentSlot.class));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = entity.getItemBySlot(slot);
            Applied before = applied.get(slot);
            if (before != null && ItemStack.isSameItemSameComponents(before.stack(), now) && before.stack().getCount() == now.getCount()) {
                continue;
            }
            if (before != null) {
                for (Map.Entry<Holder<Attribute>, ResourceLocation> m : before.modifiers()) {
                    AttributeInstance instance = entity.getAttribute(m.getKey());
                    if (instance != null) {
                        instance.removeModifier(m.getValue());
                    }
                }
            }
            List<Map.Entry<Holder<Attribute>, ResourceLocation>> added = new ArrayList<>();
            if (!now.isEmpty()) {
                // The stack's own modifiers count in its slot: armour where it is worn, anything else in the main hand.
                EquipmentSlot own = now.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
                List<Map.Entry<Holder<Attribute>, AttributeModifier>> mods = new ArrayList<>();
                if (slot == own) {
                    // The entry's own slot group is not consulted here; the game applies each
                    // entry in the slots its group covers, whatever kind of item carries it.
                    for (ItemAttributeModifiers.Entry e : now.getAttributeModifiers().modifiers()) {
                        mods.add(Map.entry(e.attribute(), e.modifier()));
                    }
                }
                for (ItemAttributeModifierEvent.Added a : gameBus.post(new ItemAttributeModifierEvent(now)).getAddedModifiers()) {
                    if (covers(a.slot(), slot)) {
                        mods.add(Map.entry(a.attribute(), a.modifier()));
                    }
                }
                for (Map.Entry<Holder<Attribute>, AttributeModifier> m : mods) {
                    AttributeInstance instance = entity.getAttribute(m.getKey());
                    if (instance != null) {
                        instance.addOrUpdateTransientModifier(m.getValue());
                        added.add(Map.entry(m.getKey(), m.getValue().id()));
                    }
                }
            }
            // No LivingEquipmentChangeEvent is posted for a changed slot; NeoForge posts one for
            // each slot whose stack changes.
            applied.put(slot, new Applied(now.copy(), added));
        }
    }

    private static boolean covers(EquipmentSlotGroup group, EquipmentSlot slot) {
        return switch (group) {
            case ANY -> true;
            case HAND -> slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
            case ARMOR -> ARMOR_SLOTS.contains(slot);
            default -> group.name().equals(slot.name());
        };
    }

    // ---------------------------------------------------------------- the console

    /** The startup summary: what was registered, and what the player was told on joining. */
    public String summary() {
        return summary.toString();
    }

    /** Runs one console line and returns what it printed. */
    public String run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return "";
        }
        Screen screenBefore = minecraft.screen;
        try {
            if (text.startsWith("/")) {
                server.getCommands().performPrefixedCommand(commandSource(), text);
            } else {
                verb(text.split("\\s+"));
            }
            afterAction();
        } catch (Usage e) {
            out.append(e.getMessage()).append('\n');
        } catch (RuntimeException | LinkageError e) {
            out.append("[host] error: ").append(e).append('\n');
            e.printStackTrace();
        }
        if (minecraft.screen != screenBefore) {
            out.append(minecraft.screen == null ? "[screen closed]" : "[screen " + screenName(minecraft.screen) + "]").append('\n');
        }
        if (dead(player) && !reportedDeath) {
            reportedDeath = true;
            out.append("[you died]\n");
        }
        return takeOutput();
    }

    private String takeOutput() {
        String s = out.toString();
        out.setLength(0);
        return s;
    }

    private CommandSourceStack commandSource() {
        return new CommandSourceStack(server, player, 2, (message, failure) -> out.append(message.getString()).append('\n'));
    }

    private void verb(String[] a) {
        String v = a[0].toLowerCase(Locale.ROOT);
        switch (v) {
            case "help" -> out.append(HELP);
            case "give" -> give(a);
            case "select", "hold" -> select(intArg(a, 1));
            case "use" -> {
                requireNoScreen();
                useItem();
            }
            case "useon" -> {
                requireNoScreen();
                useOn(new BlockPos(intArg(a, 1), intArg(a, 2), intArg(a, 3)));
            }
            case "interact" -> {
                requireNoScreen();
                interact(target(a, false));
            }
            case "attack", "kill" -> {
                requireNoScreen();
                attack(target(a, true), v.equals("kill"));
            }
            case "entities" -> listEntities();
            case "spawn" -> spawn(a);
            case "walk" -> walk(intArg(a, 1), intArg(a, 2), intArg(a, 3));
            case "break" -> {
                requireNoScreen();
                breakBlock(new BlockPos(intArg(a, 1), intArg(a, 2), intArg(a, 3)));
            }
            case "block" -> {
                BlockPos pos = new BlockPos(intArg(a, 1), intArg(a, 2), intArg(a, 3));
                out.append(pos.getX()).append(' ').append(pos.getY()).append(' ').append(pos.getZ()).append(": ").append(level.getBlockState(pos)).append('\n');
            }
            case "items" -> listItems();
            case "inv" -> PacketDistributor.sendToServer(new OpenGrandiaInventoryPayload());
            case "click" -> {
                requireMenu();
                minecraft.gameMode.handleInventoryButtonClick(clientMenu.containerId, intArg(a, 1));
            }
            case "slot" -> {
                requireMenu();
                boolean shift = a.length > 2 && a[a.length - 1].equalsIgnoreCase("shift");
                int button = a.length > 2 && !a[2].equalsIgnoreCase("shift") ? intArg(a, 2) : 0;
                minecraft.gameMode.handleInventoryMouseClick(clientMenu.containerId, intArg(a, 1), button, shift ? ClickType.QUICK_MOVE : ClickType.PICKUP, localPlayer);
            }
            case "mouse" -> {
                requireScreen();
                moveMouse(numArg(a, 1), numArg(a, 2));
                // Only the press reaches the screen; in the game mouseReleased follows when the
                // button is let go, so anything acting on release does not run here.
                minecraft.screen.mouseClicked(mouseX, mouseY, a.length > 3 ? intArg(a, 3) : 0);
            }
            case "hover" -> moveMouse(numArg(a, 1), numArg(a, 2));
            case "key" -> pressKey(arg(a, 1));
            case "tick" -> tick(a.length > 1 ? intArg(a, 1) : 1);
            case "die" -> player.kill();
            case "respawn" -> respawn();
            case "screen" -> printScreen();
            case "hud" -> printHud();
            default -> out.append("Unknown action '").append(a[0]).append("' (try help)\n");
        }
    }

    private static final String HELP = String.join("\n",
        "/<command>              run a command as Player (permission level 2)",
        "give <item> [count]     put items in the inventory (ids without namespace: minecraft, then " + MODID + ")",
        "select|hold <1-9>       select a hotbar slot",
        "items                   list the inventory",
        "use                     use the held item (right click in the air)",
        "useon <x> <y> <z>       right click a block",
        "walk <x> <y> <z>        walk to a position (stepping on the block below)",
        "block <x> <y> <z>       show a block",
        "break <x> <y> <z>       break a block",
        "entities                list the entities near the player (#id)",
        "spawn <type> [x y z]    spawn an entity (at the player by default)",
        "interact <id|nearest>   right click an entity",
        "attack <id|nearest>     hit an entity with the held item",
        "kill <id|nearest>       hit an entity until it dies",
        "inv                     open the Grandia inventory",
        "click <button>          press a button of the open menu",
        "slot <index> [button] [shift]  click a slot of the open menu",
        "mouse <x> <y> [button]  click the open screen at GUI coordinates (480x270)",
        "hover <x> <y>           move the mouse",
        "key <name>              press a key (u, m, b, e, q, f, esc, 1-9, alt+1..alt+6), then a client tick",
        "tick [n]                run n game ticks",
        "die | respawn           die, come back",
        "screen                  show what the open screen draws",
        "hud                     show what the world's last stage and the HUD layers draw",
        "quit                    leave",
        "");

    // ---------------------------------------------------------------- verbs

    private void give(String[] a) {
        Item item = findItem(arg(a, 1));
        int count = a.length > 2 ? intArg(a, 2) : 1;
        int left = count;
        ItemStack shown = new ItemStack(item);
        while (left > 0) {
            int n = Math.min(left, Math.max(1, shown.getMaxStackSize()));
            ItemStack stack = new ItemStack(item, n);
            left -= n;
            if (!player.getInventory().add(stack) || !stack.isEmpty()) {
                ItemEntity dropped = player.drop(stack, false);
                if (dropped != null) {
                    dropped.setPickUpDelay(0);
                    dropped.setTarget(player.getUUID());
                }
            }
        }
        out.append("Gave ").append(count).append(" [").append(shown.getHoverName().getString()).append("] to ")
            .append(player.getName().getString()).append('\n');
    }

    private static Item findItem(String name) {
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null) {
            throw new Usage("Invalid item id: " + name);
        }
        if (!BuiltInRegistries.ITEM.containsKey(id) && !name.contains(":")) {
            id = ResourceLocation.fromNamespaceAndPath(MODID, name);
        }
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new Usage("Unknown item '" + name + "'");
        }
        return BuiltInRegistries.ITEM.get(id);
    }

    private void select(int slot) {
        if (slot < 1 || slot > 9) {
            throw new Usage("Hotbar slots are 1 to 9");
        }
        player.getInventory().selected = slot - 1;
    }

    private void listItems() {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty()) {
                out.append(i).append(i == inv.selected ? "* " : "  ").append(describe(stack)).append('\n');
            }
        }
        if (player.containerMenu != null && !player.containerMenu.getCarried().isEmpty()) {
            out.append("carried: ").append(describe(player.containerMenu.getCarried())).append('\n');
        }
    }

    private static String describe(ItemStack stack) {
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " \"" + stack.getHoverName().getString() + "\"";
    }

    /** Right click in the air: the event, then the item's use; the hand gets the stack the use returned. */
    private void useItem() {
        // Only the main hand is tried; the game tries the off hand as well when the main hand's
        // use does nothing.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return;
        }
        // No cooldown is checked before this event; the game refuses the use while the held item
        // is on cooldown.
        PlayerInteractEvent.RightClickItem event = gameBus.post(new PlayerInteractEvent.RightClickItem(player, stack));
        if (event.isCanceled()) {
            return;
        }
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        ItemStack after = result.getObject();
        if (after != stack || after.getCount() != count) {
            player.setItemInHand(hand, after == null || after.isEmpty() ? ItemStack.EMPTY : after);
        }
    }

    /** Right click on a block: the event, then the block's own use; if nothing happened, the held item's use. */
    private void useOn(BlockPos pos) {
        PlayerInteractEvent.RightClickBlock event = gameBus.post(new PlayerInteractEvent.RightClickBlock(player, pos));
        if (event.isCanceled()) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), Direction.UP, pos, false);
        // Only the block's use without an item runs before the fallback; the game first tries the
        // block's use with the held item and, after this, the item's own use on the block.
        InteractionResult result = state.useWithoutItem(level, player, hit);
        if (result != InteractionResult.SUCCESS && result != InteractionResult.CONSUME) {
            useItem();
        }
    }

    /** Breaking a block: the event, then the block is removed unless a listener cancelled it. */
    private void breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!gameBus.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            // The block just becomes air, with no loot dropped and no wear on the tool, both of
            // which the game applies when a survival player breaks a block.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    private void interact(Entity target) {
        // Only the event is posted; in the game the entity's own interact and the held item's use
        // on it follow unless the event is cancelled.
        gameBus.post(new PlayerInteractEvent.EntityInteract(player, target));
    }

    /** A left click on an entity (which the client may take for a potion throw); kill repeats the hit until it dies. */
    private void attack(Entity target, boolean untilDead) {
        InputEvent.MouseButton.Pre click = gameBus.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0));
        if (click.isCanceled()) {
            return;
        }
        InputEvent.InteractionKeyMappingTriggered key = gameBus.post(new InputEvent.InteractionKeyMappingTriggered(minecraft.options.keyAttack, InteractionHand.MAIN_HAND));
        if (key.isCanceled()) {
            return;
        }
        for (int i = 0; i < (untilDead ? 100 : 1) && target.isAlive(); i++) {
            // Damage is the bare attack-damage attribute and no AttackEntityEvent is posted; the
            // game's Player.attack posts that event and scales damage by the attack cooldown,
            // adding critical and enchantment bonuses.
            float damage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
            target.hurt(player.damageSources().playerAttack(player), untilDead ? Math.max(damage, Float.MAX_VALUE) : damage);
        }
        if (target instanceof LivingEntity living) {
            out.append(describe(living)).append('\n');
        }
    }

    private Entity target(String[] a, boolean living) {
        String which = arg(a, 1);
        if (which.equalsIgnoreCase("nearest")) {
            Entity best = null;
            for (Entity e : level.getAllEntities()) {
                if (e == player || living && !(e instanceof LivingEntity) || e instanceof ItemEntity && !living) {
                    continue;
                }
                if (best == null || e.distanceToSqr(player) < best.distanceToSqr(player)) {
                    best = e;
                }
            }
            if (best == null) {
                throw new Usage("No entity nearby");
            }
            return best;
        }
        int id;
        try {
            id = Integer.parseInt(which.startsWith("#") ? which.substring(1) : which);
        } catch (NumberFormatException ex) {
            throw new Usage("Not an entity id: " + which + " (see entities)");
        }
        Entity e = level.getEntity(id);
        if (e == null || e.isRemoved()) {
            throw new Usage("No entity #" + which);
        }
        return e;
    }

    private void listEntities() {
        List<Entity> list = new ArrayList<>();
        level.getAllEntities().forEach(list::add);
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));
        for (Entity e : list) {
            out.append(describe(e)).append('\n');
        }
    }

    private String describe(Entity e) {
        StringBuilder sb = new StringBuilder("#").append(e.getId()).append(' ')
            .append(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())).append(" \"").append(e.getName().getString()).append('"')
            .append(String.format(Locale.ROOT, " at %.1f %.1f %.1f (%.1f away)", e.getX(), e.getY(), e.getZ(), Math.sqrt(e.distanceToSqr(player))));
        if (e instanceof LivingEntity l) {
            sb.append(String.format(Locale.ROOT, ", health %.1f/%.1f", l.getHealth(), l.getMaxHealth()));
            if (dead(l)) {
                sb.append(", dead");
            }
        }
        if (e instanceof ItemEntity item) {
            sb.append(", ").append(describe(item.getItem()));
        }
        if (!e.getTags().isEmpty()) {
            sb.append(", tags ").append(e.getTags());
        }
        return sb.toString();
    }

    private void spawn(String[] a) {
        ResourceLocation id = ResourceLocation.tryParse(arg(a, 1));
        if (id == null) {
            throw new Usage("Invalid entity type id: " + a[1]);
        }
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            throw new Usage("Unknown entity type '" + a[1] + "'");
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        // The entity gets no finalizeSpawn call, which the game's summon command makes for mobs,
        // so random spawn equipment is not given.
        Entity e = type.create(level);
        if (e == null) {
            throw new Usage("Can't spawn " + id);
        }
        if (a.length > 4) {
            e.moveTo(numArg(a, 2), numArg(a, 3), numArg(a, 4));
        } else {
            e.moveTo(player.getX(), player.getY(), player.getZ());
        }
        if (level.addFreshEntity(e)) {
            out.append("Summoned ").append(describe(e)).append('\n');
        }
    }

    /** Moves the player; the block walked onto learns of it. */
    private void walk(int x, int y, int z) {
        // The player is placed at the target directly; in the game stepOn is called as an entity
        // moves over a block, so blocks on the way would be stepped on too.
        player.moveTo(x + 0.5, y, z + 0.5);
        BlockPos below = new BlockPos(x, y - 1, z);
        BlockState state = level.getBlockState(below);
        state.getBlock().stepOn(level, below, state, player);
    }

    private void respawn() {
        if (!dead(player)) {
            throw new Usage("Player is not dead");
        }
        closeServerMenu();
        // The same player object is revived and no PlayerEvent.Clone is posted; the game builds a
        // new ServerPlayer on respawn and NeoForge posts Clone for it.
        player.respawn();
        BlockPos spawn = level.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        reportedDeath = false;
        gameBus.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    /** n game ticks: the level with its entities, the player, items picked up, then the client's tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            level.tick();
            for (Entity e : level.getAllEntities()) {
                if (e instanceof LivingEntity living && !(e instanceof Player)) {
                    updateEquipment(living);
                }
                // Only the Post events are posted in each tick; NeoForge also posts
                // EntityTickEvent.Pre, PlayerTickEvent.Pre, LevelTickEvent.Pre and
                // ClientTickEvent.Pre before the matching ticks.
                gameBus.post(new EntityTickEvent.Post(e));
            }
            if (!dead(player)) {
                touchItems();
            }
            gameBus.post(new PlayerTickEvent.Post(player));
            gameBus.post(new LevelTickEvent.Post(level));
            afterAction();
            clientTick();
        }
    }

    /** Items the player stands by are picked up unless a listener forbids it. */
    private void touchItems() {
        AABB box = player.getBoundingBox().inflate(1.0, 0.5, 1.0);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box)) {
            if (item.isRemoved()) {
                continue;
            }
            ItemEntityPickupEvent.Pre event = gameBus.post(new ItemEntityPickupEvent.Pre(player, item));
            TriState can = event.canPickup();
            if (can == TriState.FALSE) {
                continue;
            }
            if (can != TriState.TRUE && (item.hasPickUpDelay() || item.getTarget() != null && !item.getTarget().equals(player.getUUID()))) {
                continue;
            }
            ItemStack stack = item.getItem();
            // No ItemEntityPickupEvent.Post follows; NeoForge posts it after an item goes into the
            // inventory.
            player.getInventory().add(stack);
            if (stack.isEmpty()) {
                item.discard();
            }
        }
    }

    private void clientTick() {
        gameBus.post(new ClientTickEvent.Post());
        afterAction();
        reportClientSounds();
    }

    /** The client's own sounds (music) that started or stopped, as the player hears them. */
    private void reportClientSounds() {
        List<SoundInstance> now = minecraft.getSoundManager().playing();
        for (SoundInstance s : now) {
            if (!heard.contains(s)) {
                out.append("[playing ").append(s.getLocation()).append("]\n");
            }
        }
        for (SoundInstance s : heard) {
            if (!now.contains(s)) {
                out.append("[stopped ").append(s.getLocation()).append("]\n");
            }
        }
        heard = now;
    }

    private void pressKey(String spec) {
        String name = spec.toLowerCase(Locale.ROOT);
        boolean alt = name.startsWith("alt+");
        if (alt) {
            name = name.substring(4);
        }
        int code = keyCode(name);
        if (minecraft.screen != null) {
            Screen screen = minecraft.screen;
            boolean handled = screen.keyPressed(code, 0, alt ? GLFW.GLFW_MOD_ALT : 0);
            if (!handled && code == GLFW.GLFW_KEY_E && screen instanceof AbstractContainerScreen<?>) {
                screen.onClose();
            }
        } else {
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(code), alt ? KeyModifier.ALT : KeyModifier.NONE);
            if (!alt && code == GLFW.GLFW_KEY_E) {
                minecraft.setScreen(new InventoryScreen(localPlayer));
            } else if (!alt && code >= GLFW.GLFW_KEY_1 && code <= GLFW.GLFW_KEY_9) {
                select(code - GLFW.GLFW_KEY_0);
            } else if (!alt && code == GLFW.GLFW_KEY_Q) {
                toss();
            } else if (!alt && code == GLFW.GLFW_KEY_F) {
                // F: the main hand and the off hand swap their stacks.
                ItemStack main = player.getMainHandItem();
                // The swap posts no LivingSwapItemsEvent.Hands; NeoForge posts it first and keeps
                // both stacks in place when it is cancelled.
                player.setItemInHand(InteractionHand.MAIN_HAND, player.getOffhandItem());
                player.setItemInHand(InteractionHand.OFF_HAND, main);
            }
        }
        afterAction();
        clientTick();
    }

    private static int keyCode(String name) {
        if (name.length() == 1) {
            char c = Character.toUpperCase(name.charAt(0));
            if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                return c;
            }
        }
        return switch (name) {
            case "esc", "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            default -> throw new Usage("Unknown key '" + name + "'");
        };
    }

    /** Q: the selected stack loses one item, thrown in front of the player unless a listener stops it. */
    private void toss() {
        Inventory inv = player.getInventory();
        if (player.getMainHandItem().isEmpty()) {
            return;
        }
        ItemStack one = inv.removeItem(inv.selected, 1);
        ItemEntity item = player.drop(one, true);
        if (item != null && gameBus.post(new ItemTossEvent(item, player)).isCanceled()) {
            item.discard();
        }
    }

    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        int scale = minecraft.getWindow().getScreenWidth() / Math.max(1, minecraft.getWindow().getGuiScaledWidth());
        minecraft.mouseHandler.setPosition(x * scale, y * scale);
    }

    private void printScreen() {
        Screen screen = requireScreen();
        GuiGraphics g = new GuiGraphics(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        screen.render(g, (int) mouseX, (int) mouseY, 0.0F);
        out.append("[screen ").append(screenName(screen)).append("]\n");
        for (GuiGraphics.Text t : g.recordedText()) {
            out.append("  ").append(t.text()).append("  @").append(t.x()).append(',').append(t.y()).append('\n');
        }
        for (GuiGraphics.DrawnItem item : g.items()) {
            out.append("  [item ").append(describe(item.stack())).append("]  @").append(item.x()).append(',').append(item.y()).append('\n');
        }
    }

    /** Renders the HUD layers in order (the mod's next to the layer they were registered above). */
    private void printHud() {
        // The frame draws the world first: its last stage, from the player's eyes.
        gameBus.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), new Camera(localPlayer.getEyePosition())));
        // Only this one stage is posted; NeoForge posts RenderLevelStageEvent for each of its
        // stages every frame.
        for (String drawn : minecraft.renderBuffers().bufferSource().takeDrawn()) {
            out.append("[world] ").append(drawn).append('\n');
        }
        List<ResourceLocation> order = new ArrayList<>(VANILLA_LAYERS);
        Map<ResourceLocation, LayerDraw> draw = new HashMap<>();
        Map<ResourceLocation, Integer> lastAbove = new HashMap<>();
        for (RegisterGuiLayersEvent.Entry e : guiLayers.getLayers()) {
            int at = order.indexOf(e.above());
            int index = at < 0 ? order.size() : Math.max(at, lastAbove.getOrDefault(e.above(), at)) + 1;
            order.add(index, e.id());
            lastAbove.replaceAll((k, v) -> v >= index ? v + 1 : v);
            lastAbove.put(e.above(), index);
            draw.put(e.id(), (g, d) -> e.layer().render(g, d));
        }
        int w = minecraft.getWindow().getGuiScaledWidth();
        int h = minecraft.getWindow().getGuiScaledHeight();
        for (ResourceLocation id : order) {
            GuiGraphics g = new GuiGraphics(w, h);
            if (gameBus.post(new RenderGuiLayerEvent.Pre(id, g, DeltaTracker.ZERO)).isCanceled()) {
                continue;
            }
            out.append("[hud ").append(id).append("]\n");
            LayerDraw layer = draw.get(id);
            // Only the mod's layers draw; the game's own layers print their name and nothing else.
            // No RenderGuiLayerEvent.Post follows, though NeoForge posts it after each layer it
            // renders.
            if (layer != null) {
                layer.render(g, DeltaTracker.ZERO);
                for (GuiGraphics.Text t : g.recordedText()) {
                    out.append("  ").append(t.text()).append("  @").append(t.x()).append(',').append(t.y()).append('\n');
                }
            }
        }
    }

    @FunctionalInterface
    private interface LayerDraw {
        void render(GuiGraphics g, DeltaTracker d);
    }

    private static String screenName(Screen screen) {
        String title = screen.getTitle() == null ? "" : screen.getTitle().getString();
        return screen.getClass().getSimpleName() + (title.isEmpty() ? "" : " \"" + title + "\"");
    }

    private Screen requireScreen() {
        if (minecraft.screen == null) {
            throw new Usage("No screen is open");
        }
        return minecraft.screen;
    }

    /** The player acts on the world only with no screen open, as in the game. */
    private void requireNoScreen() {
        if (minecraft.screen != null) {
            throw new Usage("A screen is open: " + screenName(minecraft.screen) + " (close it first, e.g. key esc)");
        }
        if (dead(player)) {
            throw new Usage("Player is dead (respawn first)");
        }
    }

    private void requireMenu() {
        if (clientMenu == null) {
            throw new Usage("No menu is open");
        }
    }

    /** A console line the host can't act on: printed as is, without a stack trace. */
    private static final class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) {
            throw new Usage("Missing argument " + i + " for " + a[0] + " (try help)");
        }
        return a[i];
    }

    private static int intArg(String[] a, int i) {
        try {
            return Integer.parseInt(arg(a, i));
        } catch (NumberFormatException e) {
            throw new Usage("Not a whole number: " + a[i]);
        }
    }

    private static double numArg(String[] a, int i) {
        try {
            return Double.parseDouble(arg(a, i));
        } catch (NumberFormatException e) {
            throw new Usage("Not a number: " + a[i]);
        }
    }

    // ---------------------------------------------------------------- for tests

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return level;
    }

    public ServerPlayer player() {
        return player;
    }

    public LocalPlayer clientPlayer() {
        return localPlayer;
    }

    public Minecraft client() {
        return minecraft;
    }

    public IEventBus modBus() {
        return modBus;
    }

    public Path runDir() {
        return runDir;
    }
}
