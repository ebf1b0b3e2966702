/*
 * Tests DhRasterMatrices.validate, which reads uploaded uniforms through a name-to-float-array
 * lookup and checks them against the expected projection and view matrices, throwing
 * IllegalStateException on any disagreement. Two naming sets are accepted: dhProjection with
 * gbufferModelView, and iris_ProjectionMatrix with iris_ModelViewMatrix. Optional inverse uploads
 * must match the true inverses. A missing projection or view is refused with a message naming
 * which one is absent, and so is any upload that is not sixteen floats.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.junit.jupiter.api.Test;

class DhRasterMatricesTest {
    private static final Matrix4f PROJECTION = new Matrix4f().perspective(1.2f, 16f / 9f, 0.05f, 4096f);
    private static final Matrix4f VIEW = new Matrix4f().rotateY(0.7f).translate(-3f, -70f, 12f);

    /**
     * Arguments must alternate name, matrix; an odd count would read past the end. JOML's
     * get(float[]) writes each matrix column-major into a fresh sixteen-float array.
     */
    private static Map<String, float[]> uploads(Object... namesAndMatrices) {
        var uploads = new HashMap<String, float[]>();
        for (int i = 0; i < namesAndMatrices.length; i += 2) {
            uploads.put((String) namesAndMatrices[i], ((Matrix4fc) namesAndMatrices[i + 1]).get(new float[16]));
        }
        return uploads;
    }

    @Test
    void eitherUniformNameWithMatchingInversesPasses() {
        // The map's get is passed as the lookup, so any name never uploaded reads back as null.
        assertDoesNotThrow(() -> DhRasterMatrices.validate(uploads("dhProjection", PROJECTION, "gbufferModelView", VIEW)::get, PROJECTION, VIEW));
        assertDoesNotThrow(() -> DhRasterMatrices.validate(uploads("iris_ProjectionMatrix", PROJECTION,
                "iris_ProjectionMatrixInverse", new Matrix4f(PROJECTION).invert(), "iris_ModelViewMatrix", VIEW,
                "gbufferModelViewInverse", new Matrix4f(VIEW).invert())::get, PROJECTION, VIEW));
    }

    @Test
    void missingProjectionOrViewUploadIsRefused() {
        var noProjection = assertThrows(IllegalStateException.class,
                () -> DhRasterMatrices.validate(uploads("gbufferModelView", VIEW)::get, PROJECTION, VIEW));
        assertTrue(noProjection.getMessage().contains("projection"));
        var noView = assertThrows(IllegalStateException.class,
                () -> DhRasterMatrices.validate(uploads("dhProjection", PROJECTION)::get, PROJECTION, VIEW));
        assertTrue(noView.getMessage().contains("view"));
    }

    @Test
    void uploadedMatrixThatDiffersOrIsNotFourByFourIsRefused() {
        // dhProjectionInverse holds the projection itself rather than its inverse, so the inverse
        // check must fail even though both main uploads are right.
        var wrong = uploads("dhProjection", PROJECTION, "gbufferModelView", VIEW, "dhProjectionInverse", PROJECTION);
        assertThrows(IllegalStateException.class, () -> DhRasterMatrices.validate(wrong::get, PROJECTION, VIEW));
        var shortUpload = uploads("iris_ModelViewMatrix", VIEW);
        // Nine floats is a three-by-three shape, so validate must refuse it before comparing
        // values.
        shortUpload.put("dhProjection", new float[9]);
        assertThrows(IllegalStateException.class, () -> DhRasterMatrices.validate(shortUpload::get, PROJECTION, VIEW));
    }
}
