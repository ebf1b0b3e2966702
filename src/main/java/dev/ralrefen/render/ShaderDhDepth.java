/*
 * Fuses the vanilla depth buffer with a second DH depth buffer into a render-resolution depth, a
 * two-channel domain texture and a reactive mask. A single fragment program does all of this, and
 * its "operation" uniform selects each pass. Each frame, beforeHand() must run before the hand is
 * drawn, so that preHandDh holds the DH depth without it. prepare() then runs three passes, each
 * feeding the next through a texture, and copies the domain result into previousDomain as history
 * for the next frame.
 */
package dev.ralrefen.render;

import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryStack;

final class ShaderDhDepth implements AutoCloseable {
    private final RenderSize size;
    /**
     * Picks the far-plane clear value of preHandDh and the rawDhReverseZ uniform; the one-argument
     * constructor defaults to REVERSE_Z.
     */
    private final ShaderDepthConvention.RawDepth rawDepth;
    private GlProgram program;
    private int framebuffer, vao;
    private int depth, domain, previousDomain, reactive, vanillaReactive, preHandDh, protectedDh;

    ShaderDhDepth(RenderSize size) {
        this(size, ShaderDepthConvention.RawDepth.REVERSE_Z);
    }

    ShaderDhDepth(RenderSize size, ShaderDepthConvention.RawDepth rawDepth) {
        this.size = size;
        this.rawDepth = Objects.requireNonNull(rawDepth);
        // If any GL object fails to be created, close() frees the ones made so far, GL ignores the
        // zero names of the rest, and the exception is rethrown.
        try {
            program = new GlProgram("shader-dh-depth.frag");
            framebuffer = GL45C.glCreateFramebuffers();
            vao = GL45C.glCreateVertexArrays();
            depth = texture(GL45C.GL_R32F);
            domain = texture(GL45C.GL_RG16F);
            previousDomain = texture(GL45C.GL_RG16F);
            reactive = texture(GL45C.GL_R8);
            vanillaReactive = texture(GL45C.GL_R8);
            preHandDh = texture(GL45C.GL_R32F);
            protectedDh = texture(GL45C.GL_R32F);
            // Start with the far-plane value of the raw DH depth convention.
            GL45C.glClearTexImage(preHandDh, 0, GL45C.GL_RED, GL45C.GL_FLOAT,
                    new float[]{rawDepth == ShaderDepthConvention.RawDepth.REVERSE_Z ? 0f : 1f});
            reset();
        } catch (RuntimeException | LinkageError e) {
            close();
            throw e;
        }
    }

    private int texture(int format) { return FsrUpscaler.texture(format, size.renderWidth(), size.renderHeight()); }
    void reset() { GL45C.glClearTexImage(previousDomain, 0, GL45C.GL_RG, GL45C.GL_FLOAT, new float[]{0f, 0f}); }
    int depth() { return depth; }
    int domain() { return domain; }
    int reactive() { return reactive; }

