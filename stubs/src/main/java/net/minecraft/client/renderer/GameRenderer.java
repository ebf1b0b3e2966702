// Stand-in for Minecraft's GameRenderer: one frame of world, 3D HUD and GUI into the main target (in Vulkan
// mode the world only, copied in from the CPU).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import java.nio.ByteBuffer;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

public class GameRenderer {
	/**
	 * The field of view is fixed at 70 degrees here, whereas Minecraft works it out each frame
	 * from the FOV option and effects.
	 */
	private static final float FOV = (float) Math.toRadians(70);
	private final Minecraft minecraft;
	private final RenderTarget mainRenderTarget;
	private final RenderTarget hud3DTarget;
	private final GameRenderState gameRenderState = new GameRenderState();
	private final GlobalSettingsUniform globalSettingsUniform = new GlobalSettingsUniform();
	private final ProjectionMatrixBuffer projectionMatrixBuffer = new ProjectionMatrixBuffer();
	private final FogRenderer fogRenderer = new FogRenderer();

	public GameRenderer(Minecraft minecraft) {
		this.minecraft = minecraft;
		Window window = minecraft.getWindow();
		mainRenderTarget = new TextureTarget("Main", window.getWidth(), window.getHeight(), GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
		hud3DTarget = new TextureTarget("3D HUD", window.getWidth(), window.getHeight(), GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
	}

	public GameRenderState gameRenderState() { return gameRenderState; }
	public RenderTarget mainRenderTarget() { return mainRenderTarget; }
	public ProjectionMatrixBuffer projectionMatrixBuffer() { return projectionMatrixBuffer; }

	public void render() {
		extractState();
		GpuDevice device = RenderSystem.getDevice();
		CommandEncoder encoder = device.createCommandEncoder();
		OptionsRenderState options = gameRenderState.optionsRenderState;
		LevelRenderState level = gameRenderState.levelRenderState;
		globalSettingsUniform.update(gameRenderState.windowRenderState.width, gameRenderState.windowRenderState.height,
				options.glintStrength, level.gameTime, level.worldPartialTicks, options.menuBackgroundBlurriness,
				level.cameraRenderState.pos, false);
		if (gameRenderState.shouldRenderLevel) renderLevel(encoder);
		fogRenderer.endFrame();
		renderGui(encoder);
		for (WorldRenderHooks.Listener listener : WorldRenderHooks.LISTENERS) listener.frameEnd();
	}

	private void extractState() {
		Window window = minecraft.getWindow();
		gameRenderState.windowRenderState.width = window.getWidth();
		gameRenderState.windowRenderState.height = window.getHeight();
		gameRenderState.shouldRenderLevel = minecraft.level != null;
		if (minecraft.level != null) gameRenderState.levelRenderState.gameTime = minecraft.level.gameTime;
	}

	/**
	 * Terrain, entities and sky are replaced by one full-screen pattern. WORLD_PATTERN draws it,
	 * or in Vulkan mode it is filled on the CPU and copied in, and depth starts at 1.
	 */
	private void renderLevel(CommandEncoder encoder) {
		for (WorldRenderHooks.Listener listener : WorldRenderHooks.LISTENERS) listener.beginLevel();
		CameraRenderState camera = gameRenderState.levelRenderState.cameraRenderState;
		Matrix4f projection = new Matrix4f().perspective(FOV, (float) mainRenderTarget.width / mainRenderTarget.height,
				0.05f, camera.depthFar, true);
		projectionMatrixBuffer.getBuffer(projection);
		if (mainRenderTarget.getColorTexture() instanceof VulkanGpuTexture color) {
			copyWorldPattern(color, (VulkanGpuTexture) mainRenderTarget.getDepthTexture());
		} else try (RenderPass pass = encoder.createRenderPass(() -> "Level", mainRenderTarget.getColorTextureView(),
				Optional.of(0xFF000000), mainRenderTarget.getDepthTextureView(), OptionalDouble.of(1.0))) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.WORLD_PATTERN));
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("Depth", 0.5f);
			pass.draw(3, 1, 0, 0);
		}
		for (WorldRenderHooks.Listener listener : WorldRenderHooks.LISTENERS) listener.levelRendered();
		render3dHud(camera, gameRenderState.levelRenderState.playerRenderState, gameRenderState.optionsRenderState, false);
		for (WorldRenderHooks.Listener listener : WorldRenderHooks.LISTENERS) listener.levelFinished();
	}

	/**
	 * Draws the first-person hand: a skin-coloured block at the bottom right, in front of the world
	 * (not in Vulkan mode).
	 */
	private void render3dHud(CameraRenderState camera, PlayerRenderState player, OptionsRenderState options,
			boolean consistentDepthRequired) {
		RenderTarget target = consistentDepthRequired ? hud3DTarget : mainRenderTarget;
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		if (!RenderSystem.isVulkan()) {
			try (RenderPass pass = encoder.createRenderPass(() -> "Hand", mainRenderTarget.getColorTextureView(),
					Optional.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
				pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.FILL));
				pass.setUniform("Depth", 0.1f);
				pass.setUniform("Color", 0.85f, 0.65f, 0.5f, 1f);
				pass.enableScissor(pass.width() * 70 / 100, pass.height() * 75 / 100, pass.width() / 10, pass.height() / 4);
				pass.draw(3, 1, 0, 0);
			}
		}
		for (WorldRenderHooks.Listener listener : WorldRenderHooks.LISTENERS) listener.handRendered();
	}

	/** A crosshair and a hotbar; a dimmed overlay while a screen is open (not in Vulkan mode). */
	private void renderGui(CommandEncoder encoder) {
		if (RenderSystem.isVulkan()) return;
		try (RenderPass pass = encoder.createRenderPass(() -> "GUI", mainRenderTarget.getColorTextureView(), Optional.empty())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.FILL));
			// Minecraft draws the crosshair and hotbar as sprites, but here they are flat fills
			// sized in GUI pixels times the whole-number scale. For example, a window 854 wide
			// with a GUI width of 427 gives a scale of 2 and a 364x44 hotbar.
			int scale = minecraft.getWindow().getWidth() / minecraft.getWindow().getGuiScaledWidth();
			int centerX = pass.width() / 2;
			int centerY = pass.height() / 2;
			if (gameRenderState.shouldRenderLevel) {
				fill(pass, centerX - 4 * scale, centerY - scale / 2, 9 * scale, scale, 1f, 1f, 1f, 1f);
				fill(pass, centerX - scale / 2, centerY - 4 * scale, scale, 9 * scale, 1f, 1f, 1f, 1f);
				fill(pass, centerX - 91 * scale, pass.height() - 22 * scale, 182 * scale, 22 * scale, 0.2f, 0.2f, 0.2f, 0.8f);
			}
			if (minecraft.gui.screen() != null) fill(pass, 0, 0, pass.width(), pass.height(), 0f, 0f, 0f, 0.5f);
		}
	}

	/**
	 * The pattern of RenderPipelines.WORLD_PATTERN at the target's size, filled on the CPU and
	 * copied into the colour image; depth is cleared to the far plane.
	 */
	private static void copyWorldPattern(VulkanGpuTexture color, VulkanGpuTexture depth) {
		int width = color.getWidth(0);
		int height = color.getHeight(0);
		ByteBuffer pixels = MemoryUtil.memAlloc(width * height * 4);
		try {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					float px = (x + 0.5f) / width;
					float py = (y + 0.5f) / height;
					int rgb = px >= 0.05f && px < 0.2f && py >= 0.05f && py < 0.2f ? (x % 2 == 1 ? 0xFFFFFF : 0)
							: py < 0.5f ? (px < 0.5f ? 0xFF0000 : 0x00FF00) : (px < 0.5f ? 0x0000FF : 0xFFFF00);
					int i = (y * width + x) * 4;
					pixels.put(i, (byte) (rgb >> 16)).put(i + 1, (byte) (rgb >> 8)).put(i + 2, (byte) rgb).put(i + 3, (byte) 255);
				}
			}
			color.write(pixels);
		} finally {
			MemoryUtil.memFree(pixels);
		}
		depth.clearDepth(1f);
	}

	private static void fill(RenderPass pass, int x, int y, int width, int height, float r, float g, float b, float a) {
		pass.setUniform("Color", r, g, b, a);
		pass.enableScissor(x, y, width, height);
		pass.draw(3, 1, 0, 0);
	}

	public void close() {
		for (WorldRenderHooks.Listener listener : WorldRenderHooks.LISTENERS) listener.closed();
		projectionMatrixBuffer.close();
		mainRenderTarget.destroyBuffers();
		hud3DTarget.destroyBuffers();
	}
}
