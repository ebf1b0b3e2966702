// Stand-in for Iris's Program: a linked GL program.
package net.irisshaders.iris.gl.program;

import org.lwjgl.opengl.GL45C;

public final class Program {
	private final int programId;

	private Program(int programId) {
		this.programId = programId;
	}

	/** Compiles and links a vertex and a fragment shader; a compile or link error throws. */
	public static Program link(String name, String vertex, String fragment) {
		int program = GL45C.glCreateProgram();
		int[] shaders = {shader(name, GL45C.GL_VERTEX_SHADER, vertex), shader(name, GL45C.GL_FRAGMENT_SHADER, fragment)};
		for (int shader : shaders) GL45C.glAttachShader(program, shader);
		GL45C.glLinkProgram(program);
		for (int shader : shaders) GL45C.glDeleteShader(shader);
		if (GL45C.glGetProgrami(program, GL45C.GL_LINK_STATUS) == 0) {
			String log = GL45C.glGetProgramInfoLog(program);
			GL45C.glDeleteProgram(program);
			throw new IllegalStateException("Program " + name + " failed to link: " + log);
		}
		return new Program(program);
	}

	private static int shader(String name, int type, String source) {
		int shader = GL45C.glCreateShader(type);
		GL45C.glShaderSource(shader, source);
		GL45C.glCompileShader(shader);
		if (GL45C.glGetShaderi(shader, GL45C.GL_COMPILE_STATUS) == 0) {
			String log = GL45C.glGetShaderInfoLog(shader);
			GL45C.glDeleteShader(shader);
			throw new IllegalStateException("Program " + name + " failed to compile: " + log);
		}
		return shader;
	}

	public int getProgramId() { return programId; }

	public void use() { GL45C.glUseProgram(programId); }

	public void destroy() { GL45C.glDeleteProgram(programId); }
}
