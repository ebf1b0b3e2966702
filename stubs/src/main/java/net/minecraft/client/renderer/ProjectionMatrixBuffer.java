// Stand-in for Minecraft's projection matrix buffer: uploads a projection into a GPU buffer.
package net.minecraft.client.renderer;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import org.joml.Matrix4f;

public final class ProjectionMatrixBuffer {
	private static final int SIZE = 16 * Float.BYTES;
	private final int buffer;
	private final Matrix4f last = new Matrix4f();

	public ProjectionMatrixBuffer() {
		buffer = glCreateBuffers();
		glNamedBufferStorage(buffer, SIZE, GL_DYNAMIC_STORAGE_BIT);
	}

	public GpuBufferSlice getBuffer(Matrix4f projection) {
		last.set(projection);
		glNamedBufferSubData(buffer, 0, projection.get(new float[16]));
		return new GpuBufferSlice(buffer, 0, SIZE);
	}

	/** The projection uploaded last. */
	public Matrix4f last() { return last; }

	public void close() {
		glDeleteBuffers(buffer);
	}
}
