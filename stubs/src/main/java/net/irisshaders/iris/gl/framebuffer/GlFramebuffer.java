// Stand-in for Iris's GlFramebuffer: a GL framebuffer that remembers its colour attachments.
package net.irisshaders.iris.gl.framebuffer;

import java.util.Arrays;

import org.lwjgl.opengl.GL45C;

public final class GlFramebuffer {
	private final int id = GL45C.glCreateFramebuffers();
	private final int[] colorAttachments = new int[8];

	public void addColorAttachment(int index, int texture) {
		GL45C.glNamedFramebufferTexture(id, GL45C.GL_COLOR_ATTACHMENT0 + index, texture, 0);
		colorAttachments[index] = texture;
	}

	public int getColorAttachment(int index) { return colorAttachments[index]; }

	public void drawBuffers(int count) {
		int[] buffers = new int[count];
		Arrays.setAll(buffers, index -> GL45C.GL_COLOR_ATTACHMENT0 + index);
		GL45C.glNamedFramebufferDrawBuffers(id, buffers);
	}

	public void bind() { GL45C.glBindFramebuffer(GL45C.GL_FRAMEBUFFER, id); }

	public int getId() { return id; }

	public void destroy() { GL45C.glDeleteFramebuffers(id); }
}
