package dev.ralrefen.mixin;

import com.google.common.collect.ImmutableList;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralrefen.render.IrisShaderTemporal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Passes the sources Iris reads for a pack through the temporal source rewrites. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.ShaderPack", remap = false)
abstract class IrisShaderSourceMixin {
	/**
	 * Program sources get the per-program rewrite; the path is pack-relative with a leading slash,
	 * e.g. "/world0/composite6.fsh".
	 */
	@WrapMethod(method = "readProgram")
	private ImmutableList<String> ralrefen$programSource(String path, Operation<ImmutableList<String>> original) {
		return IrisShaderTemporal.sourceForProgram(path, original.call(path));
	}

	/** The expanded shaders.properties has no program, so it gets the shared rewrite only. */
	@WrapMethod(method = "readProperties")
	private ImmutableList<String> ralrefen$propertiesSource(Operation<ImmutableList<String>> original) {
		return IrisShaderTemporal.source(original.call());
	}
}
