/*
 * Implements FrameBackend on OpenGL 4.5 by resolving engine GpuTexture objects to raw GL names and
 * forwarding work to the FSR upscaler, the temporal upscaler factory and an optional
 * frame-generation pair. The upscaler lives as long as the backend. SharedFrameGeneration and
 * FrameEffects are created together by enableGeneration and dropped together by releaseGeneration.
 * prepare, protectOverlays, dispatch and compositeHud use that pair without null checks, so they
 * are valid only while generation is enabled.
 */
package dev.ralrefen.render;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.io.IOException;
import java.nio.file.Path;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL;

final class GlFrameBackend implements FrameBackend
{
	private final RenderSize size;
	private final Path cache;
	private final FsrUpscaler upscaler;
	private SharedFrameGeneration shared;
	private FrameEffects effects;

	GlFrameBackend(RenderSize size, Path cache)
	{
		// The check runs before any GL object is created, because the upscaler and GlState rely on
		// direct-state-access and clip-control calls.
		if (!GL.getCapabilities().OpenGL45)
		{
			throw new IllegalStateException("OpenGL 4.5 is required");
		}
		this.size = size;
		this.cache = cache;
		this.upscaler = new FsrUpscaler(size);
	}

	@Override
	public String name()
	{
		return "OpenGL";
	}

	@Override
	public TemporalUpscaler createTemporal(UpscalingMethod method) throws IOException
	{
		return new TemporalUpscaler(this.size, this.cache, method);
	}

	@Override
	public long texture(GpuTexture texture)
	{
		return id(texture);
	}

	@Override
	public void jitter(float currentX, float currentY, float previousX, float previousY)
	{
		// Each generation part receives the jitter only if it exists; the shared part takes just
		// the current offset.
		if (this.effects != null)
		{
			this.effects.jitter(currentX, currentY, previousX, previousY);
		}
		if (this.shared != null)
		{
			this.shared.jitter(currentX, currentY);
		}
	}

	@Override
	public void enableGeneration() throws IOException
	{
		// Once generation is active, further calls do nothing.
		if (this.shared != null)
		{
			return;
		}
		try
		{
			this.shared = new SharedFrameGeneration(this.size, this.cache);
			this.effects = new FrameEffects();
		}
		catch (final IOException | RuntimeException | LinkageError exception)
		{
			// On failure, whichever part was already built is closed, so both fields end up null.
			releaseGeneration();
			throw exception;
		}
	}

	@Override
	public void prepare(GpuTexture color, GpuTexture depth, Matrix4fc inverseCurrent,
		Matrix4fc previous, boolean reverseZ, boolean zeroToOne,
		GpuTexture beforeHandDepth, boolean reset)
	{
		// A missing pre-hand depth texture is passed as GL name 0.
		this.effects.prepare(id(depth), this.shared, this.size, inverseCurrent, previous, reverseZ,
			zeroToOne, beforeHandDepth == null ? 0 : id(beforeHandDepth), reset);
		this.effects.captureBeforeOverlays(id(color), this.size);
	}

	@Override
	public void protectOverlays(GpuTexture color, GpuTexture handDepth)
	{
		this.effects.protectOverlays(id(color), id(handDepth), this.shared, this.size);
	}

	@Override
	public void upscale(GpuTexture source, GpuTexture output, float sharpness)
	{
		this.upscaler.upscale(id(source), id(output), sharpness);
	}

	void upscaleTexture(int source, int output, float sharpness)
	{
		this.upscaler.upscale(source, output, sharpness);
	}

	@Override
	public void dispatch(GpuTexture scene, boolean reset, float deltaMs, float near, float far,
		float fieldOfView, long frameNumber)
	{
		// Copies a display-size region of the scene into shared texture 0 before dispatching, so
		// the scene must be at least display width by display height.
		glCopyImageSubData(id(scene), GL_TEXTURE_2D, 0, 0, 0, 0, this.shared.texture(0),
			GL_TEXTURE_2D, 0, 0, 0, 0, this.size.displayWidth(), this.size.displayHeight(), 1);
		this.shared.dispatch(reset, deltaMs, near, far, fieldOfView, frameNumber);
	}

	@Override
	public void compositeHud(GpuTexture withUi, GpuTexture output)
	{
		this.effects.compositeHud(id(withUi), this.shared, id(output), this.size);
	}

	@Override
	public void releaseGeneration()
	{
		if (this.shared != null)
		{
			this.shared.close();
			this.shared = null;
		}
		if (this.effects != null)
		{
			this.effects.close();
			this.effects = null;
		}
	}

	@Override
	public void close()
	{
		// Generation is released first, then the upscaler; calling close again leaves shared and
		// effects null.
		releaseGeneration();
		this.upscaler.close();
	}

	private static int id(GpuTexture texture)
	{
		// Any texture that is not an OpenGL texture fails immediately instead of being passed on
		// as a meaningless name.
		if (texture instanceof GlTexture gl)
		{
			return gl.glId();
		}
		throw new IllegalStateException("Expected an OpenGL texture");
	}
}
