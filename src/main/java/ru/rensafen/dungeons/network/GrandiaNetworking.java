/*
 * Registers every custom packet of the mod on the mod event bus and binds each one to its handler.
 * Server-bound handlers open menus, activate artifacts, throw potions, and apply class, subclass
 * and skill choices for the sending player. Client-bound handlers forward data to HUD overlays,
 * screens, renderers and the client copy of GrandiaPlayerData. syncPlayerData builds the full
 * player snapshot from GrandiaPlayerData and is sent again after a successful skill upgrade.
 */
package ru.rensafen.dungeons.network;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import ru.rensafen.dungeons.client.GrandiaBossBarOverlay;
import ru.rensafen.dungeons.client.GrandiaClientClassSelectionHooks;
import ru.rensafen.dungeons.client.GrandiaClientSubclassChoiceHooks;
import ru.rensafen.dungeons.client.GrandiaHudOverlay;
import ru.rensafen.dungeons.client.GrandiaWandProjectileRenderer;
import ru.rensafen.dungeons.data.GrandiaClassSelectionHandler;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.data.GrandiaSubclass;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.inventory.GrandiaBagMenu;
import ru.rensafen.dungeons.inventory.GrandiaInventoryMenu;
import ru.rensafen.dungeons.item.GrandiaPotionItem;
import ru.rensafen.dungeons.system.GrandiaArtifactEffects;

@EventBusSubscriber(modid = "grandia_dungeons", bus = EventBusSubscriber.Bus.MOD)
public final class GrandiaNetworking {
	private GrandiaNetworking() {
	}

