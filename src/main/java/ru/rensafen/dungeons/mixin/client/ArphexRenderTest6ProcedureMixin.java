/*
 * Injects at the head of the static renderLevel method in the named arphex procedure class and
 * cancels the call, so none of that method's body runs for any RenderLevelStageEvent it receives.
 */
package ru.rensafen.dungeons.mixin.client;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap = false keeps the target class and method names exactly as written, with no mapping
 * lookup.
 */
@Mixin(targets = "net.arphex.procedures.RenderTest6Procedure", remap = false)
public abstract class ArphexRenderTest6ProcedureMixin {
	@Inject(method = "renderLevel", at = @At("HEAD"), cancellable = true, remap = false)
	private static void grandiaDungeons$disableArphexRenderLevel(RenderLevelStageEvent event, CallbackInfo ci) {
		ci.cancel();
	}
}
