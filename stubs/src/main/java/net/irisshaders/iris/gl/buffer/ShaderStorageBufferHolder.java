// Stand-in for Iris's ShaderStorageBufferHolder: allocates a pack's buffer objects within the video memory.
package net.irisshaders.iris.gl.buffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.gl.IrisRenderSystem;

public final class ShaderStorageBufferHolder {
	private final List<ShaderStorageBuffer> buffers = new ArrayList<>();

	/** Each buffer may take at most half of the video memory. */
	public ShaderStorageBufferHolder(Map<Integer, Long> sizes) {
		sizes.forEach((index, size) -> {
			if (size > IrisRenderSystem.getVRAM() / 2) {
				throw new IllegalStateException("Shader storage buffer " + index + " of " + size
						+ " bytes exceeds half of the " + IrisRenderSystem.getVRAM() + " bytes of video memory");
			}
			ShaderStorageBuffer buffer = new ShaderStorageBuffer(index, size);
			buffer.createStatic();
			buffers.add(buffer);
		});
	}

	public void destroyBuffers() {
		buffers.forEach(ShaderStorageBuffer::destroy);
		buffers.clear();
	}
}
