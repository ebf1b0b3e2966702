/*
 * Exposes a setter for the shader mod's gbufferProjection field, letting other code overwrite the
 * captured projection directly instead of going through setGbufferProjection.
 */
package dev.ralrefen.mixin;

import net.minecraft.class_1159;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net/coderbot/iris/uniforms/CapturedRenderingState", remap = false)
public interface IrisCapturedStateAccess {
	@Accessor("gbufferProjection")
	void ralrefen$projection(class_1159 projection);
}
