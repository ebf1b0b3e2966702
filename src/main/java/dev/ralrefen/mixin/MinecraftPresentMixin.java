/*
 * Runs the pipeline's generated-frame present at the start of each game present, handing it the
 * same surface and command encoder so the generated frame reaches the screen ahead of the real
 * one.
 */
package dev.ralrefen.mixin;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.ralrefen.RalreFenClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Presents a generated frame, when one is ready, before the game presents its real frame. */
@Mixin(Minecraft.class)
abstract class MinecraftPresentMixin {
	@Inject(method = "present", at = @At("HEAD"))
	private void ralrefen$presentGenerated(GpuSurface surface, CommandEncoder encoder, GpuTextureView frame,
			CallbackInfo ci) {
		// The real frame view is not passed on; only the surface and encoder are.
		RalreFenClient.PIPELINE.presentGenerated(surface, encoder);
	}
}
