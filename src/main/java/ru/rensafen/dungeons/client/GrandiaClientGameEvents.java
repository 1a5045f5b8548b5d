/*
 * Client-side event handlers for the dungeon game: they hide vanilla HUD layers while the Grandia
 * overlay draws, turn mod key presses into screens or server packets each tick, and throw potions
 * on attack input. Potion throws can start from three routes (interaction event, raw mouse press,
 * polled attack key), which share one debounce timestamp. Inside a dungeon they can suppress the
 * Epic Fight mode-switch key, found by reflection and cached. Opening the inventory is turned into
 * a server request, and while the class picker is up other screens are kept from opening.
 */
package ru.rensafen.dungeons.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.dungeon.GrandiaEpicFightCompat;
import ru.rensafen.dungeons.item.GrandiaPotionItem;
import ru.rensafen.dungeons.network.ActivateArtifactPayload;
import ru.rensafen.dungeons.network.OpenGrandiaBagPayload;
import ru.rensafen.dungeons.network.OpenGrandiaInventoryPayload;
import ru.rensafen.dungeons.network.ThrowPotionPayload;

@EventBusSubscriber(modid = "grandia_dungeons", value = Dist.CLIENT)
public final class GrandiaClientGameEvents {
	/**
	 * True only while replaceInventoryScreen sends its packet, so any Opening event fired during
	 * that send passes through untouched.
	 */
	private static boolean suppressInventoryOpen;
	/**
	 * Attack-key state from the previous tick, used to act only on the press edge.
	 */
	private static boolean attackWasDown;
	/**
	 * Shared by all three throw routes, so requests closer than 90 ms apart send one packet.
	 */
	private static long lastPotionThrowMs;
	private static KeyMapping epicFightSwitchModeKey;
	/**
	 * Stops repeated reflective lookups once the key cannot be found.
	 */
	private static boolean epicFightSwitchKeyLookupFailed;
	private static long lastModeLockMessageMs;

	private GrandiaClientGameEvents() {
	}

