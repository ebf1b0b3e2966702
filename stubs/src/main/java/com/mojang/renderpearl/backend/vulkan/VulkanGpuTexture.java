// Stand-in for Render Pearl's Vulkan texture: a texture backed by a VkImage in the general layout.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.nio.ByteBuffer;

import org.lwjgl.vulkan.VkDevice;

public final class VulkanGpuTexture extends GpuTexture {
	private final VulkanDevice device;
	private final long image;
	private final long memory;
	private boolean closed;

	VulkanGpuTexture(VulkanDevice device, String label, GpuFormat format, int width, int height, long image, long memory) {
		super(label, format, width, height);
		this.device = device;
		this.image = image;
		this.memory = memory;
	}

	public long vkImage() { return image; }

	/** Replaces a colour image's pixels with tightly packed RGBA8 rows, top row first. */
	public void write(ByteBuffer pixels) { device.copy(this, pixels, true); }

	/** Reads a colour image's pixels as tightly packed RGBA8 rows, top row first. */
	public void read(ByteBuffer pixels) { device.copy(this, pixels, false); }

	public void clearDepth(float depth) { device.clearDepth(this, depth); }

	@Override public boolean isClosed() { return closed; }

	@Override
	public void close() {
		if (closed) return;
		closed = true;
		VkDevice vk = device.vkDevice();
		vkDestroyImage(vk, image, null);
		vkFreeMemory(vk, memory, null);
	}
}
