// Stand-in for Iris's RenderTarget: one colortex buffer as a main and an alternate GL texture.
package net.irisshaders.iris.targets;

import org.lwjgl.opengl.GL45C;

public final class RenderTarget {
	private final int mainTexture;
	private final int altTexture;

	public RenderTarget(int internalFormat, int width, int height) {
		mainTexture = texture(internalFormat, width, height);
		altTexture = texture(internalFormat, width, height);
	}

	private static int texture(int internalFormat, int width, int height) {
		int texture = GL45C.glCreateTextures(GL45C.GL_TEXTURE_2D);
		// Storage made this way cannot be resized, and this stub has no resize method, unlike
		// Iris's RenderTarget.
		GL45C.glTextureStorage2D(texture, 1, internalFormat, width, height);
		GL45C.glTextureParameteri(texture, GL45C.GL_TEXTURE_MIN_FILTER, GL45C.GL_LINEAR);
		GL45C.glTextureParameteri(texture, GL45C.GL_TEXTURE_MAG_FILTER, GL45C.GL_LINEAR);
		GL45C.glClearTexImage(texture, 0, GL45C.GL_RGBA, GL45C.GL_FLOAT, new float[] {0, 0, 0, 0});
		return texture;
	}

	public int getMainTexture() { return mainTexture; }

	public int getAltTexture() { return altTexture; }

	public void destroy() {
		GL45C.glDeleteTextures(new int[] {mainTexture, altTexture});
	}
}
