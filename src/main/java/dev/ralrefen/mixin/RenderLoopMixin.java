/*
 * Wraps the target method so the pipeline's restore runs after it, even when it throws. It also
 * calls begin just before each call to method_3188 inside that method. Restore therefore runs on
 * every pass, including ones that fail before begin is reached.
 */
package dev.ralrefen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralrefen.RalreFenClient;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
abstract class RenderLoopMixin {
    @WrapMethod(method = "method_3192")
    private void ralrefen$restore(final class_9779 delta, final boolean level, final Operation<Void> original) {
        try { original.call(delta, level); } finally { RalreFenClient.PIPELINE.restore(); }
    }

    @Inject(method = "method_3192", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_757;method_3188(Lnet/minecraft/class_9779;)V"))
    private void ralrefen$begin(final CallbackInfo ci) { RalreFenClient.PIPELINE.begin(); }
}
