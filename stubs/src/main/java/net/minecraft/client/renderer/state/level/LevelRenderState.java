// Stand-in for Minecraft's level render state.
package net.minecraft.client.renderer.state.level;

public final class LevelRenderState {
	public final CameraRenderState cameraRenderState = new CameraRenderState();
	public final PlayerRenderState playerRenderState = new PlayerRenderState();
	public long gameTime;
	public float worldPartialTicks;
}
