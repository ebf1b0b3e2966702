// Stand-in for Minecraft's RenderSystem: the device, compiled pipelines, default uniforms and samplers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class RenderSystem {
	private static GpuDevice device;
	private static @Nullable VulkanDevice vulkan;
	private static SamplerCache samplerCache;
	private static final Map<RenderPipeline, CompiledRenderPipeline> PIPELINES = new HashMap<>();

	private RenderSystem() {}

	/** Creates the OpenGL device on the current context. */
	public static void initRenderer() {
		device = new FrontendGpuDevice(new GlDevice());
		samplerCache = new SamplerCache();
	}

	/**
	 * Creates the Vulkan device and returns true, or says why there is none and returns false;
	 * the game then renders with OpenGL.
	 */
	public static boolean initVulkanRenderer() {
		try {
			vulkan = VulkanDevice.create();
		} catch (RuntimeException | LinkageError e) {
			System.out.println("No Vulkan driver (" + e.getMessage() + "); rendering with OpenGL");
			return false;
		}
		device = new FrontendGpuDevice(vulkan);
		return true;
	}

	public static boolean isVulkan() { return vulkan != null; }

	/** Destroys the Vulkan device, if there is one; the OpenGL device goes with its window. */
	public static void shutdownRenderer() {
		if (vulkan != null) vulkan.close();
		vulkan = null;
		device = null;
	}

	public static GpuDevice getDevice() {
		if (device == null) throw new IllegalStateException("The renderer is not initialized");
		return device;
	}

	public static SamplerCache getSamplerCache() { return samplerCache; }

	public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
		return PIPELINES.computeIfAbsent(pipeline, CompiledRenderPipeline::compile);
	}

	/** Publishes the pass's target size as ScreenSize. */
	public static void bindDefaultUniforms(RenderPass pass) {
		pass.setUniform("ScreenSize", pass.width(), pass.height());
	}
}
