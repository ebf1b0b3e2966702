/*
 * Runs full-screen GPU passes for frame generation: a motion pass and an overlay pass at render
 * size, which both write two shared textures and a foreground mask, and a HUD composite at display
 * size. All passes reuse one framebuffer and one empty vertex array. prepare creates the mask
 * textures, so it must run before the other passes read them. Each prepare copies the last
 * foreground mask into previousForeground before overwriting it, so compositeHud sees both this
 * frame's mask and the previous one.
 */
package dev.ralrefen.render;

import static org.lwjgl.opengl.GL45C.*;

import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;

final class FrameEffects implements AutoCloseable {
    private GlProgram motion;
    private GlProgram hud;
    private GlProgram overlays;
    /**
     * The mask and copy textures are owned here and recreated when the render size changes; 0
     * means not yet created.
     */
    private int framebuffer, vao, foreground, previousForeground, beforeOverlays;
    private RenderSize maskSize;
    /**
     * The jitter change between this frame and the last one, set by jitter and read by each later
     * prepare.
     */
    private float jitterDeltaX, jitterDeltaY;

    FrameEffects() {
        // If any creation step throws, close frees what was already made before the exception is
        // rethrown. Its null checks, and GL ignoring name 0, cover the parts not yet created.
        try {
            motion = new GlProgram("motion.frag");
            hud = new GlProgram("hud.frag");
            overlays = new GlProgram("overlays.frag");
            framebuffer = glCreateFramebuffers();
            vao = glCreateVertexArrays();
        } catch (RuntimeException e) { close(); throw e; }
    }

    void prepare(int sourceDepth, SharedFrameGeneration shared, RenderSize size, Matrix4fc inverseCurrent,
                 Matrix4fc previous, boolean reverseZ, boolean zeroToOne) {
        prepare(sourceDepth, shared, size, inverseCurrent, previous, reverseZ, zeroToOne, 0, false);
    }

