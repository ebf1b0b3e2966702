package dev.ralrefen.render;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import java.io.IOException;
import java.nio.file.Path;

import org.joml.Matrix4fc;

/**
 * One backend per render size and graphics API; the concrete type follows the display texture's
 * type.
 */
interface FrameBackend extends AutoCloseable {
	static FrameBackend create(RenderSize size, GpuTexture display, Path cache) throws IOException {
		if (display instanceof GlTexture) return new GlFrameBackend(size, cache);
		if (display instanceof VulkanGpuTexture) return new VulkanFrameBackend(size, cache);
		// Any display texture other than an OpenGL or Vulkan one is rejected at creation rather
		// than at first use.
		throw new IllegalStateException("Unsupported rendering backend: " + display.getClass().getName());
	}

	String name();
	TemporalUpscaler createTemporal(UpscalingMethod method) throws IOException;
	long texture(GpuTexture texture);
	void jitter(float x, float y, float vx, float vy);
	void enableGeneration() throws IOException;
	void releaseGeneration();
	/**
	 * previous is last frame's matrix; initializeHistory asks the backend to start temporal
	 * history again instead of reprojecting.
	 */
	void prepare(GpuTexture color, GpuTexture depth, Matrix4fc matrix,
			Matrix4fc previous, boolean handDepth, boolean initializeHistory,
			GpuTexture hand, boolean foveated);
	void protectOverlays(GpuTexture color, GpuTexture moved);
	void upscale(GpuTexture input, GpuTexture output, float sharpness);
	/**
	 * previous is the value passed in by the caller; reset discards accumulated history for this
	 * dispatch.
	 */
	void dispatch(GpuTexture output, boolean reset, float mipBias, float jitter, float delta, float sharpness, long previous);
	void compositeHud(GpuTexture game, GpuTexture ui);
	@Override
	void close();
}
