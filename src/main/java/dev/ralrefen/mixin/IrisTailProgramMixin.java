/*
 * Runs each time Iris finishes pushing custom uniforms. If Distant Horizons is loaded, it passes
 * the currently bound GL program to DhShaderTemporal. If the uniform owner is an Iris Program, it
 * reports that program's id to IrisShaderTemporal.
 */
package dev.ralrefen.mixin;

import dev.ralrefen.RalreFenClient;
import dev.ralrefen.render.DhShaderTemporal;
import dev.ralrefen.render.IrisShaderTemporal;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.gl.program.Program;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL45C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
	targets = "net.irisshaders.iris.uniforms.custom.CustomUniforms",
	remap = false,
	priority = 1100
)
abstract class IrisTailProgramMixin {
	@Inject(method = "push", at = @At("RETURN"))
	private void ralrefen$displayUniforms(Object owner, CallbackInfo ci) {
		if (FabricLoader.getInstance().isModLoaded("distanthorizons")) {
			// Sync Distant Horizons with the GL program that is currently bound.
			try {
				DhShaderTemporal.synchronizeProgram(GL45C.glGetInteger(GL20C.GL_CURRENT_PROGRAM));
			} catch (RuntimeException | LinkageError error) {
				RalreFenClient.PIPELINE.shaderFailure(error);
			}
		}
		// Owners of other types are skipped, so only Iris Program objects reach
		// IrisShaderTemporal.
		if (owner instanceof Program program) {
			IrisShaderTemporal.program(program.getProgramId());
		}
	}
}
