// Stand-in for Minecraft's Window: a GLFW window with an OpenGL 4.5 core context and its surface, or, with
// -Dgame.backend=vulkan and a Vulkan driver, a Vulkan device and no window.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.backend.opengl.GlSurface;
import com.mojang.renderpearl.backend.vulkan.VulkanSurface;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public final class Window {
	private final long handle;
	private final int width;
	private final int height;
	/**
	 * Fixed at 2 here; Minecraft's window derives its GUI scale from the options and the window
	 * size.
	 */
	private final int guiScale = 2;
	private final GpuSurface surface;

	public Window(int width, int height, String title) {
		this.width = width;
		this.height = height;
		if ("vulkan".equals(System.getProperty("game.backend")) && RenderSystem.initVulkanRenderer()) {
			handle = 0;
			surface = new VulkanSurface(width, height);
			updateVsync(false);
			return;
		}
		GLFWErrorCallback.createPrint(System.err).set();
		if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
		GLFW.glfwDefaultWindowHints();
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
		// Not resizable here, unlike Minecraft's window, which follows resizes of its framebuffer.
		GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
		handle = GLFW.glfwCreateWindow(width, height, title, 0, 0);
		if (handle == 0) throw new IllegalStateException("No OpenGL 4.5 core context");
		GLFW.glfwMakeContextCurrent(handle);
		GL.createCapabilities();
		RenderSystem.initRenderer();
		surface = new GlSurface(handle, width, height);
		updateVsync(false);
	}

	public long handle() { return handle; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getGuiScaledWidth() { return width / guiScale; }
	public int getGuiScaledHeight() { return height / guiScale; }
	public GpuSurface surface() { return surface; }

	public void updateVsync(boolean vsync) {
		surface.configure(vsync ? GpuSurface.PresentMode.FIFO : GpuSurface.PresentMode.IMMEDIATE);
	}

	public void close() {
		RenderSystem.shutdownRenderer();
		if (handle == 0) return;
		GLFW.glfwDestroyWindow(handle);
		GLFW.glfwTerminate();
	}
}
