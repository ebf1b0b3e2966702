/*
 * Wraps two kinds of calls inside Iris's shader storage buffer setup lambda. The VRAM totals are
 * passed through OculusBufferBudget together with the driver's free buffer memory when ATI meminfo
 * is exposed, and every buffer storage allocation is followed by a readback of the size the driver
 * actually allocated.
 */
package dev.ralrefen.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ralrefen.render.OculusBufferBudget;

import org.lwjgl.opengl.ATIMeminfo;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL32C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Keeps default SSBO allocation within the memory advertised by the active driver. */
@Mixin(targets = "net/irisshaders/iris/gl/buffer/ShaderStorageBufferHolder", remap = false)
@Pseudo
abstract class OculusBufferBudgetMixin {
    /**
     * require and allow of 2 make the mixin fail to apply unless exactly two getVRAM calls are
     * matched.
     */
    @WrapOperation(
            method = "lambda$new$0",
            at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/gl/IrisRenderSystem;getVRAM()J"),
            require = 2,
            allow = 2)
    private long ralrefen$availableBufferMemory(Operation<Long> original) {
        long total = original.call();
        // Without the extension the original total is returned untouched.
        if (!GL.getCapabilities().GL_ATI_meminfo) return total;
        // The free-memory query writes four integers, so the array must hold four.
        var available = new int[4];
        GL11C.glGetIntegerv(ATIMeminfo.GL_VBO_FREE_MEMORY_ATI, available);
        return OculusBufferBudget.availableBytes(total, true, available);
    }

    @WrapOperation(
            method = "lambda$new$0",
            at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/gl/IrisRenderSystem;bufferStorage(IJI)V"),
            require = 1,
            allow = 1)
    private void ralrefen$checkedBufferStorage(
            int target, long size, int flags, Operation<Void> original) {
        original.call(target, size, flags);
        // Reads the size of the buffer currently bound to target, so it must follow the original
        // allocation call.
        OculusBufferBudget.requireAllocatedBytes(size, GL32C.glGetBufferParameteri64(target, GL32C.GL_BUFFER_SIZE));
    }
}
