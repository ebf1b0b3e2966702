// Stand-in for Minecraft's client: window, options, GUI, level, renderers and the frame loop.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;

public final class Minecraft {
	private static Minecraft instance;

	private final Window window;
	private final GameNarrator narrator = new GameNarrator();
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	public final Options options;
	public final Font font;
	public final Gui gui;
	public final LevelRenderer levelRenderer;
	public final GameRenderer gameRenderer;
	public ClientLevel level;

	public Minecraft(Window window) {
		instance = this;
		this.window = window;
		options = new Options(this);
		font = new Font();
		levelRenderer = new LevelRenderer();
		gameRenderer = new GameRenderer(this);
		gui = new Gui(this);
	}

	public static Minecraft getInstance() { return instance; }
	public Window getWindow() { return window; }
	public GameNarrator getNarrator() { return narrator; }
	/**
	 * This stub always returns false, whereas Minecraft reports true while a pausing screen is
	 * open in single-player.
	 */
	public boolean isPaused() { return false; }

	public void schedule(Runnable task) { tasks.add(task); }

	public void runScheduledTasks() {
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
	}

	/** Joins the test world: from now on the level is rendered. */
	public void joinWorld() {
		level = new ClientLevel();
	}

	/** Renders one frame and presents it to the window. */
	public void runFrame() {
		// Game time goes up by one per rendered frame in this stub, whereas Minecraft advances it
		// once per game tick.
		if (level != null) level.gameTime++;
		gameRenderer.render();
		GpuSurface surface = window.surface();
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		present(surface, encoder, gameRenderer.mainRenderTarget().getColorTextureView());
	}

	private void present(GpuSurface surface, CommandEncoder encoder, GpuTextureView frame) {
		surface.blitFromTexture(encoder, frame);
		encoder.submit();
		surface.present();
	}

	public void close() {
		gameRenderer.close();
		window.close();
	}
}
