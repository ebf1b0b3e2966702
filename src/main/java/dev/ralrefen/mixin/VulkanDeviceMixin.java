package dev.ralrefen.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanQueue;

import dev.ralrefen.render.VulkanFeatures;

import org.lwjgl.vulkan.VkDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records each Vulkan device the host creates, and whether it has the storage-image access frame
 * generation needs.
 */
@Mixin(VulkanDevice.class)
abstract class VulkanDeviceMixin {
	@Inject(method = "<init>", at = @At("TAIL"))
	private void ralrefen$recordDevice(VkDevice device, VulkanQueue graphicsQueue, boolean storageImageWithoutFormat,
			CallbackInfo ci) {
		VulkanFeatures.recordDevice(device.address(), storageImageWithoutFormat);
	}
}
