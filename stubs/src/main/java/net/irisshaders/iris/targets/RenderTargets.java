// Stand-in for Iris's RenderTargets: the colortex buffers and depth textures of a pipeline.
package net.irisshaders.iris.targets;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import org.lwjgl.opengl.GL45C;

public final class RenderTargets {
	private final RenderTarget[] targets;
	private final int width;
	private final int height;
	private final GpuTexture depthTexture;
	private final GpuTexture noTranslucents;
	private final GpuTexture noHand;

	/** colortex0 to colortex15 in RGBA8, like the main target, beside the world's depth and two copies of it. */
	public RenderTargets(int width, int height, GpuTexture depthTexture) {
		this.width = width;
		this.height = height;
		this.depthTexture = depthTexture;
		targets = new RenderTarget[16];
		for (int i = 0; i < targets.length; i++) targets[i] = new RenderTarget(GL45C.GL_RGBA8, width, height);
		noTranslucents = RenderSystem.getDevice().createTexture("depthtex1", GpuFormat.D32_FLOAT, width, height);
		noHand = RenderSystem.getDevice().createTexture("depthtex2", GpuFormat.D32_FLOAT, width, height);
	}

	/** The colortex buffer of that index, or null past the last one. */
	public RenderTarget get(int index) {
		return index >= 0 && index < targets.length ? targets[index] : null;
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public GpuTexture getDepthTexture() { return depthTexture; }
	public GpuTexture getDepthTextureNoTranslucents() { return noTranslucents; }
	public GpuTexture getDepthTextureNoHand() { return noHand; }

	/** Copies the world depth, drawn before translucents and the hand, into depthtex1 and depthtex2. */
	public void copyWorldDepth() {
		copy(depthTexture, noTranslucents);
		copy(depthTexture, noHand);
	}

	private void copy(GpuTexture from, GpuTexture to) {
		GL45C.glCopyImageSubData(((GlTexture) from).glId(), GL45C.GL_TEXTURE_2D, 0, 0, 0, 0,
				((GlTexture) to).glId(), GL45C.GL_TEXTURE_2D, 0, 0, 0, 0, width, height, 1);
	}

	public void destroy() {
		for (RenderTarget target : targets) target.destroy();
		noTranslucents.close();
		noHand.close();
	}
}
