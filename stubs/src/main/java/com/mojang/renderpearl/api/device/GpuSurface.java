// Stand-in for Render Pearl's GpuSurface: the window's swap chain.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;

public interface GpuSurface {
	enum PresentMode { IMMEDIATE, FIFO }

	record Configuration(int width, int height, PresentMode presentMode) {}

	/** Presents at the surface's size in the given mode from now on. */
	void configure(PresentMode mode);

	Optional<Configuration> currentConfiguration();

	/** Copies the texture into the surface's current image, scaled to the surface size. */
	void blitFromTexture(CommandEncoder encoder, GpuTextureView texture);

	void present();

	void acquireNextTexture() throws SurfaceException;
}
