// Stand-in for Render Pearl's Vulkan surface: the stand-in opens no window in Vulkan mode, so nothing is shown.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;

public final class VulkanSurface implements GpuSurface {
	private final int width;
	private final int height;
	private Configuration configuration;

	public VulkanSurface(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void configure(PresentMode mode) {
		configuration = new Configuration(width, height, mode);
	}

	@Override
	public Optional<Configuration> currentConfiguration() {
		return Optional.ofNullable(configuration);
	}

	@Override
	public void blitFromTexture(CommandEncoder encoder, GpuTextureView texture) {
		// No swap chain: the frame stays in the texture it was drawn into.
	}

	@Override
	public void present() {
		// Nothing to show.
	}

	@Override
	public void acquireNextTexture() {
		// Nothing to acquire.
	}
}
