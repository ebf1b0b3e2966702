/*
 * Links a GL program from a shared fullscreen vertex shader and a named fragment shader, both
 * loaded as classpath resources, with two vendored headers pasted in as text before compiling.
 * Shader objects are deleted after linking whether or not it succeeds. Only the program name
 * survives in id, and close deletes it.
 */
package dev.ralrefen.render;

import static org.lwjgl.opengl.GL45C.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class GlProgram implements AutoCloseable
{
	final int id;

	GlProgram(String fragment)
	{
		// Compiled before the program is created, so a failure here leaves nothing allocated.
		final int vertexShader =
			compile(GL_VERTEX_SHADER, source("fullscreen.vert"));
		// Zero means the fragment shader never compiled, so finally skips deleting it.
		int fragmentShader = 0;
		int program = glCreateProgram();
		try
		{
			fragmentShader = compile(GL_FRAGMENT_SHADER, source(fragment));
			glAttachShader(program, vertexShader);
			glAttachShader(program, fragmentShader);
			glLinkProgram(program);
			if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE)
			{
				throw new IllegalStateException(
					"MC FSR link failed: " + glGetProgramInfoLog(program));
			}
			this.id = program;
		}
		catch (final RuntimeException exception)
		{
			// Deletes the program on any runtime failure; finally still deletes both shaders.
			glDeleteProgram(program);
			throw exception;
		}
		finally
		{
			glDeleteShader(vertexShader);
			if (fragmentShader != 0)
			{
				glDeleteShader(fragmentShader);
			}
		}
	}

	private static int compile(int type, String source)
	{
		final int shader = glCreateShader(type);
		glShaderSource(shader, source);
		glCompileShader(shader);
		// A failed shader is deleted before the throw, so callers only ever own shaders that
		// compiled.
		if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE)
		{
			final String log = glGetShaderInfoLog(shader);
			glDeleteShader(shader);
			throw new IllegalStateException("MC FSR shader compilation failed: " + log);
		}
		return shader;
	}

	private static String source(String path)
	{
		try (final InputStream input = GlProgram.class.getResourceAsStream("/assets/ralrefen/shaders/"
			+ path))
		{
			if (input == null)
			{
				throw new IOException("Missing shader: " + path);
			}
			String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
			// Inline the vendored FidelityFX headers in place of their include directives.
			for (final String include : new String[] { "ffx_a.h", "ffx_fsr1.h" })
			{
				final String directive = "#include \"vendor/" + include + "\"";
				if (text.contains(directive))
				{
					// Headers are loaded through source itself, so their own directives for these
					// two headers are inlined too. Each exact directive is replaced wherever it
					// occurs.
					text = text.replace(directive, source("vendor/" + include));
				}
			}
			return text;
		}
		catch (final IOException exception)
		{
			// Both a missing resource and a read error reach the caller as IllegalStateException.
			throw new IllegalStateException(exception);
		}
	}

	int uniform(String name)
	{
		// Returns -1 for a name that is not active in the program, and GL uniform calls silently
		// ignore location -1.
		return glGetUniformLocation(this.id, name);
	}

	@Override
	public void close()
	{
		glDeleteProgram(this.id);
	}
}
