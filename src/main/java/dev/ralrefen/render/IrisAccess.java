/*
 * Gives static access to the Iris shader loader: whether a pack is in use, reverse-Z mode, the
 * captured gbuffer matrices, the pre-hand depth target, and bumping a render target's attachment
 * versions through accessor mixins.
 */
package dev.ralrefen.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;

import dev.ralrefen.mixin.IrisPipelineAccessor;
import dev.ralrefen.mixin.IrisRenderTargetAccessor;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.helpers.MatrixUtils;
import net.irisshaders.iris.uniforms.CapturedRenderingState;

import org.joml.Matrix4f;

final class IrisAccess
{
	static boolean shaders()
	{
		return IrisApi.getInstance().isShaderPackInUse();
	}

	static Object pipeline()
	{
		return Iris.getPipelineManager().getPipeline().orElse(null);
	}

	static boolean reverseZ()
	{
		return IrisApi.getInstance().isReverseZDuringShaders();
	}

	static Matrix4f projection()
	{
		// A fresh Matrix4f is returned, so callers can change it without altering the captured
		// state.
		return new Matrix4f(CapturedRenderingState.INSTANCE.getGbufferProjection());
	}

	static Matrix4f view()
	{
		return new Matrix4f(CapturedRenderingState.INSTANCE.getGbufferModelView());
	}

	static Matrix4f forwardProjection(Matrix4f raster)
	{
		return MatrixUtils.undoRevZ(raster);
	}

	static GpuTexture beforeHandDepth()
	{
		// With no pipeline, pipeline returns null, the instanceof fails, and the method throws.
		if (pipeline() instanceof IrisPipelineAccessor access)
		{
			return access.ralrefen$getTargets().getDepthTextureNoHand();
		}
		throw new IllegalStateException("Iris has no compatible pre-hand depth target");
	}

	static void invalidateAttachments(RenderTarget target)
	{
		// A target without the accessor mixin makes this cast throw. Otherwise both counters go up
		// by one.
		final IrisRenderTargetAccessor iris = (IrisRenderTargetAccessor) target;
		iris.ralrefen$setIrisDepthVersion(iris.ralrefen$getIrisDepthVersion() + 1);
		iris.ralrefen$setIrisColorVersion(iris.ralrefen$getIrisColorVersion() + 1);
	}
}
