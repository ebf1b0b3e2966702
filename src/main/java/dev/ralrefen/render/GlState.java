/*
 * Saves, at construction, the GL state that the upscale passes disturb and restores it in close,
 * for use in try-with-resources. The constructor also sets a neutral state for fullscreen drawing:
 * listed capabilities and blending off, every color channel writable, filled polygons, and
 * lower-left origin with zero-to-one depth. Only texture units 0 to 4 (2D binding and sampler) are
 * saved, so code inside the scope must bind no other unit.
 */
package dev.ralrefen.render;

import static org.lwjgl.opengl.GL45C.*;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryStack;

final class GlState implements AutoCloseable
{
	/**
	 * Each capability's state is recorded and then disabled in the constructor, and set back in
	 * close.
	 */
	private static final int[] CAPS = { GL_DEPTH_TEST, GL_STENCIL_TEST, GL_SCISSOR_TEST, GL_CULL_FACE,
		GL_RASTERIZER_DISCARD, GL_FRAMEBUFFER_SRGB, GL_COLOR_LOGIC_OP };
	private final boolean[] enabled = new boolean[CAPS.length];
	/**
	 * Field initializers run before the constructor body, so these queries see the state before
	 * anything is changed.
	 */
	private final int program = glGetInteger(GL_CURRENT_PROGRAM);
	private final int vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
	private final int drawFbo = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
	private final int readFbo = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
	private final int activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
	private final int clipOrigin = glGetInteger(GL_CLIP_ORIGIN);
	private final int clipDepth = glGetInteger(GL_CLIP_DEPTH_MODE);
	private final boolean globalBlend = glIsEnabled(GL_BLEND);
	private final int[] viewport = new int[4];
	private final int[] polygonMode = new int[2];
	private final int[] textures = new int[5];
	private final int[] samplers = new int[5];
	private final boolean[] blend;
	private final boolean[][] colorMasks;

	GlState()
	{
		// Per-draw-buffer blend flags and color masks are sized to the driver's maximum number of
		// draw buffers.
		this.blend = new boolean[glGetInteger(GL_MAX_DRAW_BUFFERS)];
		this.colorMasks = new boolean[this.blend.length][4];
		glGetIntegerv(GL_VIEWPORT, this.viewport);
		// GL_POLYGON_MODE writes two values; only the first is restored, and it is applied to both
		// faces.
		glGetIntegerv(GL_POLYGON_MODE, this.polygonMode);
		try (final MemoryStack stack = MemoryStack.stackPush())
		{
			// Four bytes come from LWJGL's thread-local stack, are reused for each draw buffer,
			// and are freed when the try ends.
			final ByteBuffer mask = stack.malloc(4);
			for (int index = 0; index < this.blend.length; index++)
			{
				this.blend[index] = glIsEnabledi(GL_BLEND, index);
				glGetBooleani_v(GL_COLOR_WRITEMASK, index, mask);
				for (int channel = 0; channel < 4; channel++)
				{
					this.colorMasks[index][channel] = mask.get(channel) != 0;
				}
			}
		}
		for (int unit = 0; unit < this.textures.length; unit++)
		{
			// Switching units changes the active texture; close restores the saved unit at the
			// very end.
			glActiveTexture(GL_TEXTURE0 + unit);
			this.textures[unit] = glGetInteger(GL_TEXTURE_BINDING_2D);
			this.samplers[unit] = glGetIntegeri(GL_SAMPLER_BINDING, unit);
		}
		for (int index = 0; index < CAPS.length; index++)
		{
			this.enabled[index] = glIsEnabled(CAPS[index]);
			glDisable(CAPS[index]);
		}
		// The global disable clears blending on every draw buffer. close restores the global flag
		// first, then each buffer's flag.
		glDisable(GL_BLEND);
		glColorMask(true, true, true, true);
		glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
		glClipControl(GL_LOWER_LEFT, GL_ZERO_TO_ONE);
	}

	@Override
	public void close()
	{
		glUseProgram(this.program);
		glBindVertexArray(this.vao);
		glBindFramebuffer(GL_DRAW_FRAMEBUFFER, this.drawFbo);
		glBindFramebuffer(GL_READ_FRAMEBUFFER, this.readFbo);
		glViewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
		glPolygonMode(GL_FRONT_AND_BACK, this.polygonMode[0]);
		glClipControl(this.clipOrigin, this.clipDepth);
		if (this.globalBlend)
		{
			glEnable(GL_BLEND);
		}
		else
		{
			glDisable(GL_BLEND);
		}
		for (int index = 0; index < this.blend.length; index++)
		{
			if (this.blend[index])
			{
				glEnablei(GL_BLEND, index);
			}
			else
			{
				glDisablei(GL_BLEND, index);
			}
			final boolean[] mask = this.colorMasks[index];
			glColorMaski(index, mask[0], mask[1], mask[2], mask[3]);
		}
		for (int index = 0; index < CAPS.length; index++)
		{
			if (this.enabled[index])
			{
				glEnable(CAPS[index]);
			}
			else
			{
				glDisable(CAPS[index]);
			}
		}
		for (int unit = 0; unit < this.textures.length; unit++)
		{
			glActiveTexture(GL_TEXTURE0 + unit);
			glBindTexture(GL_TEXTURE_2D, this.textures[unit]);
			glBindSampler(unit, this.samplers[unit]);
		}
		// Restored after the loop, which otherwise leaves unit 4 active.
		glActiveTexture(this.activeTexture);
	}
}