    /** Copies the DH depth as it was before the hand was drawn. */
    void beforeHand(int dhDepth) {
        try (GlState state = new GlState()) {
            GL45C.glBindFramebuffer(GL45C.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL45C.glBindVertexArray(vao);
            GL45C.glUseProgram(program.id);
            GL45C.glViewport(0, 0, size.renderWidth(), size.renderHeight());
            singleTarget(preHandDh);
            bind(0, dhDepth);
            // Operation 3 copies unit 0 into preHandDh only; the first pass of prepare() reads
            // that copy on unit 2.
            GL45C.glUniform1i(program.uniform("operation"), 3);
            draw();
        }
    }

    /**
     * The framebuffer is shared with the three-target fusion pass. Attachments 1 and 2 left over
     * from that pass are detached, and the draw buffer is narrowed to attachment 0 before every
     * single-output pass.
     */
    private void singleTarget(int texture) {
        GL45C.glNamedFramebufferTexture(framebuffer, GL45C.GL_COLOR_ATTACHMENT0, texture, 0);
        GL45C.glNamedFramebufferTexture(framebuffer, GL45C.GL_COLOR_ATTACHMENT1, 0, 0);
        GL45C.glNamedFramebufferTexture(framebuffer, GL45C.GL_COLOR_ATTACHMENT2, 0, 0);
        GL45C.glNamedFramebufferDrawBuffer(framebuffer, GL45C.GL_COLOR_ATTACHMENT0);
    }

    void prepare(int vanilla, int currentVanilla, int opaqueVanilla,
                 int handMask, int dh, int opaqueDh,
                 Matrix4fc commonProjection, Matrix4fc dhProjection) {
        // Delegates with waterMask 0, so hasWaterMask is 0.
        prepare(vanilla, currentVanilla, opaqueVanilla, handMask, dh, opaqueDh,
                commonProjection, dhProjection, 0);
    }

    /** Fuses vanilla and DH depth into one depth, domain and reactive mask; a zero water mask means none. */
    void prepare(int vanilla, int currentVanilla, int opaqueVanilla,
                 int handMask, int dh, int opaqueDh,
                 Matrix4fc commonProjection, Matrix4fc dhProjection,
                 int waterMask) {
        try (GlState state = new GlState(); MemoryStack stack = MemoryStack.stackPush()) {
            GL45C.glBindFramebuffer(GL45C.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL45C.glBindVertexArray(vao);
            GL45C.glUseProgram(program.id);
            GL45C.glViewport(0, 0, size.renderWidth(), size.renderHeight());
            GL45C.glUniform1i(program.uniform("rawDhReverseZ"),
                    rawDepth == ShaderDepthConvention.RawDepth.REVERSE_Z ? 1 : 0);

            // Pass 1 (operation 2) writes protectedDh from the hand mask, the current DH depth and
            // the pre-hand copy.
            singleTarget(protectedDh);
            bind(0, handMask);
            bind(1, dh);
            bind(2, preHandDh);
            GL45C.glUniform1i(program.uniform("operation"), 2);
            draw();

            // Pass 2 (operation 0) writes vanillaReactive from the current, opaque, hand-mask and
            // water inputs.
            singleTarget(vanillaReactive);
            bind(0, currentVanilla);
            bind(1, opaqueVanilla);
            bind(2, handMask);
            // Without a water mask, bind a valid texture anyway and tell the shader via hasWaterMask.
            bind(3, waterMask == 0 ? handMask : waterMask);
            GL45C.glUniform1i(program.uniform("hasWaterMask"), waterMask == 0 ? 0 : 1);
            GL45C.glUniform1i(program.uniform("operation"), 0);
            draw();

            GL45C.glNamedFramebufferTexture(framebuffer, GL45C.GL_COLOR_ATTACHMENT0, depth, 0);
            GL45C.glNamedFramebufferTexture(framebuffer, GL45C.GL_COLOR_ATTACHMENT1, domain, 0);
            GL45C.glNamedFramebufferTexture(framebuffer, GL45C.GL_COLOR_ATTACHMENT2, reactive, 0);
            // Pass 3 (operation 1) writes depth, domain and reactive as three draw buffers. It
            // reads protectedDh and vanillaReactive from the earlier passes, so the pass order
            // must stay as it is.
            GL45C.glNamedFramebufferDrawBuffers(framebuffer, new int[]{
                    GL45C.GL_COLOR_ATTACHMENT0,
                    GL45C.GL_COLOR_ATTACHMENT1,
                    GL45C.GL_COLOR_ATTACHMENT2
            });
            bind(0, vanilla);
            bind(1, protectedDh);
            bind(2, opaqueDh);
            bind(3, previousDomain);
            bind(4, vanillaReactive);
            GL45C.glUniform1i(program.uniform("operation"), 1);
            // The inverses are computed on copies, leaving the caller's matrices untouched. The
            // float buffers live on the MemoryStack frame that closes with this scope.
            GL45C.glUniformMatrix4fv(program.uniform("inverseCommon"), false,
                    new Matrix4f(commonProjection).invert().get(stack.mallocFloat(16)));
            GL45C.glUniformMatrix4fv(program.uniform("inverseDh"), false,
                    new Matrix4f(dhProjection).invert().get(stack.mallocFloat(16)));
            GL45C.glUniformMatrix4fv(program.uniform("commonProjection"), false, commonProjection.get(stack.mallocFloat(16)));
            draw();
        }
        // Runs after the scope closes, so the next prepare() reads this frame's domain from unit
        // 3.
        GL45C.glCopyImageSubData(domain, GL45C.GL_TEXTURE_2D, 0, 0, 0, 0,
                previousDomain, GL45C.GL_TEXTURE_2D, 0, 0, 0, 0,
                size.renderWidth(), size.renderHeight(), 1);
    }

    /**
     * Binding sampler 0 lets each texture's own parameters apply, rather than any sampler object
     * that other code left on that unit.
     */
    private static void bind(int unit, int texture) {
        GL45C.glActiveTexture(GL45C.GL_TEXTURE0 + unit);
        GL45C.glBindTexture(GL45C.GL_TEXTURE_2D, texture);
        GL45C.glBindSampler(unit, 0);
    }

    private void draw() {
        // Checked before each draw, so a missing or mismatched attachment throws instead of
        // silently drawing nothing.
        if (GL45C.glCheckNamedFramebufferStatus(framebuffer, GL45C.GL_FRAMEBUFFER)
                != GL45C.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete DH depth fusion framebuffer");
        }
        GL45C.glDrawArrays(GL45C.GL_TRIANGLES, 0, 3);
    }

    @Override
    public void close() {
        // program is set to null so that a second close() does not close it again.
        if (program != null) { program.close(); program = null; }
        GL45C.glDeleteTextures(new int[]{depth, domain, previousDomain, reactive, vanillaReactive, preHandDh, protectedDh});
        GL45C.glDeleteFramebuffers(framebuffer);
        GL45C.glDeleteVertexArrays(vao);
    }
}
