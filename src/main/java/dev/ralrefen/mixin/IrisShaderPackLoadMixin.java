package dev.ralrefen.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ralrefen.render.IrisShaderTemporal;

import java.nio.file.Path;
import java.util.Properties;

import net.irisshaders.iris.shaderpack.ShaderPack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Tells the temporal path which pack Iris is about to compile and when it has compiled. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
abstract class IrisShaderPackLoadMixin {
	/**
	 * Wraps the pack's construction, which reads and processes every source file. A pack that
	 * throws is never reported as compiled, so eligibility sees the failed compilation.
	 */
	@WrapOperation(method = "loadExternalShaderpack", at = @At(value = "NEW", target = "net/irisshaders/iris/shaderpack/ShaderPack"))
	private static ShaderPack ralrefen$compile(Path shaders, Properties options, Operation<ShaderPack> original) {
		IrisShaderTemporal.compiling(shaders);
		ShaderPack pack = original.call(shaders, options);
		IrisShaderTemporal.compiled(pack);
		return pack;
	}
}
