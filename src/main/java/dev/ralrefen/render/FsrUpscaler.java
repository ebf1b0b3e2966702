/*
 * Upscales in two passes: an EASU program reads the render-size input and writes a display-size
 * intermediate texture, then an RCAS program reads that intermediate and writes the caller's
 * output. Both passes draw one three-vertex triangle from an attribute-less vertex array into one
 * reused framebuffer, swapping its color attachment per pass. Both sample through one linear,
 * clamp-to-edge sampler bound to unit 0. GlState saves the caller's GL state around the passes and
 * restores it afterwards. The instance owns every GL object it creates, and close frees them all.
 */
package dev.ralrefen.render;

import static org.lwjgl.opengl.GL45C.*;

public final class FsrUpscaler implements AutoCloseable
{
	private final RenderSize size;
	private GlProgram easu;
	private GlProgram rcas;
	private int intermediate;
	private int framebuffer;
	private int vao;
	private int sampler;

	public FsrUpscaler(RenderSize size)
	{
		this.size = size;
		// If any creation step throws, close releases what already exists. Null programs are
		// skipped, and names still zero go to the delete calls, which GL ignores.
		try
		{
			this.easu = new GlProgram("easu.frag");
			this.rcas = new GlProgram("rcas.frag");
			// The intermediate is allocated at display size, so EASU does all the resizing and
			// RCAS reads and writes at the same resolution.
			this.intermediate = texture(GL_RGBA8, size.displayWidth(), size.displayHeight());
			this.framebuffer = glCreateFramebuffers();
			this.vao = glCreateVertexArrays();
			this.sampler = glCreateSamplers();
			glSamplerParameteri(this.sampler, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
			glSamplerParameteri(this.sampler, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
			glSamplerParameteri(this.sampler, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			glSamplerParameteri(this.sampler, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		}
		catch (final RuntimeException exception)
		{
			close();
			throw exception;
		}
	}

	public void upscale(int input, int output, float sharpening)
	{
		// Sharpening must be finite and within [0, 1], so NaN and infinities are rejected. Passing
		// the same texture as input and output is also refused.
		if (!Float.isFinite(sharpening) || sharpening < 0.0F || sharpening > 1.0F
			|| input == output)
		{
			throw new IllegalArgumentException("Invalid FSR inputs");
		}
		try (final GlState ignored = new GlState())
		{
			glBindVertexArray(this.vao);
			glBindSampler(0, this.sampler);
			glViewport(0, 0, this.size.displayWidth(), this.size.displayHeight());
			glUseProgram(this.easu.id);
			glUniform2f(this.easu.uniform("inputSize"), this.size.renderWidth(),
				this.size.renderHeight());
			glUniform2f(this.easu.uniform("outputSize"), this.size.displayWidth(),
				this.size.displayHeight());
			pass(input, this.intermediate);
			glUseProgram(this.rcas.id);
			// RCAS takes attenuation in stops: 0 is sharpest, higher is softer.
			glUniform1f(this.rcas.uniform("sharpness"), 2.0F * (1.0F - sharpening));
			pass(this.intermediate, output);
		}
	}

	/**
	 * The caller must already have made the right program current and set its uniforms, because
	 * this only swaps the attachment, checks completeness, binds input on unit 0 and draws.
	 */
	private void pass(int input, int output)
	{
		glNamedFramebufferTexture(this.framebuffer, GL_COLOR_ATTACHMENT0, output, 0);
		if (glCheckNamedFramebufferStatus(this.framebuffer, GL_FRAMEBUFFER)
			!= GL_FRAMEBUFFER_COMPLETE)
		{
			throw new IllegalStateException("Incomplete FSR framebuffer");
		}
		glBindFramebuffer(GL_DRAW_FRAMEBUFFER, this.framebuffer);
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, input);
		glDrawArrays(GL_TRIANGLES, 0, 3);
	}

	/**
	 * Storage is immutable and single-level. While the upscaler's sampler is bound to unit 0, that
	 * sampler's linear filtering overrides the nearest filtering set here.
	 */
	static int texture(int format, int width, int height)
	{
		final int id = glCreateTextures(GL_TEXTURE_2D);
		glTextureStorage2D(id, 1, format, width, height);
		glTextureParameteri(id, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTextureParameteri(id, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		glTextureParameteri(id, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTextureParameteri(id, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		return id;
	}

	@Override
	public void close()
	{
		// Calling close twice is harmless: programs are nulled and names zeroed, so a second call
		// deletes nothing.
		if (this.easu != null)
		{
			this.easu.close();
			this.easu = null;
		}
		if (this.rcas != null)
		{
			this.rcas.close();
			this.rcas = null;
		}
		glDeleteTextures(this.intermediate);
		glDeleteFramebuffers(this.framebuffer);
		glDeleteVertexArrays(this.vao);
		glDeleteSamplers(this.sampler);
		this.sampler = 0;
		this.vao = 0;
		this.framebuffer = 0;
		this.intermediate = 0;
	}
}
