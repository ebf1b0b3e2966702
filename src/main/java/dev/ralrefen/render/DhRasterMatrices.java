/*
 * Checks that the matrices uploaded to a DH raster program equal the expected projection and view
 * within 1.0E-4 per element. The upload function returns a uniform's floats by name, or null when
 * absent. Projection and view must each be found under at least one of their two names, and
 * inverses are checked only when present. Any matrix that is present but wrong or non-finite
 * throws IllegalStateException.
 */
package dev.ralrefen.render;

import java.util.function.Function;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class DhRasterMatrices {
    private DhRasterMatrices() {}

    static void validate(Function<String, float[]> upload, Matrix4fc projection, Matrix4fc view) {
        var projectionUploaded = check(upload, "iris_ProjectionMatrix", projection);
        var projectionConsumer = check(upload, "dhProjection", projection);
        if (!projectionUploaded && !projectionConsumer) throw new IllegalStateException("Missing DH raster projection upload");
        var viewUploaded = check(upload, "iris_ModelViewMatrix", view);
        var viewConsumer = check(upload, "gbufferModelView", view);
        if (!viewUploaded && !viewConsumer) throw new IllegalStateException("Missing DH raster view upload");
        check(upload, "iris_ProjectionMatrixInverse", new Matrix4f(projection).invert());
        check(upload, "iris_ModelViewMatrixInverse", new Matrix4f(view).invert());
        check(upload, "gbufferModelViewInverse", new Matrix4f(view).invert());
        validateDepthConsumers(upload, projection);
    }

    static void validateDepthConsumers(Function<String, float[]> upload, Matrix4fc projection) {
        check(upload, "dhProjection", projection);
        check(upload, "dhProjectionInverse", new Matrix4f(projection).invert());
    }

    private static boolean check(Function<String, float[]> upload, String name, Matrix4fc expected) {
        var actualFloats = upload.apply(name);
        if (actualFloats == null) return false;
        // Matrix4f.set(float[]) reads the 16 floats in column-major order, and equals with a
        // tolerance compares each element.
        if (actualFloats.length != 16
                || !expected.isFinite()
                || !new Matrix4f().set(actualFloats).isFinite()
                || !new Matrix4f().set(actualFloats).equals(expected, 1.0E-4f))
            throw new IllegalStateException("Uploaded DH " + name + " mismatch");
        return true;
    }
}
