// Stand-in for Minecraft's projection matrix buffer: uploads a projection into a GPU buffer (in OpenGL mode;
// the Vulkan mode draws nothing with it and only keeps it).
package net.minecraft.client.renderer;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import org.joml.Matrix4f;

public final class ProjectionMatrixBuffer {
	private static final int SIZE = 16 * Float.BYTES;
	private final int buffer;
	private final Matrix4f last = new Matrix4f();

	public ProjectionMatrixBuffer() {
		buffer = RenderSystem.isVulkan() ? 0 : glCreateBuffers();
		if (buffer != 0) glNamedBufferStorage(buffer, SIZE, GL_DYNAMIC_STORAGE_BIT);
	}

	public GpuBufferSlice getBuffer(Matrix4f projection) {
		last.set(projection);
		if (buffer != 0) glNamedBufferSubData(buffer, 0, projection.get(new float[16]));
		return new GpuBufferSlice(buffer, 0, SIZE);
	}

	/** The projection uploaded last. */
	public Matrix4f last() { return last; }

	public void close() {
		if (buffer != 0) glDeleteBuffers(buffer);
	}
}
