/*
 * Reads the raw OpenGL texture ids behind a render target's color and depth attachments, clears
 * both, and copies color between targets. The copy works on temporary direct-state-access
 * framebuffers.
 */
package dev.ralrefen.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_10868;
import net.minecraft.class_276;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL45C;

final class TargetTextures {
    private TargetTextures() { }

    static int color(final class_276 target) {
        // The cast requires that the GPU texture is a class_10868; any other implementation throws
        // ClassCastException.
        return ((class_10868) target.method_30277()).method_68427();
    }

    static int depth(final class_276 target) {
        return ((class_10868) target.method_30278()).method_68427();
    }

    static void clear(final class_276 target) {
        // Color is cleared to 0 and depth to 1.0, the far end of OpenGL's default depth range.
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
            target.method_30277(), 0, target.method_30278(), 1.0);
    }

    static void blit(final class_276 from, final class_276 to) {
        final int source = GL45C.glCreateFramebuffers();
        final int target = GL45C.glCreateFramebuffers();
        try {
            GL45C.glNamedFramebufferTexture(source, GL30C.GL_COLOR_ATTACHMENT0, color(from), 0);
            GL45C.glNamedFramebufferTexture(target, GL30C.GL_COLOR_ATTACHMENT0, color(to), 0);
            // Each rectangle spans its target's full stored size, so a smaller source is stretched
            // over the whole destination with linear filtering.
            GL45C.glBlitNamedFramebuffer(
                source, target,
                0, 0, from.field_1482, from.field_1481,
                0, 0, to.field_1482, to.field_1481,
                GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_LINEAR);
        } finally {
            // Deletion sits in finally, so the two framebuffers made per blit are freed even if a
            // GL call throws.
            GL45C.glDeleteFramebuffers(source);
            GL45C.glDeleteFramebuffers(target);
        }
    }
}
