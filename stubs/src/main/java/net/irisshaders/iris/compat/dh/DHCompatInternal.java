// Stand-in for Iris's DHCompatInternal: the pack's DH programs, their depth textures and framebuffer.
package net.irisshaders.iris.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.override.rendering.IDhApiShaderProgram;

import net.irisshaders.iris.targets.Blaze3dRenderTargetExt;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL45C;

public final class DHCompatInternal {
	private final IrisLodRenderProgram solidShader;
	private final IrisLodRenderProgram translucentShader;
	private final int depthTex;
	private final int depthTexNoTranslucent;
	private final int translucentFramebuffer = GL45C.glCreateFramebuffers();
	private int cachedVersion;
	private int storedDepthTex = -1;

	/** Binds the solid program as Distant Horizons' shader program override. */
	DHCompatInternal(RenderTargets targets) {
		depthTex = depthTexture(targets.getWidth(), targets.getHeight());
		depthTexNoTranslucent = depthTexture(targets.getWidth(), targets.getHeight());
		translucentShader = IrisLodRenderProgram.create("dh_water", translucentFramebuffer, null);
		solidShader = IrisLodRenderProgram.create("dh_terrain", 0, translucentShader);
		DhApi.overrides.bind(IDhApiShaderProgram.class, solidShader);
	}

	private static int depthTexture(int width, int height) {
		int texture = GL45C.glCreateTextures(GL45C.GL_TEXTURE_2D);
		GL45C.glTextureStorage2D(texture, 1, GL45C.GL_DEPTH_COMPONENT32F, width, height);
		return texture;
	}

	public int getDepthTex() { return depthTex; }

	public int getDepthTexNoTranslucent() { return depthTexNoTranslucent; }

	public IrisLodRenderProgram getTranslucentShader() { return translucentShader; }

	/**
	 * Attaches the world depth texture to the framebuffer of the translucent LOD pass, so DH water
	 * is tested against the world, unless that texture is already attached.
	 */
	public void reconnectDHTextures(int depthTexture) {
		if (storedDepthTex == depthTexture) return;
		storedDepthTex = depthTexture;
		cachedVersion = ((Blaze3dRenderTargetExt) Minecraft.getInstance().gameRenderer.mainRenderTarget())
				.iris$getDepthBufferVersion();
		GL45C.glNamedFramebufferTexture(translucentFramebuffer, GL45C.GL_DEPTH_ATTACHMENT, depthTexture, 0);
	}

	void destroy() {
		DhApi.overrides.unbind(IDhApiShaderProgram.class, solidShader);
		solidShader.destroy();
		translucentShader.destroy();
		GL45C.glDeleteTextures(new int[] {depthTex, depthTexNoTranslucent});
		GL45C.glDeleteFramebuffers(translucentFramebuffer);
	}
}
