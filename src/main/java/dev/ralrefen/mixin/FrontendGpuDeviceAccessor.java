/*
 * Mixin accessor that reads the private backend field of FrontendGpuDevice; a FrontendGpuDevice
 * cast to this interface returns it.
 */
package dev.ralrefen.mixin;

import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the backend behind Render Pearl's frontend device. */
@Mixin(FrontendGpuDevice.class)
public interface FrontendGpuDeviceAccessor {
	@Accessor("backend")
	GpuDeviceBackend ralrefen$getBackend();
}
