// Stand-in for Distant Horizons' shader program override: the program DH draws its LOD buffers with.
package com.seibel.distanthorizons.api.interfaces.override.rendering;

import org.joml.Matrix4fc;

public interface IDhApiShaderProgram {
	/** The program for the opaque or the translucent LOD pass. */
	IDhApiShaderProgram forPass(boolean translucent);

	void bind();

	void fillUniformData(Matrix4fc projection, Matrix4fc view, int worldY, float partialTicks);

	void unbind();
}
