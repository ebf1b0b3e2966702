// Stand-in for Iris's IrisRenderSystem: the GL calls Iris routes through one place.
package net.irisshaders.iris.gl;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL44C;

public final class IrisRenderSystem {
	/** GL_GPU_MEMORY_INFO_TOTAL_AVAILABLE_MEMORY_NVX, in KiB. */
	private static final int NVX_TOTAL_MEMORY = 0x9048;
	private static final long UNKNOWN_VRAM = 512L * 1024 * 1024;

	private IrisRenderSystem() {}

	/** Video memory in bytes as the driver reports it, or 512 MiB when it reports none. */
	public static long getVRAM() {
		if (GL.getCapabilities().GL_NVX_gpu_memory_info) {
			return GL11C.glGetInteger(NVX_TOTAL_MEMORY) * 1024L;
		}
		return UNKNOWN_VRAM;
	}

	public static void bufferStorage(int target, long size, int flags) {
		GL44C.glBufferStorage(target, size, flags);
	}
}
