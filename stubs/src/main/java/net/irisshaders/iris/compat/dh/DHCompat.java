// Stand-in for Iris's DHCompat: a pipeline's link to Distant Horizons, and DH's projection as the pack sees it.
package net.irisshaders.iris.compat.dh;

import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public final class DHCompat {
	/** The clip planes Distant Horizons draws its LODs between. */
	private static final float NEAR_PLANE = 16.0F;
	private static final float FAR_PLANE = 4096.0F;

	private final DHCompatInternal instance;

	/** Live only with Distant Horizons loaded and a pack that has dh_terrain.fsh. */
	public DHCompat(ShaderPack pack, RenderTargets targets) {
		instance = FabricLoader.getInstance().isModLoaded("distanthorizons") && pack.getProgram("dh_terrain.fsh").isPresent()
				? new DHCompatInternal(targets) : null;
	}

	public Object getInstance() { return instance; }

	public int getDepthTex() { return instance == null ? -1 : instance.getDepthTex(); }

	public int getDepthTexNoTranslucent() { return instance == null ? -1 : instance.getDepthTexNoTranslucent(); }

	public static Matrix4f getProjection() {
		return getProjection(getNearPlane(), getFarPlane());
	}

	/** The captured gbuffer projection with its depth terms set for the given planes. */
	public static Matrix4f getProjection(float near, float far) {
		return new Matrix4f(CapturedRenderingState.INSTANCE.getGbufferProjection())
				.m22(-(far + near) / (far - near))
				.m32(-2.0F * far * near / (far - near));
	}

	public static float getNearPlane() { return NEAR_PLANE; }

	public static float getFarPlane() { return FAR_PLANE; }

	/** Reconnects the live pipeline's DH programs to the world depth texture of this frame. */
	public static void checkFrame() {
		if (Iris.getPipelineManager().getPipeline().orElse(null) instanceof IrisRenderingPipeline pipeline
				&& pipeline.getDHCompat().instance != null) {
			pipeline.getDHCompat().instance.reconnectDHTextures(
					((GlTexture) Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture()).glId());
		}
	}

	public void destroy() {
		if (instance != null) instance.destroy();
	}
}
