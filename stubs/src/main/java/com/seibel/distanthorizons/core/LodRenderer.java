// Stand-in for Distant Horizons' LOD renderer: draws the (empty) LOD buffers each frame and fires DH's render events.
package com.seibel.distanthorizons.core;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.override.rendering.IDhApiShaderProgram;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeBufferRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderCleanupEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiColorDepthTextureCreatedEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.WorldRenderHooks;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL45C;

final class LodRenderer implements WorldRenderHooks.Listener {
	/** DH's clip planes: LODs start a chunk away and reach 256 chunks. */
	static final float NEAR = 16.0F;
	static final float FAR = 4096.0F;

	private final IDhApiConfig config;
	private int width;
	private int height;
	private int colorTexture;
	private int depthTexture;

	LodRenderer(IDhApiConfig config) {
		this.config = config;
	}

	/**
	 * Draws the opaque then the translucent LOD pass, with the override program when another mod
	 * bound one. The stand-in world has no LODs loaded, so each pass leaves DH's textures cleared.
	 */
	@Override
	public void beginLevel() {
		if (!config.graphics().renderingEnabled().getValue()) return;
		RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		if (main.width != width || main.height != height) createTextures(main.width, main.height);
		// The field of view is fixed at 70 degrees in this stub, whereas Distant Horizons builds
		// its projection from the game's own.
		Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70.0), (float) width / height, NEAR, FAR);
		Matrix4f view = new Matrix4f(Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState.viewRotationMatrix);
		IDhApiShaderProgram override = DhApi.overrides.get(IDhApiShaderProgram.class);
		for (boolean translucent : new boolean[] {false, true}) {
			IDhApiShaderProgram program = override == null ? null : override.forPass(translucent);
			if (program != null) {
				program.bind();
				// World height and partial ticks are always zero in this stub, whereas Distant
				// Horizons passes the current frame's values.
				program.fillUniformData(projection, view, 0, 0.0F);
			}
			var param = new DhApiBeforeBufferRenderEvent.EventParam(projection, view, 0.0F, translucent);
			ApiInjectors.EVENTS.fire(DhApiBeforeBufferRenderEvent.class, listener -> listener.beforeRender(new DhApiEventParam<>(param)));
			if (!translucent) {
				GL45C.glClearTexImage(colorTexture, 0, GL45C.GL_RGBA, GL45C.GL_FLOAT, new float[] {0, 0, 0, 0});
				GL45C.glClearTexImage(depthTexture, 0, GL45C.GL_DEPTH_COMPONENT, GL45C.GL_FLOAT, new float[] {1});
			}
			if (program != null) program.unbind();
		}
		var param = new DhApiRenderParam(projection, view, 0.0F);
		ApiInjectors.EVENTS.fire(DhApiBeforeRenderCleanupEvent.class, listener -> listener.beforeCleanup(new DhApiEventParam<>(param)));
	}

	private void createTextures(int width, int height) {
		deleteTextures();
		this.width = width;
		this.height = height;
		colorTexture = GL45C.glCreateTextures(GL45C.GL_TEXTURE_2D);
		GL45C.glTextureStorage2D(colorTexture, 1, GL45C.GL_RGBA8, width, height);
		depthTexture = GL45C.glCreateTextures(GL45C.GL_TEXTURE_2D);
		GL45C.glTextureStorage2D(depthTexture, 1, GL45C.GL_DEPTH_COMPONENT32F, width, height);
		var param = new DhApiColorDepthTextureCreatedEvent.EventParam(width, height);
		ApiInjectors.EVENTS.fire(DhApiColorDepthTextureCreatedEvent.class, listener -> listener.onResize(new DhApiEventParam<>(param)));
	}

	private void deleteTextures() {
		if (colorTexture != 0) GL45C.glDeleteTextures(new int[] {colorTexture, depthTexture});
		colorTexture = depthTexture = 0;
	}

	@Override
	public void closed() {
		deleteTextures();
		width = height = 0;
	}
}
