/*
 * Turns a forward-Z perspective projection into one with a chosen finite far plane, keeping its
 * near plane and x/y terms.
 */
package dev.ralrefen.render;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Raw depth conventions used by shader-pack depth buffers, and helpers to turn
 * the actual projection into a finite forward-Z one.
 *
 * <p>The near plane is recovered as
 * <pre>near = forwardActual[3][2] / (forwardActual[2][2] - 1)</pre>
 * and the finite projection replaces column 2 with the standard OpenGL
 * {@code -(far + near)/(far - near)} and {@code -2 * far * near/(far - near)} terms.
 */
public final class ShaderDepthConvention {
    public enum RawDepth { REVERSE_Z, FORWARD_Z }
    private ShaderDepthConvention() {}

    public static Matrix4f finiteProjection(Matrix4fc forwardActual, float far) {
        // With m22 = -1 and m32 = -0.1, near = -0.1 / -2 = 0.05. A finite OpenGL matrix built with
        // that near plane also yields 0.05.
        float near = forwardActual.m32() / (forwardActual.m22() - 1.0f);
        if (!(near > 0f && far > near && Float.isFinite(far))) {
            throw new IllegalArgumentException("Invalid shader clip planes");
        }
        // Zeroing m02 and m12 removes any x/y contribution to clip z. With near 0.05 and far 1000,
        // m22 is about -1.0001 and m32 about -0.1.
        return new Matrix4f(forwardActual).m02(0f).m12(0f)
                .m22(-(far + near) / (far - near))
                .m32(-2.0f * far * near / (far - near));
    }

    /** Exact near plane represented by {@link #finiteProjection(Matrix4fc, float)}. */
    public static float near(Matrix4fc forwardActual) {
        return forwardActual.m32() / (forwardActual.m22() - 1.0f);
    }
}
