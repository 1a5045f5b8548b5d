/*
 * Draws short-lived wand projectile streaks on the client. add records a start point, end point,
 * wand type and creation time in a static list, dropping the oldest entry once more than 24 are
 * held. At the AFTER_PARTICLES stage, each event removes entries older than 260 ms and draws the
 * rest. Each streak is a camera-facing textured quad that slides from start to end, cycles through
 * eight animation frames and fades out at the end. The list is cleared whenever there is no level
 * or player.
 */
package ru.rensafen.dungeons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "grandia_dungeons", value = Dist.CLIENT)
public final class GrandiaWandProjectileRenderer {
	/**
	 * Kept in insertion order, so index 0 is always the oldest effect.
	 */
	private static final List<ProjectileEffect> EFFECTS = new ArrayList<>();
	private static final long DURATION_MS = 260L;

	private GrandiaWandProjectileRenderer() {
	}

	public static void add(String wandType, double startX, double startY, double startZ, double endX, double endY, double endZ) {
		Vec3 start = new Vec3(startX, startY, startZ);
		Vec3 end = new Vec3(endX, endY, endZ);
		// Paths shorter than 0.1 blocks are ignored, which also keeps the later normalize away
		// from a zero-length vector.
		if (end.distanceToSqr(start) < 0.01) {
			return;
		}
		// A null type falls back to the magic missile texture.
		EFFECTS.add(new ProjectileEffect(wandType == null ? "wand_of_magic_missile" : wandType, start, end, System.currentTimeMillis()));
		if (EFFECTS.size() > 24) {
			EFFECTS.remove(0);
		}
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		// Leaving the world drops all pending effects, so none reappear in the next world.
		if (minecraft.level == null || minecraft.player == null) {
			EFFECTS.clear();
			return;
		}

		Vec3 camera = event.getCamera().getPosition();
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
		long now = System.currentTimeMillis();

		pose.pushPose();
		// Shifting by the negated camera position lets vertices be given in world coordinates.
		pose.translate(-camera.x, -camera.y, -camera.z);

		Iterator<ProjectileEffect> iterator = EFFECTS.iterator();
		while (iterator.hasNext()) {
			ProjectileEffect effect = iterator.next();
			long age = now - effect.createdMs();
			// Removing through the iterator lets expired effects be dropped while the list is
			// walked.
			if (age >= DURATION_MS) {
				iterator.remove();
				continue;
			}
			renderEffect(effect, age, camera, pose, buffer);
		}

		pose.popPose();
		// Flushes the batch at once, so the quads are drawn within this render stage.
		buffer.endBatch();
	}

	private static void renderEffect(ProjectileEffect effect, long age, Vec3 camera, PoseStack pose, MultiBufferSource buffer) {
		// The streak's centre moves by distance × progress, and the visible segment (at most 1.65
		// blocks) extends 45% behind the centre and 55% ahead. For a 10-block path at age 130 ms,
		// progress is 0.5, the centre sits at 5, and the segment runs from 4.26 to 5.91.
		float progress = Math.min(1.0F, age / (float) DURATION_MS);
		Vec3 path = effect.end().subtract(effect.start());
		Vec3 direction = path.normalize();
		double distance = path.length();
		double centerDistance = Math.min(distance, Math.max(0.0, distance * progress));
		double visibleLength = Math.min(1.65, distance);
		Vec3 center = effect.start().add(direction.scale(centerDistance));
		Vec3 from = center.subtract(direction.scale(visibleLength * 0.45));
		Vec3 to = center.add(direction.scale(visibleLength * 0.55));

		Vec3 cameraFacing = camera.subtract(center);
		// A width axis perpendicular to both the path and the line to the camera makes the quad
		// face the viewer. When those are parallel, world up is tried instead, then the X axis.
		Vec3 widthAxis = direction.cross(cameraFacing);
		if (widthAxis.lengthSqr() < 0.0001) {
			widthAxis = direction.cross(new Vec3(0.0, 1.0, 0.0));
		}
		if (widthAxis.lengthSqr() < 0.0001) {
			widthAxis = new Vec3(1.0, 0.0, 0.0);
		}
		// A half-width of 0.34 makes every streak 0.68 blocks wide.
		widthAxis = widthAxis.normalize().scale(0.34);

		// The frame advances every 33 ms over an eight-frame horizontal strip: at age 100 the
		// frame is 3 and u spans 0.375 to 0.5.
		int frame = (int) ((age / 33L) % 8L);
		float u0 = frame / 8.0F;
		float u1 = (frame + 1) / 8.0F;
		// Alpha stays at 255 until progress 0.82, then falls linearly to 0: at progress 0.91 it is
		// round(127.5) = 128.
		int alpha = Math.round(255.0F * (1.0F - Math.max(0.0F, progress - 0.82F) / 0.18F));
		VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucent(wandEffectTexture(effect.wandType())));
		Matrix4f matrix = pose.last().pose();

		vertex(vertices, matrix, from.add(widthAxis), u0, 0.0F, alpha);
		vertex(vertices, matrix, from.subtract(widthAxis), u0, 1.0F, alpha);
		vertex(vertices, matrix, to.subtract(widthAxis), u1, 1.0F, alpha);
		vertex(vertices, matrix, to.add(widthAxis), u1, 0.0F, alpha);
	}

	/**
	 * Each vertex is untinted white, at full brightness, with no overlay and a fixed up normal, so
	 * lighting does not darken the streak.
	 */
	private static void vertex(VertexConsumer vertices, Matrix4f matrix, Vec3 pos, float u, float v, int alpha) {
		vertices.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z)
				.setColor(255, 255, 255, alpha)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(LightTexture.FULL_BRIGHT)
				.setNormal(0.0F, 1.0F, 0.0F);
	}

	/**
	 * Any wand type not listed here uses the magic missile texture.
	 */
	private static ResourceLocation wandEffectTexture(String wandType) {
		String effect = switch (wandType) {
			case "wand_of_fireblast" -> "fireblast";
			case "wand_of_frost" -> "frost";
			case "wand_of_lightning" -> "lightning";
			case "wand_of_corrosion" -> "corrosion";
			case "wand_of_regrowth" -> "regrowth";
			case "wand_of_blast_wave" -> "blast_wave";
			case "wand_of_warding" -> "warding";
			case "wand_of_disintegration" -> "disintegration";
			case "wand_of_transfusion" -> "transfusion";
			case "wand_of_living_earth" -> "living_earth";
			default -> "magic_missile";
		};
		return ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "textures/effect/wands_hq/horizontal_custom_64x/wand_" + effect + "_projectile_hq_8f_64x64_horizontal.png");
	}

	private record ProjectileEffect(String wandType, Vec3 start, Vec3 end, long createdMs) {
	}
}
