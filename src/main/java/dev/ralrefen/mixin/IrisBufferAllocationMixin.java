/*
 * Wraps the single buffer-storage call inside Iris's static shader storage buffer creation. The
 * real allocation runs first, then the size the driver reports for the buffer bound to that target
 * must equal the requested size, or the check throws.
 */
package dev.ralrefen.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ralrefen.render.OculusBufferBudget;

import org.lwjgl.opengl.GL32C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.buffer.ShaderStorageBuffer", remap = false)
abstract class IrisBufferAllocationMixin {
    @WrapOperation(method = "createStatic", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/gl/IrisRenderSystem;bufferStorage(IJI)V"), require = 1, allow = 1)
    private void ralrefen$checkedBufferStorage(int target, long size, int usage, Operation<Void> original) {
        // This must run before the query so GL_BUFFER_SIZE describes the storage just allocated on
        // this target.
        original.call(target, size, usage);
        OculusBufferBudget.requireAllocatedBytes(size, GL32C.glGetBufferParameteri64(target, GL32C.GL_BUFFER_SIZE));
    }
}
