// Stand-in for Minecraft's LevelRenderer: keeps the size its level buffers follow.
package net.minecraft.client.renderer;

public final class LevelRenderer {
	private int width;
	private int height;

	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
