// Stand-in for Render Pearl's OpenGL surface: the window's default framebuffer and buffer swap.
package com.mojang.renderpearl.backend.opengl;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;

import org.lwjgl.glfw.GLFW;

public final class GlSurface implements GpuSurface {
	private final long window;
	private final int width;
	private final int height;
	private Configuration configuration;

	public GlSurface(long window, int width, int height) {
		this.window = window;
		this.width = width;
		this.height = height;
	}

	@Override
	public void configure(PresentMode mode) {
		configuration = new Configuration(width, height, mode);
		GLFW.glfwSwapInterval(mode == PresentMode.FIFO ? 1 : 0);
	}

	@Override
	public Optional<Configuration> currentConfiguration() {
		return Optional.ofNullable(configuration);
	}

	@Override
	public void blitFromTexture(CommandEncoder encoder, GpuTextureView texture) {
		int source = glCreateFramebuffers();
		try {
			glNamedFramebufferTexture(source, GL_COLOR_ATTACHMENT0, ((GlTextureView) texture).texture().glId(), 0);
			glBlitNamedFramebuffer(source, 0, 0, 0, texture.getWidth(0), texture.getHeight(0), 0, 0, width, height,
					GL_COLOR_BUFFER_BIT, GL_LINEAR);
		} finally {
			glDeleteFramebuffers(source);
		}
	}

	@Override
	public void present() {
		GLFW.glfwSwapBuffers(window);
		GLFW.glfwPollEvents();
	}

	@Override
	public void acquireNextTexture() {
		// The default framebuffer is ready again right after a swap.
	}
}