	@SubscribeEvent
	public static void registerPayloads(RegisterPayloadHandlersEvent event) {
		// The string "1" is the protocol version under which all of these payloads are registered.
		// Both sides must register the same payload set under a matching version for the channel
		// to work.
		PayloadRegistrar registrar = event.registrar("1");
		// Every handler wraps its work in enqueueWork, which moves it off the network thread onto
		// the main game thread before it touches menus, players or world state.
		registrar.playToServer(OpenGrandiaInventoryPayload.TYPE, OpenGrandiaInventoryPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
			context.player().openMenu(new SimpleMenuProvider((containerId, inventory, player) -> new GrandiaInventoryMenu(containerId, inventory), Component.literal("Grandia Inventory")));
		}));
		registrar.playToServer(ActivateArtifactPayload.TYPE, ActivateArtifactPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> {
				// The ServerPlayer pattern check narrows the context player to the server type the
				// target method accepts; if the player is not a ServerPlayer, the request is
				// silently dropped.
				if (context.player() instanceof ServerPlayer player) {
					GrandiaArtifactEffects.activate(player);
				}
			});
		});
		registrar.playToServer(OpenGrandiaBagPayload.TYPE, OpenGrandiaBagPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> {
				if (context.player() instanceof ServerPlayer player) {
					GrandiaBagMenu.openBagByKey(player, payload.bagIndex());
				}
			});
		});
		registrar.playToServer(ThrowPotionPayload.TYPE, ThrowPotionPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> {
				if (context.player() instanceof ServerPlayer player) {
					GrandiaPotionItem.throwHeldPotion(player);
				}
			});
		});
		// The client-bound handlers below only hand decoded fields to client-side hooks. None of
		// them sends a reply to the server.
		registrar.playToClient(OpenClassSelectionPayload.TYPE, OpenClassSelectionPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> GrandiaClientClassSelectionHooks.open(payload.unlockedMask(), payload.maxFloorReached(), payload.forced()));
		});
		registrar.playToClient(OpenSubclassChoicePayload.TYPE, OpenSubclassChoicePayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> GrandiaClientSubclassChoiceHooks.open(payload.classIndex(), payload.forced()));
		});
		registrar.playToClient(DamageIndicatorPayload.TYPE, DamageIndicatorPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> GrandiaHudOverlay.addDamageIndicator(payload.entityId(), payload.amount()));
		});
		registrar.playToClient(WandEffectPayload.TYPE, WandEffectPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> GrandiaWandProjectileRenderer.add(payload.wandType(), payload.startX(), payload.startY(), payload.startZ(), payload.endX(), payload.endY(), payload.endZ()));
		});
		registrar.playToClient(CustomBossBarPayload.TYPE, CustomBossBarPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> GrandiaBossBarOverlay.update(payload));
		});
		registrar.playToClient(GrandiaPlayerSyncPayload.TYPE, GrandiaPlayerSyncPayload.STREAM_CODEC, (payload, context) -> {
			// These arguments must follow the same order as the record components that
			// syncPlayerData fills on the server side.
			context.enqueueWork(() -> GrandiaPlayerData.applyClientSync(
					payload.playerId(),
					payload.level(),
					payload.exp(),
					payload.skillPoints(),
					payload.hunger(),
					payload.coins(),
					payload.silverKeys(),
					payload.goldenKeys(),
					payload.platinumKeys(),
					payload.floor(),
					payload.classId(),
					payload.subclassId(),
					payload.classSelected(),
					payload.pendingSubclassChoice(),
					payload.backpackLevel(),
					payload.skillLevels()
			));
		});
		registrar.playToClient(RevealDungeonMapPayload.TYPE, RevealDungeonMapPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> GrandiaHudOverlay.revealFloorMap(payload.floor(), payload.tiles()));
		});
		registrar.playToClient(ResetDungeonMapPayload.TYPE, ResetDungeonMapPayload.STREAM_CODEC, (payload, context) -> {
			// The reset payload carries no data used here; its arrival alone clears the minimap
			// memory.
			context.enqueueWork(GrandiaHudOverlay::resetMinimapMemory);
		});
		registrar.playToServer(SelectClassPayload.TYPE, SelectClassPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> {
				if (context.player() instanceof ServerPlayer player) {
					GrandiaClassSelectionHandler.selectClass(player, payload.classIndex());
				}
			});
		});
		registrar.playToServer(SelectSubclassPayload.TYPE, SelectSubclassPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> {
				if (context.player() instanceof ServerPlayer player) {
					try {
						// byId throws IllegalArgumentException for an unknown id. The catch below
						// treats that case the same as a refused setSubclass, so the player sees
						// the invalid message on the action bar (true = overlay) rather than in
						// chat.
						GrandiaSubclass subclass = GrandiaSubclass.byId(payload.subclassId());
						if (GrandiaPlayerData.setSubclass(player.getUUID(), subclass)) {
							player.displayClientMessage(Component.translatable("message.grandia_dungeons.subclass.chosen",
									Component.translatable("subclass.grandia_dungeons." + subclass.id() + ".name")), false);
						} else {
							player.displayClientMessage(Component.translatable("message.grandia_dungeons.subclass.invalid"), true);
						}
					} catch (IllegalArgumentException exception) {
						player.displayClientMessage(Component.translatable("message.grandia_dungeons.subclass.invalid"), true);
					}
				}
			});
		});
		registrar.playToServer(UpgradeSkillPayload.TYPE, UpgradeSkillPayload.STREAM_CODEC, (payload, context) -> {
			context.enqueueWork(() -> {
				if (context.player() instanceof ServerPlayer player) {
					try {
						// An unknown skill id or a refused upgrade changes nothing and sends
						// nothing. On success, skill effects are refreshed before the sync so the
						// client gets the post-upgrade state.
						GrandiaSkill skill = GrandiaSkill.byId(payload.skillId());
						if (GrandiaPlayerData.upgradeSkill(player.getUUID(), skill)) {
							GrandiaEquipment.refreshClassSkillEffects(player);
							syncPlayerData(player);
						}
					} catch (IllegalArgumentException ignored) {}
				}
			});
		});
	}

	/**
	 * Reads each tracked value for this player from GrandiaPlayerData and sends one
	 * GrandiaPlayerSyncPayload to that player only. The class and subclass are sent as their
	 * string ids, and skill levels as the string from serializeSkillLevels.
	 */
	public static void syncPlayerData(ServerPlayer player) {
		UUID playerId = player.getUUID();
		PacketDistributor.sendToPlayer(player, new GrandiaPlayerSyncPayload(
				playerId,
				GrandiaPlayerData.getLevel(playerId),
				GrandiaPlayerData.getExp(playerId),
				GrandiaPlayerData.getSkillPoints(playerId),
				GrandiaPlayerData.getHunger(playerId),
				GrandiaPlayerData.getCoins(playerId),
				GrandiaPlayerData.getSilverKeys(playerId),
				GrandiaPlayerData.getGoldenKeys(playerId),
				GrandiaPlayerData.getPlatinumKeys(playerId),
				GrandiaPlayerData.getFloor(playerId),
				GrandiaPlayerData.getGrandiaClass(playerId).id(),
				GrandiaPlayerData.getSubclass(playerId).id(),
				GrandiaPlayerData.isClassSelected(playerId),
				GrandiaPlayerData.hasPendingSubclassChoice(playerId),
				GrandiaPlayerData.getBackpackLevel(playerId),
				GrandiaPlayerData.serializeSkillLevels(playerId)
		));
	}
}
