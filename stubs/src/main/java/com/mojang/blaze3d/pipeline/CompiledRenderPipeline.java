// Stand-in for Minecraft's compiled pipeline: the linked GL program of a RenderPipeline.
package com.mojang.blaze3d.pipeline;

import static org.lwjgl.opengl.GL45C.*;

public record CompiledRenderPipeline(int program, boolean blend, boolean depthTest) {
	/** Three vertices, no buffers: one triangle covering the target, at the depth in the Depth uniform. */
	private static final String VERTEX = """
			#version 450 core
			uniform float Depth;
			void main() {
				vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
				gl_Position = vec4(corner * 2.0 - 1.0, Depth, 1.0);
			}
			""";

	public static CompiledRenderPipeline compile(RenderPipeline pipeline) {
		int program = glCreateProgram();
		// Every pipeline here shares this one full-target triangle vertex shader, while
		// Minecraft's pipelines each name their own vertex shader.
		int vertex = shader(GL_VERTEX_SHADER, VERTEX, pipeline.name());
		int fragment = shader(GL_FRAGMENT_SHADER, pipeline.fragmentSource(), pipeline.name());
		glAttachShader(program, vertex);
		glAttachShader(program, fragment);
		glLinkProgram(program);
		glDeleteShader(vertex);
		glDeleteShader(fragment);
		if (glGetProgrami(program, GL_LINK_STATUS) != GL_TRUE)
			throw new IllegalStateException("Pipeline " + pipeline.name() + " does not link: " + glGetProgramInfoLog(program));
		return new CompiledRenderPipeline(program, pipeline.blend(), pipeline.depthTest());
	}

	private static int shader(int type, String source, String name) {
		int shader = glCreateShader(type);
		glShaderSource(shader, source);
		glCompileShader(shader);
		if (glGetShaderi(shader, GL_COMPILE_STATUS) != GL_TRUE)
			throw new IllegalStateException("Pipeline " + name + " does not compile: " + glGetShaderInfoLog(shader));
		return shader;
	}
}
