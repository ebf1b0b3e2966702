// Stand-in for Iris's CustomUniforms: uploads the per-program view size uniforms.
package net.irisshaders.iris.uniforms.custom;

import net.irisshaders.iris.gl.program.Program;

import org.lwjgl.opengl.GL45C;

public final class CustomUniforms {
	private final int width;
	private final int height;

	public CustomUniforms(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Sets viewWidth, viewHeight and aspectRatio on a program. */
	public void push(Object owner) {
		if (!(owner instanceof Program program)) return;
		int id = program.getProgramId();
		GL45C.glProgramUniform1f(id, GL45C.glGetUniformLocation(id, "viewWidth"), width);
		GL45C.glProgramUniform1f(id, GL45C.glGetUniformLocation(id, "viewHeight"), height);
		GL45C.glProgramUniform1f(id, GL45C.glGetUniformLocation(id, "aspectRatio"), (float) width / height);
	}
}
