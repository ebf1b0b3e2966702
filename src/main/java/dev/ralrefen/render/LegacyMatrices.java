/*
 * Helpers for the game's 4x4 matrix type: offsetting a projection by a per-frame jitter and
 * copying it into a JOML matrix.
 */
package dev.ralrefen.render;

import java.nio.FloatBuffer;

import net.minecraft.class_1159;

public final class LegacyMatrices {
    private LegacyMatrices() {
    }

    public static class_1159 jitter(class_1159 projection, TemporalJitter.Offset jitter, RenderSize size) {
        // Pixels become clip units, where the full width spans 2: a jitter of 0.5 at 1920 wide
        // gives 2 * 0.5 / 1920, about 0.00052.
        class_1159 clip = class_1159.method_24021(
            2.0F * jitter.x() / size.renderWidth(),
            2.0F * jitter.y() / size.renderHeight(),
            0.0F
        );
        clip.method_22672(projection);
        return clip;
    }

    public static org.joml.Matrix4f convert(class_1159 matrix) {
        // A heap buffer is used because array() needs a backing array, which direct buffers lack.
        FloatBuffer values = FloatBuffer.allocate(16);
        matrix.method_4932(values);
        values.position(0);
        return new org.joml.Matrix4f().set(values.array());
    }
}