	@SubscribeEvent
	public static void hideVanillaPlayerHud(RenderGuiLayerEvent.Pre event) {
		// Vanilla layers stay visible whenever the Grandia overlay is not drawn.
		if (!GrandiaHudOverlay.shouldRender()) {
			return;
		}

		ResourceLocation layer = event.getName();
		// && binds tighter than ||, so the namespace exception applies only to boss layers; any
		// layer whose path contains "effect" is hidden whatever its namespace.
		if (layer.equals(VanillaGuiLayers.PLAYER_HEALTH)
				|| layer.equals(VanillaGuiLayers.ARMOR_LEVEL)
				|| layer.equals(VanillaGuiLayers.FOOD_LEVEL)
				|| layer.equals(VanillaGuiLayers.EXPERIENCE_BAR)
				|| layer.equals(VanillaGuiLayers.EXPERIENCE_LEVEL)
				|| layer.equals(VanillaGuiLayers.VEHICLE_HEALTH)
				|| layer.equals(VanillaGuiLayers.HOTBAR)
				|| layer.getPath().equals("selected_item_name")
				|| layer.getPath().contains("effect")
				|| layer.getPath().contains("boss") && !layer.getNamespace().equals("grandia_dungeons")) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void openSkillScreenFromKey(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Both helpers run every tick, before key handling; each while loop drains all queued
		// clicks so none fire on a later tick.
		pollPotionThrowAttack(minecraft);
		blockEpicFightModeSwitch(minecraft);
		while (GrandiaKeyMappings.OPEN_SKILLS.consumeClick()) {
			if (minecraft.player != null && minecraft.gameMode != null) {
				// The skill key toggles the skill screen but does nothing while the class picker
				// is open.
				if (!(minecraft.screen instanceof GrandiaClassSelectionScreen)) {
					if (minecraft.screen instanceof GrandiaSkillScreen) {
						minecraft.setScreen(null);
					} else {
						minecraft.setScreen(new GrandiaSkillScreen());
					}
				}
			}
		}
		while (GrandiaKeyMappings.OPEN_FULL_MAP.consumeClick()) {
			if (minecraft.player != null && minecraft.gameMode != null) {
				if (minecraft.screen instanceof GrandiaFullMapScreen) {
					minecraft.setScreen(null);
				} else if (minecraft.screen == null) {
					minecraft.setScreen(new GrandiaFullMapScreen());
				}
			}
		}
		while (GrandiaKeyMappings.ACTIVATE_ARTIFACT.consumeClick()) {
			if (minecraft.player != null && minecraft.gameMode != null && minecraft.screen == null) {
				PacketDistributor.sendToServer(new ActivateArtifactPayload());
			}
		}
		for (int i = 0; i < GrandiaKeyMappings.OPEN_BAGS.length; i++) {
			while (GrandiaKeyMappings.OPEN_BAGS[i].consumeClick()) {
				if (minecraft.player != null && minecraft.gameMode != null && minecraft.screen == null) {
					// The index of the pressed bag key is the bag number sent to the server.
					PacketDistributor.sendToServer(new OpenGrandiaBagPayload(i));
				}
			}
		}
	}

	@SubscribeEvent
	public static void throwPotionOnAttack(InputEvent.InteractionKeyMappingTriggered event) {
		var minecraft = Minecraft.getInstance();
		if (event.isAttack() && minecraft.player != null && minecraft.gameMode != null && minecraft.screen == null) {
			if (!hasThrowablePotion(minecraft)) {
				return;
			}
			// Cancelling stops the vanilla attack and setSwingHand(false) hides the arm swing, so
			// the click only throws.
			event.setCanceled(true);
			event.setSwingHand(false);
			sendPotionThrowRequest();
		}
	}

	@SubscribeEvent
	public static void throwPotionOnRawLeftClick(InputEvent.MouseButton.Pre event) {
		var minecraft = Minecraft.getInstance();
		// Catches the raw left press before key mappings; it is cancelled only when a throwable
		// potion is held.
		if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT
				&& event.getAction() == GLFW.GLFW_PRESS
				&& minecraft.player != null
				&& minecraft.gameMode != null
				&& minecraft.screen == null) {
			if (!hasThrowablePotion(minecraft)) {
				return;
			}
			event.setCanceled(true);
			sendPotionThrowRequest();
		}
	}

	private static void pollPotionThrowAttack(Minecraft minecraft) {
		boolean down = minecraft.options.keyAttack.isDown();
		if (!down) {
			attackWasDown = false;
			return;
		}
		// Holding the key throws once; another throw needs a release first. The edge is recorded
		// even when a screen is open or no potion is held, so a press held from then never throws.
		if (attackWasDown) {
			return;
		}
		attackWasDown = true;
		if (minecraft.player == null || minecraft.gameMode == null || minecraft.screen != null) {
			return;
		}
		if (!hasThrowablePotion(minecraft)) {
			return;
		}
		sendPotionThrowRequest();
	}

	private static boolean hasThrowablePotion(Minecraft minecraft) {
		// A throwable potion in either hand counts.
		return minecraft.player != null
				&& (GrandiaPotionItem.isThrowablePotion(minecraft.player.getMainHandItem())
				|| GrandiaPotionItem.isThrowablePotion(minecraft.player.getOffhandItem()));
	}

	private static void blockEpicFightModeSwitch(Minecraft minecraft) {
		// Acts only with forced combat mode on, Epic Fight loaded, a player in world, no screen
		// open and the client inside a Grandia dungeon.
		if (!GrandiaEpicFightCompat.isForceCombatModeEnabled()
				|| !GrandiaEpicFightCompat.isEpicFightLoaded()
				|| minecraft.player == null
				|| minecraft.gameMode == null
				|| minecraft.screen != null
				|| !isClientInGrandiaDungeon(minecraft)) {
			return;
		}

		KeyMapping key = epicFightSwitchModeKey();
		if (key == null) {
			return;
		}
		boolean consumed = false;
		// Queued clicks are drained and a held key is released, so the switch sees neither a press
		// nor a hold.
		while (key.consumeClick()) {
			consumed = true;
		}
		if (key.isDown()) {
			key.setDown(false);
			consumed = true;
		}
		if (consumed) {
			maybeShowModeLockMessage(minecraft);
		}
	}

