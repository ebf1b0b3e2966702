// Stand-in for Iris's MatrixUtils: turns a reverse-Z projection back into a forward OpenGL one.
package net.irisshaders.iris.helpers;

import org.joml.Matrix4f;

public final class MatrixUtils {
	private MatrixUtils() {}

	/**
	 * A reverse-Z projection writes depth 1 at the near plane and 0 at the far plane; OpenGL's
	 * forward clip z is then w - 2z, so the z row becomes the w row minus twice itself.
	 */
	public static Matrix4f undoRevZ(Matrix4f projection) {
		return new Matrix4f(projection)
				.m02(projection.m03() - 2 * projection.m02())
				.m12(projection.m13() - 2 * projection.m12())
				.m22(projection.m23() - 2 * projection.m22())
				.m32(projection.m33() - 2 * projection.m32());
	}
}
