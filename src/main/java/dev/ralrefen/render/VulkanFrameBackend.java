/*
 * Adapts the host's Vulkan renderer to a native frame context. It finds the VulkanDevice behind
 * RenderSystem, loads the native library and creates a context sized from RenderSize. Each texture
 * is handed to native code as a VkImage handle after its type and format are checked. Every native
 * call is preceded by flush, which submits a host command encoder so work recorded so far reaches
 * the queue first. Temporal upscaling and frame generation both require the device to be recorded
 * in VulkanFeatures with frame generation on.
 */
package dev.ralrefen.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanQueue;

import dev.ralrefen.mixin.FrontendGpuDeviceAccessor;
import dev.ralrefen.nativebridge.NativeFsr;
import dev.ralrefen.nativebridge.NativeVulkan;

import java.io.IOException;
import java.nio.file.Path;

import org.joml.Matrix4fc;

final class VulkanFrameBackend implements FrameBackend
{
    private final RenderSize size;
    private final VulkanDevice device;
    /**
     * Native context handle; zero before creation and after close.
     */
    private long context;
    private float jitterX, jitterY, previousJitterX, previousJitterY;
    /**
     * Set once any nonzero jitter reaches prepare and kept until close, so later zero-jitter
     * frames still update the native jitter.
     */
    private boolean jitterUsed;

    VulkanFrameBackend(RenderSize size, Path cache) throws IOException
    {
        this.size = size;
        // The device must expose its backend through the mixin accessor, and that backend must be
        // a VulkanDevice; otherwise construction fails before any native loading.
        if (!(RenderSystem.getDevice() instanceof FrontendGpuDeviceAccessor access)
            || !((Object) access.ralrefen$getBackend() instanceof VulkanDevice candidate))
        {
            throw new IllegalStateException("The Vulkan renderer does not expose the required device interface");
        }
        this.device = candidate;
        // The native library is loaded from the cache directory before the first context is
        // created.
        NativeFsr.load(cache);
        ensureContext();
    }

    @Override public String name()
    {
        return "Vulkan";
    }

    @Override public TemporalUpscaler createTemporal(UpscalingMethod method)
    {
        // Temporal upscaling reuses the frame-generation feature check on this exact device
        // handle.
        if (!VulkanFeatures.frameGenerationEnabled(device.vkDevice().address()))
        {
            throw new IllegalStateException("Vulkan unformatted storage-image access is not enabled");
        }
        VulkanQueue queue = device.graphicsQueue();
        // The upscaler borrows this device and graphics queue and receives this::flush, so it
        // submits host work before its own native calls.
        return new TemporalUpscaler(size, device.vkDevice().getPhysicalDevice().address(),
                device.vkDevice().address(), queue.vkQueue().address(),
                queue.queueFamilyIndex(), this::flush, method);
    }

    @Override public long texture(GpuTexture texture)
    {
        // Only the Vulkan type and open state are really checked here, since the texture's own
        // format is passed as the expected one.
        return image(texture, texture.getFormat());
    }

    @Override public void jitter(float currentX, float currentY, float previousX, float previousY)
    {
        // Stored until the next prepare, which uses them to jitter the previous matrix.
        jitterX = currentX;
        jitterY = currentY;
        previousJitterX = previousX;
        previousJitterY = previousY;
    }

    private void ensureContext()
    {
        if (context != 0) return;
        flush();
        VulkanQueue queue = device.graphicsQueue();
        context = NativeVulkan.create(device.vkDevice().getPhysicalDevice().address(),
                device.vkDevice().address(), queue.vkQueue().address(), queue.queueFamilyIndex(),
                size.renderWidth(), size.renderHeight(), size.displayWidth(), size.displayHeight());
    }

    @Override public void enableGeneration()
    {
        if (!VulkanFeatures.frameGenerationEnabled(device.vkDevice().address()))
        {
            throw new IllegalStateException(
                    "Vulkan unformatted storage-image access is not enabled; FSR 1 remains available");
        }
        ensureContext();
        flush();
        NativeVulkan.enableFrameGeneration(context);
    }

    @Override public void prepare(GpuTexture color, GpuTexture depth, Matrix4fc inverseCurrent,
                                  Matrix4fc previous, boolean reverseZ, boolean zeroToOne,
                                  GpuTexture firstPersonDepth, boolean reset)
    {
        // Only reverse-Z, zero-to-one depth without a separate first-person depth is supported.
        if (!reverseZ || !zeroToOne || firstPersonDepth != null)
            throw new IllegalStateException("Unsupported Vulkan depth convention");
        long input = image(color, GpuFormat.RGBA8_UNORM);
        long z = image(depth, GpuFormat.D32_FLOAT);
        flush();
        if (jitterUsed || jitterX != 0.0f || jitterY != 0.0f)
        {
            NativeVulkan.setJitter(context, jitterX, jitterY);
            jitterUsed = true;
            // The previous matrix receives the jitter difference: a current 0.25 and previous
            // -0.25 give an offset of 0.5.
            previous = TemporalJitter.projection(previous,
                    new TemporalJitter.Offset(jitterX - previousJitterX,
                    jitterY - previousJitterY), size);
        }
        NativeVulkan.prepare(context, input, z, inverseCurrent.get(new float[16]),
                previous.get(new float[16]), reset);
    }

    @Override public void protectOverlays(GpuTexture color, GpuTexture handDepth)
    {
        long input = image(color, GpuFormat.RGBA8_UNORM);
        long z = image(handDepth, GpuFormat.D32_FLOAT);
        flush();
        NativeVulkan.protectOverlays(context, input, z);
    }

    @Override public void upscale(GpuTexture source, GpuTexture output, float sharpness)
    {
        // Recreates the context if close or releaseGeneration cleared it.
        ensureContext();
        long input = image(source, GpuFormat.RGBA8_UNORM);
        long result = image(output, GpuFormat.RGBA8_UNORM);
        flush();
        NativeVulkan.upscale(context, input, result, sharpness);
    }

    @Override public void dispatch(GpuTexture scene, boolean reset, float deltaMs, float near,
                                   float far, float fov, long frameId)
    {
        long input = image(scene, GpuFormat.RGBA8_UNORM);
        flush();
        NativeVulkan.dispatch(context, input, reset, deltaMs, near, far, fov, frameId);
    }

    @Override public void compositeHud(GpuTexture withUi, GpuTexture output)
    {
        long input = image(withUi, GpuFormat.RGBA8_UNORM);
        long result = image(output, GpuFormat.RGBA8_UNORM);
        flush();
        NativeVulkan.compositeHud(context, input, result);
    }

    @Override public void releaseGeneration()
    {
        close();
    }

    @Override public void close()
    {
        if (context != 0)
        {
            long old = context;
            // Zeroed before destroy so a repeated close skips the native call, and jitterUsed is
            // cleared for any later context.
            context = 0;
            jitterUsed = false;
            NativeVulkan.destroy(old);
        }
    }

    private void flush()
    {
        RenderSystem.getDevice().createCommandEncoder().submit();
    }

    private static long image(GpuTexture texture, GpuFormat expected)
    {
        // Anything but an open Vulkan texture of the expected format is rejected, and the raw
        // VkImage handle is returned for native code.
        if (!(texture instanceof VulkanGpuTexture image)
            || texture.getFormat() != expected || texture.isClosed())
        {
            throw new IllegalStateException("Expected an open Vulkan " + expected + " texture");
        }
        return image.vkImage();
    }
}
