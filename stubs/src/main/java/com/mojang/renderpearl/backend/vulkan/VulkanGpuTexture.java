// Stand-in for Render Pearl's Vulkan texture: a texture backed by a VkImage.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public final class VulkanGpuTexture extends GpuTexture {
	private final long image;
	private boolean closed;

	public VulkanGpuTexture(String label, GpuFormat format, int width, int height, long image) {
		super(label, format, width, height);
		this.image = image;
	}

	public long vkImage() { return image; }
	@Override public boolean isClosed() { return closed; }
	@Override public void close() { closed = true; }
}
