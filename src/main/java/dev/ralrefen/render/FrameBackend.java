/*
 * Defines the rendering-backend contract for temporal upscaling, frame generation and HUD
 * compositing, with a factory that picks the OpenGL or Vulkan implementation. Callers obtain a
 * backend from create, use it per frame, and close it when done.
 */
package dev.ralrefen.render;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import java.io.IOException;
import java.nio.file.Path;

import org.joml.Matrix4fc;

interface FrameBackend extends AutoCloseable {
	/**
	 * The backend is chosen from the display texture's concrete class; any other texture type
	 * throws instead of falling back.
	 */
	static FrameBackend create(RenderSize size, GpuTexture display, Path cache) throws IOException {
		if (display instanceof GlTexture) return new GlFrameBackend(size, cache);
		if (display instanceof VulkanGpuTexture) return new VulkanFrameBackend(size, cache);
		throw new IllegalStateException("Unsupported rendering backend: " + display.getClass().getName());
	}

	String name();
	TemporalUpscaler createTemporal(UpscalingMethod method) throws IOException;
	long texture(GpuTexture texture);
	void jitter(float currentX, float currentY, float previousX, float previousY);
	void enableGeneration() throws IOException;
	void releaseGeneration();
	/**
	 * previous is last frame's matrix; reset asks the backend to start history again instead of
	 * reprojecting.
	 */
	void prepare(GpuTexture color, GpuTexture depth, Matrix4fc inverseCurrent,
			Matrix4fc previous, boolean reverseZ, boolean zeroToOne,
			GpuTexture beforeHandDepth, boolean reset);
	void protectOverlays(GpuTexture color, GpuTexture handDepth);
	void upscale(GpuTexture source, GpuTexture output, float sharpness);
	/**
	 * reset discards accumulated history for this dispatch; frameNumber rises by one per dispatch.
	 */
	void dispatch(GpuTexture scene, boolean reset, float deltaMs, float near, float far, float fieldOfView, long frameNumber);
	void compositeHud(GpuTexture withUi, GpuTexture output);
	@Override
	void close();
}
