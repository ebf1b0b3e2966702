// Stand-in for Minecraft's window render state: the size rendering sees this frame.
package net.minecraft.client.renderer.state;

public final class WindowRenderState {
	public int width;
	public int height;
	public boolean isMinimized;
}
