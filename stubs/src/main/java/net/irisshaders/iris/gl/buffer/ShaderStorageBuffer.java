// Stand-in for Iris's ShaderStorageBuffer: one pack buffer object bound to its index.
package net.irisshaders.iris.gl.buffer;

import net.irisshaders.iris.gl.IrisRenderSystem;

import org.lwjgl.opengl.GL45C;

public final class ShaderStorageBuffer {
	private final int index;
	private final long size;
	private int id;

	public ShaderStorageBuffer(int index, long size) {
		this.index = index;
		this.size = size;
	}

	/** Allocates immutable storage of the buffer's size and binds it to its index. */
	public void createStatic() {
		id = GL45C.glGenBuffers();
		GL45C.glBindBuffer(GL45C.GL_SHADER_STORAGE_BUFFER, id);
		IrisRenderSystem.bufferStorage(GL45C.GL_SHADER_STORAGE_BUFFER, size, 0);
		GL45C.glBindBufferBase(GL45C.GL_SHADER_STORAGE_BUFFER, index, id);
		GL45C.glBindBuffer(GL45C.GL_SHADER_STORAGE_BUFFER, 0);
	}

	public void destroy() {
		GL45C.glDeleteBuffers(id);
		id = 0;
	}
}
