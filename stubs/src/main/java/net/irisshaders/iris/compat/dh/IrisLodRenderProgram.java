// Stand-in for Iris's IrisLodRenderProgram: a pack's program that Distant Horizons draws LODs with.
package net.irisshaders.iris.compat.dh;

import com.seibel.distanthorizons.api.interfaces.override.rendering.IDhApiShaderProgram;

import net.irisshaders.iris.gl.program.Program;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryStack;

public final class IrisLodRenderProgram implements IDhApiShaderProgram {
	private static final String VERTEX = """
			#version 450 core
			uniform mat4 iris_ProjectionMatrix;
			uniform mat4 iris_ModelViewMatrix;
			in vec3 position;
			void main() {
				gl_Position = iris_ProjectionMatrix * iris_ModelViewMatrix * vec4(position, 1.0);
			}
			""";
	private static final String FRAGMENT = """
			#version 450 core
			out vec4 color;
			void main() {
				color = vec4(1.0);
			}
			""";

	private final Program program;
	private final int id;
	private final int framebuffer;
	private final IrisLodRenderProgram translucent;

	private IrisLodRenderProgram(Program program, int framebuffer, IrisLodRenderProgram translucent) {
		this.program = program;
		this.id = program.getProgramId();
		this.framebuffer = framebuffer;
		this.translucent = translucent;
	}

	/** A program drawing into the framebuffer; the solid one knows the translucent one for DH's second pass. */
	static IrisLodRenderProgram create(String name, int framebuffer, IrisLodRenderProgram translucent) {
		// Every program links the same two fixed shaders, which draw each LOD in plain white, and
		// the name only labels errors; Iris compiles the pack's own DH program sources instead.
		return new IrisLodRenderProgram(Program.link(name, VERTEX, FRAGMENT), framebuffer, translucent);
	}

	@Override
	public IDhApiShaderProgram forPass(boolean translucentPass) {
		return translucentPass ? translucent : this;
	}

	@Override
	public void bind() {
		GL45C.glUseProgram(id);
		if (framebuffer != 0) GL45C.glBindFramebuffer(GL45C.GL_FRAMEBUFFER, framebuffer);
	}

	/** Uploads DH's matrices and the pack's view of DH's projection, where the program reads them. */
	@Override
	public void fillUniformData(Matrix4fc projection, Matrix4fc view, int worldY, float partialTicks) {
		upload("iris_ProjectionMatrix", projection);
		upload("iris_ModelViewMatrix", view);
		upload("dhProjection", DHCompat.getProjection());
	}

	private void upload(String name, Matrix4fc matrix) {
		int location = GL45C.glGetUniformLocation(id, name);
		if (location < 0) return;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			GL45C.glUniformMatrix4fv(location, false, new Matrix4f(matrix).get(stack.mallocFloat(16)));
		}
	}

	@Override
	public void unbind() {
		GL45C.glUseProgram(0);
		GL45C.glBindFramebuffer(GL45C.GL_FRAMEBUFFER, 0);
	}

	void destroy() {
		program.destroy();
	}
}
