/*
 * Wires the frame pipeline into each GameRenderer.render call. When begin returns an internal
 * target, it is swapped into mainRenderTarget and the window size is set to the internal size, so
 * world rendering runs at that resolution. Before fog's endFrame the swap is undone, the pipeline
 * finishes the world onto the window-size target and global uniforms are republished; then the GUI
 * draws and finishGui runs. The wrapper around render restores the swap and ends the Iris frame
 * even when rendering throws, so a swap never outlives one frame.
 */
package dev.ralrefen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.ralrefen.RalreFenClient;
import dev.ralrefen.render.IrisShaderTemporal;
import dev.ralrefen.render.RenderTargetSwap;
import dev.ralrefen.render.ShaderFinalTarget;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.GlobalSettingsUniform;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks MC FSR into the game renderer: target swap, projection, HUD depth, upscale and GUI finish. */
@Mixin(GameRenderer.class)
abstract class GameRendererMixin implements ShaderFinalTarget {
	@Shadow @Final private RenderTarget mainRenderTarget;
	@Shadow @Final private RenderTarget hud3DTarget;
	@Shadow @Final private GameRenderState gameRenderState;
	@Shadow @Final private GlobalSettingsUniform globalSettingsUniform;
	/**
	 * Internal target currently swapped into mainRenderTarget, or null when no swap is active;
	 * ralrefen$restore uses it as its flag.
	 */
	@Unique private RenderTarget ralrefen$swapped;
	/**
	 * Window size saved before the swap and written back on restore.
	 */
	@Unique private int ralrefen$width;
	@Unique private int ralrefen$height;

	@WrapMethod(method = "render")
	private void ralrefen$restoreOnFailure(Operation<Void> original) {
		try {
			original.call();
		} finally {
			// Restore the swapped target and end the Iris frame even if rendering throws.
			ralrefen$restore();
			if (FabricLoader.getInstance().isModLoaded("iris")) IrisShaderTemporal.endFrame();
		}
	}

	@Inject(
			method = "render",
			at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;getDevice()Lcom/mojang/renderpearl/api/device/GpuDevice;", ordinal = 0)
	)
	private void ralrefen$begin(CallbackInfo ci) {
		// Without an internal target, keep the 3D HUD target sized like the main target.
		RenderTarget world = RalreFenClient.PIPELINE.begin(mainRenderTarget, (GameRenderer) (Object) this);
		// Null means no internal target this frame; the HUD target and level renderer are resized
		// back only when their size differs from main.
		if (world == null) {
			if (hud3DTarget.width != mainRenderTarget.width || hud3DTarget.height != mainRenderTarget.height) {
				hud3DTarget.resize(mainRenderTarget.width, mainRenderTarget.height);
				Minecraft.getInstance().levelRenderer.resize(mainRenderTarget.width, mainRenderTarget.height);
			}
			return;
		}
		ralrefen$swapped = world;
		// The window state follows the swapped target so rendering sees the internal resolution.
		ralrefen$width = gameRenderState.windowRenderState.width;
		ralrefen$height = gameRenderState.windowRenderState.height;
		// After the swap mainRenderTarget has the internal size read on the next lines;
		// ralrefen$restore calls swap again with the same pair to undo it.
		RenderTargetSwap.swap(mainRenderTarget, world);
		gameRenderState.windowRenderState.width = mainRenderTarget.width;
		gameRenderState.windowRenderState.height = mainRenderTarget.height;
		// The 3D HUD target must match the internal size.
		if (hud3DTarget.width != mainRenderTarget.width || hud3DTarget.height != mainRenderTarget.height) {
			hud3DTarget.resize(mainRenderTarget.width, mainRenderTarget.height);
		}
	}

	@ModifyArg(
			method = "renderLevel",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ProjectionMatrixBuffer;getBuffer(Lorg/joml/Matrix4f;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"),
			index = 0
	)
	private Matrix4f ralrefen$captureProjection(Matrix4f projection) {
		// Every projection uploaded by renderLevel passes through the pipeline, which may return
		// an adjusted matrix.
		return RalreFenClient.PIPELINE.projection(projection);
	}

	@Inject(method = "render3dHud", at = @At("HEAD"))
	private void ralrefen$captureDepth(CallbackInfo ci) {
		// Runs before the 3D HUD draws, so the captured depth predates that pass.
		RalreFenClient.PIPELINE.captureDepth((GameRenderer) (Object) this);
	}

	@Inject(method = "render3dHud", at = @At("TAIL"))
	private void ralrefen$protectFirstPerson(CameraRenderState camera, PlayerRenderState player,
			OptionsRenderState options, boolean consistentDepthRequired, CallbackInfo ci) {
		// First-person overlays use the 3D HUD depth when consistent depth is required,
		// otherwise the main target's depth.
		RenderTarget overlay = consistentDepthRequired ? hud3DTarget : mainRenderTarget;
		// The pipeline receives the main target together with the depth texture that the overlays
		// were drawn against.
		RalreFenClient.PIPELINE.protectOverlays(mainRenderTarget, overlay.getDepthTexture());
	}

	@Inject(
			method = "render",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/fog/FogRenderer;endFrame()V")
	)
	private void ralrefen$upscaleBeforeGui(CallbackInfo ci) {
		// With no swap and no shader-presented world there is nothing to finish, and the frame is
		// left as rendered.
		if (ralrefen$swapped == null && !RalreFenClient.PIPELINE.shaderWorldPresented()) return;
		// Restore must come before finishWorld, so that mainRenderTarget is the window-size target
		// again and windowRenderState holds the window size.
		ralrefen$restore();
		RalreFenClient.PIPELINE.finishWorld(mainRenderTarget);

		// Republish the global settings with the restored window size.
		OptionsRenderState options = gameRenderState.optionsRenderState;
		LevelRenderState level = gameRenderState.levelRenderState;
		// Uniforms published earlier in the frame carried the internal size; the GUI needs the
		// window size.
		globalSettingsUniform.update(
				gameRenderState.windowRenderState.width, gameRenderState.windowRenderState.height,
				options.glintStrength, level.gameTime, level.worldPartialTicks,
				options.menuBackgroundBlurriness, level.cameraRenderState.pos,
				options.textureFiltering == TextureFilteringMethod.RGSS
		);
	}

	@Inject(method = "render", at = @At("TAIL"))
	private void ralrefen$finish(CallbackInfo ci) {
		// TAIL runs only on normal return; on an exception the wrapper still restores, but
		// finishGui is skipped.
		RalreFenClient.PIPELINE.finishGui(mainRenderTarget);
	}

	@Inject(method = "close", at = @At("HEAD"))
	private void ralrefen$close(CallbackInfo ci) {
		// Pipeline resources are released when the renderer closes.
		RalreFenClient.PIPELINE.close();
	}

	@Unique
	private void ralrefen$restore() {
		// A no-op when nothing is swapped, so the second call in a frame, from the finally block,
		// has no further effect.
		if (ralrefen$swapped != null) {
			RenderTargetSwap.swap(mainRenderTarget, ralrefen$swapped);
			ralrefen$swapped = null;
			gameRenderState.windowRenderState.width = ralrefen$width;
			gameRenderState.windowRenderState.height = ralrefen$height;
		}
	}

	@Override
	public void ralrefen$restoreShaderDisplay() {
		ralrefen$restore();
	}
}
