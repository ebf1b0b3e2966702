// Stand-in for Minecraft's FogRenderer: the end of the world's part of a frame.
package net.minecraft.client.renderer.fog;

public final class FogRenderer {
	public void endFrame() {
		// The stand-in world has no fog buffers to rotate.
	}
}