    void prepare(int sourceDepth, SharedFrameGeneration shared, RenderSize size, Matrix4fc inverseCurrent,
                 Matrix4fc previous, boolean reverseZ, boolean zeroToOne,
                 int beforeHandDepth, boolean reset) {
        ensureMasks(size);
        // The copy runs before the draw because the motion pass rewrites foreground; a reset
        // clears the history to 0 instead.
        if (reset) glClearTexImage(previousForeground, 0, GL_RED, GL_FLOAT, new float[] { 0f });
        else glCopyImageSubData(foreground, GL_TEXTURE_2D, 0, 0, 0, 0, previousForeground, GL_TEXTURE_2D, 0, 0, 0, 0,
                size.renderWidth(), size.renderHeight(), 1);
        try(GlState state = new GlState(); MemoryStack stack = MemoryStack.stackPush()) {
            setup(motion, size.renderWidth(), size.renderHeight());
            glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0, shared.texture(1), 0);
            glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT1, shared.texture(2), 0);
            glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT2, foreground, 0);
            glNamedFramebufferDrawBuffers(framebuffer, new int[] { GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT1,
                    GL_COLOR_ATTACHMENT2 });
            bind(0, sourceDepth);
            // With no separate hand depth, the source depth is bound to both units and
            // compareForeground is 0.
            bind(1, beforeHandDepth == 0 ? sourceDepth : beforeHandDepth);
            glUniform1i(motion.uniform("compareForeground"), beforeHandDepth == 0 ? 0 : 1);
            glUniformMatrix4fv(motion.uniform("inverseCurrent"), false, inverseCurrent.get(stack.mallocFloat(16)));
            glUniformMatrix4fv(motion.uniform("previous"), false, previous.get(stack.mallocFloat(16)));
            glUniform1i(motion.uniform("reverseZ"), reverseZ ? 1 : 0);
            glUniform1i(motion.uniform("zeroToOne"), zeroToOne ? 1 : 0);
            // The delta is divided by render size, so a delta of 0.5 at width 1000 becomes 0.0005.
            glUniform2f(motion.uniform("jitterCancellation"),
                    jitterDeltaX / size.renderWidth(), jitterDeltaY / size.renderHeight());
            draw();
        }
    }

    void jitter(float currentX, float currentY, float previousX, float previousY) {
        jitterDeltaX = currentX - previousX; jitterDeltaY = currentY - previousY;
    }

    void captureBeforeOverlays(int source, RenderSize size) {
        // beforeOverlays exists only after prepare has sized the masks, and the copy assumes that
        // same size.
        glCopyImageSubData(source, GL_TEXTURE_2D, 0, 0, 0, 0, beforeOverlays, GL_TEXTURE_2D, 0, 0, 0, 0,
                size.renderWidth(), size.renderHeight(), 1);
    }

    void protectOverlays(int color, int handDepth, SharedFrameGeneration shared, RenderSize size) {
        try(GlState state = new GlState()) {
            setup(overlays, size.renderWidth(), size.renderHeight());
            glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0, shared.texture(1), 0);
            glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT1, shared.texture(2), 0);
            glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT2, foreground, 0);
            glNamedFramebufferDrawBuffers(framebuffer, new int[] { GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT1,
                    GL_COLOR_ATTACHMENT2 });
            bind(0, color); bind(1, beforeOverlays); bind(2, handDepth); draw();
        }
    }

    private void ensureMasks(RenderSize size) {
        // An unset maskSize never equals a size, so the first call always allocates.
        if (size.equals(maskSize)) return;
        glDeleteTextures(foreground); glDeleteTextures(previousForeground); glDeleteTextures(beforeOverlays);
        foreground = FsrUpscaler.texture(GL_R8, size.renderWidth(), size.renderHeight());
        previousForeground = FsrUpscaler.texture(GL_R8, size.renderWidth(), size.renderHeight());
        beforeOverlays = FsrUpscaler.texture(GL_RGBA8, size.renderWidth(), size.renderHeight());
        // Only the two masks are cleared to 0; beforeOverlays stays undefined until
        // captureBeforeOverlays fills it.
        glClearTexImage(foreground, 0, GL_RED, GL_FLOAT, new float[] { 0f });
        glClearTexImage(previousForeground, 0, GL_RED, GL_FLOAT, new float[] { 0f });
        maskSize = size;
    }

    void compositeHud(int withUi, SharedFrameGeneration shared, int output, RenderSize size) {
        try(GlState state = new GlState()) {
            setup(hud, size.displayWidth(), size.displayHeight());
            glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0, output, 0);
            // Detaching the render-sized targets of the other passes leaves output as the only
            // target of this display-sized draw.
            glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT1, 0, 0);
            glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT2, 0, 0);
            glNamedFramebufferDrawBuffer(framebuffer, GL_COLOR_ATTACHMENT0);
            bind(0, withUi); bind(1, shared.texture(0)); bind(2, shared.texture(3));
            bind(3, foreground); bind(4, previousForeground);
            draw();
        }
    }

    private void setup(GlProgram program, int width, int height) {
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer); glBindVertexArray(vao);
        glViewport(0, 0, width, height); glUseProgram(program.id);
    }
    private static void bind(int unit, int texture) {
        glActiveTexture(GL_TEXTURE0 + unit); glBindTexture(GL_TEXTURE_2D, texture);
        // Unbinding any sampler object makes the texture's own filter and wrap parameters apply.
        glBindSampler(unit, 0);
    }
    private void draw() {
        // Checked before every draw, so a bad attachment throws instead of drawing nothing.
        if (glCheckNamedFramebufferStatus(framebuffer, GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("Incomplete frame-generation framebuffer");
        glDrawArrays(GL_TRIANGLES, 0, 3);
    }
    @Override public void close() {
        if (motion != null) { motion.close(); motion = null; }
        if (hud != null) { hud.close(); hud = null; }
        if (overlays != null) { overlays.close(); overlays = null; }
        glDeleteTextures(foreground); glDeleteTextures(previousForeground); glDeleteTextures(beforeOverlays);
        // After zeroing, a repeated close only deletes name 0, which GL ignores, and ensureMasks
        // will allocate again.
        beforeOverlays = previousForeground = foreground = 0; maskSize = null;
        glDeleteFramebuffers(framebuffer); glDeleteVertexArrays(vao); vao = framebuffer = 0;
    }
}