	// Looked up reflectively so Epic Fight stays an optional dependency.
	private static KeyMapping epicFightSwitchModeKey() {
		// Returns the cached key, or null after a failed lookup, without trying again.
		if (epicFightSwitchModeKey != null || epicFightSwitchKeyLookupFailed) {
			return epicFightSwitchModeKey;
		}
		try {
			Class<?> keysClass = Class.forName("yesman.epicfight.client.input.EpicFightKeyMappings");
			Object value = keysClass.getField("SWITCH_MODE").get(null);
			if (value instanceof KeyMapping keyMapping) {
				epicFightSwitchModeKey = keyMapping;
			} else {
				epicFightSwitchKeyLookupFailed = true;
			}
		} catch (ReflectiveOperationException | LinkageError exception) {
			epicFightSwitchKeyLookupFailed = true;
		}
		return epicFightSwitchModeKey;
	}

	private static boolean isClientInGrandiaDungeon(Minecraft minecraft) {
		int actualFloor = GrandiaDungeonGenerator.getFloorForPos(minecraft.player.blockPosition());
		// The position must map to a positive floor and lie inside the dungeon.
		if (actualFloor <= 0 || !GrandiaDungeonGenerator.isInsideDungeon(minecraft.player.blockPosition())) {
			return false;
		}
		int syncedFloor = GrandiaPlayerData.getFloor(minecraft.player.getUUID());
		// A synced floor of 0 or less is treated as not yet known and accepted; otherwise it must
		// match, e.g. actual 3 against synced 2 gives false.
		return syncedFloor <= 0 || syncedFloor == actualFloor;
	}

	private static void maybeShowModeLockMessage(Minecraft minecraft) {
		long now = System.currentTimeMillis();
		// At most one notice per 2.5 seconds; true shows it on the action bar instead of chat.
		if (now - lastModeLockMessageMs < 2500L) {
			return;
		}
		lastModeLockMessageMs = now;
		minecraft.player.displayClientMessage(Component.translatable("message.grandia_dungeons.epicfight_combat_only"), true);
	}

	private static void sendPotionThrowRequest() {
		long now = System.currentTimeMillis();
		// E.g. a second request 50 ms after the last is dropped and leaves the timestamp
		// unchanged.
		if (now - lastPotionThrowMs < 90) {
			return;
		}
		lastPotionThrowMs = now;
		PacketDistributor.sendToServer(new ThrowPotionPayload());
	}

	@SubscribeEvent
	public static void replaceInventoryScreen(ScreenEvent.Opening event) {
		if (suppressInventoryOpen) {
			return;
		}
		// While the class picker is up, any other screen opening is cancelled, except the death
		// and disconnect screens.
		if (Minecraft.getInstance().screen instanceof GrandiaClassSelectionScreen
				&& !(event.getNewScreen() instanceof DeathScreen)
				&& !(event.getNewScreen() instanceof DisconnectedScreen)) {
			event.setCanceled(true);
			return;
		}
		// Other screens pass; only InventoryScreen openings are replaced.
		if (!(event.getNewScreen() instanceof InventoryScreen)) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// Without a player or game mode the vanilla inventory opens normally.
		if (minecraft.player == null || minecraft.gameMode == null) {
			return;
		}
		// The vanilla inventory is cancelled and the server is asked to open its own instead.
		event.setCanceled(true);
		suppressInventoryOpen = true;
		PacketDistributor.sendToServer(new OpenGrandiaInventoryPayload());
		suppressInventoryOpen = false;
	}
}
