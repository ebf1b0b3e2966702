// Stand-in for Minecraft's global settings uniform: frame-wide values shaders read.
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

public final class GlobalSettingsUniform {
	private int width;
	private int height;
	private float glintStrength;
	private long gameTime;
	private float partialTicks;
	private int menuBlurRadius;
	private Vec3 cameraPos = Vec3.ZERO;
	private boolean rgss;

	/**
	 * Only stores the values, whereas Minecraft writes them to a GPU uniform buffer.
	 */
	public void update(int width, int height, float glintStrength, long gameTime, float partialTicks,
			int menuBlurRadius, Vec3 cameraPos, boolean rgss) {
		this.width = width;
		this.height = height;
		this.glintStrength = glintStrength;
		this.gameTime = gameTime;
		this.partialTicks = partialTicks;
		this.menuBlurRadius = menuBlurRadius;
		this.cameraPos = cameraPos;
		this.rgss = rgss;
	}
}
