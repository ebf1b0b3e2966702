/*
 * Wraps both getVRAM calls in Iris's storage-buffer holder lambda. When the driver offers
 * ATI_meminfo, the free VBO memory it reports is passed with the original figure to
 * OculusBufferBudget.availableBytes, which can raise the budget but never lower it. Otherwise the
 * original value passes through unchanged.
 */
package dev.ralrefen.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ralrefen.render.OculusBufferBudget;

import org.lwjgl.opengl.ATIMeminfo;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder", remap = false)
abstract class IrisBufferBudgetMixin {
    /**
     * require and allow of 2 mean exactly two call sites must match.
     */
    @WrapOperation(method = "lambda$new$0", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/gl/IrisRenderSystem;getVRAM()J"), require = 2, allow = 2)
    private long ralrefen$availableBufferMemory(Operation<Long> original) {
        long vram = original.call();
        if (!GL.getCapabilities().GL_ATI_meminfo) {
            return vram;
        }
        // ATI_meminfo writes four KiB values here, and availableBytes ignores any array whose
        // length is not 4.
        int[] meminfo = new int[4];
        GL11C.glGetIntegerv(ATIMeminfo.GL_VBO_FREE_MEMORY_ATI, meminfo);
        return OculusBufferBudget.availableBytes(vram, true, meminfo);
    }
}
