// Stand-in for Render Pearl's Vulkan texture view: a VkImageView of the whole image.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.lwjgl.vulkan.VkDevice;

public final class VulkanTextureView extends GpuTextureView {
	private final VkDevice device;
	private final long view;
	private boolean closed;

	VulkanTextureView(VkDevice device, VulkanGpuTexture texture, long view) {
		super(texture);
		this.device = device;
		this.view = view;
	}

	public long vkImageView() { return view; }
	@Override public VulkanGpuTexture texture() { return (VulkanGpuTexture) super.texture(); }

	@Override
	public void close() {
		if (closed) return;
		closed = true;
		vkDestroyImageView(device, view, null);
	}
}
