// Stand-in for Iris's ColorSpaceComputeConverter: converts the final image to the display's colour space.
package net.irisshaders.iris.pathways.colorspace;

import com.mojang.renderpearl.backend.opengl.GlTexture;

public final class ColorSpaceComputeConverter {
	private int width;
	private int height;

	public ColorSpaceComputeConverter(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Converts width x height texels of the target in place. The stand-in's display is sRGB,
	 * which the final image already is, so no texel changes.
	 */
	public void process(GlTexture target) {}
}
