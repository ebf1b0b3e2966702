/*
 * Builds a per-pixel hand mask at render resolution by comparing color and depth before and after
 * the hand draw. It also produces a depth texture normalized around that mask, using one fragment
 * program whose "operation" uniform selects the pass. Each frame, before() runs ahead of the hand
 * draw and after() follows it, and the remaining methods then read the current mask. Two mask
 * textures alternate as read and write targets, with currentMask naming the one that mask()
 * returns.
 */
package dev.ralrefen.render;

import java.util.Objects;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryStack;

/**
 * Tracks hand coverage in a double-buffered mask at render resolution.
 *
 * <p>Color and depth are copied into snapshots before the hand is drawn and
 * compared with the result afterwards, so no texture is sampled and rendered
 * to at the same time.
 */
final class ShaderHandCoverage implements AutoCloseable {
    private final RenderSize size;
    private final ShaderDepthConvention.RawDepth rawDepth;
    /**
     * Selects the snapshot color format (RGBA16 for PACKED_RGBA16, RGBA16F otherwise) and the
     * packedRgba16 and compareAlpha flags that setup() sets on every pass.
     */
    private final ColorEncoding colorEncoding;

    enum ColorEncoding {
        /** Plain RGBA color. */
        COLOR,
        /** Color packed into an RGBA16 target. */
        PACKED_RGBA16,
        /** RGBA16F color whose alpha is compared as well. */
        COLOR_RGBA16F
    }
    private GlProgram program;
    private int framebuffer, vao;
    /**
     * Indices 0 and 1 hold copies of the two color inputs and index 2 holds the world depth;
     * before() writes all three.
     */
    private final int[] snapshots = new int[3];
    private final int[] masks = new int[2];
    /**
     * priorMask keeps the mask as it was before the current hand draw; depth receives the output
     * of normalizeDepth().
     */
    private int depth, priorMask;
    /**
     * Always 0 or 1; each pass writes masks[1 - currentMask] and then flips it.
     */
    private int currentMask;

    ShaderHandCoverage(RenderSize size) {
        this(size, ShaderDepthConvention.RawDepth.REVERSE_Z);
    }

    ShaderHandCoverage(RenderSize size, ShaderDepthConvention.RawDepth rawDepth) {
        this(size, rawDepth, ColorEncoding.COLOR);
    }

    ShaderHandCoverage(RenderSize size, ShaderDepthConvention.RawDepth rawDepth,
                       ColorEncoding colorEncoding) {
        this.size = size;
        this.rawDepth = Objects.requireNonNull(rawDepth);
        this.colorEncoding = Objects.requireNonNull(colorEncoding);
        try {
            program = new GlProgram("shader-hand.frag");
            framebuffer = GL45C.glCreateFramebuffers();
            vao = GL45C.glCreateVertexArrays();
            for (int i = 0; i < 3; i++) snapshots[i] = texture(i == 2
                    ? GL45C.GL_R32F
                    : colorEncoding == ColorEncoding.PACKED_RGBA16
                            ? GL45C.GL_RGBA16
                            : GL45C.GL_RGBA16F);
            for (int i = 0; i < 2; i++) masks[i] = texture(GL45C.GL_R8);
            depth = texture(GL45C.GL_R32F);
            priorMask = texture(GL45C.GL_R8);
            clear();
        } catch (RuntimeException | LinkageError e) {
            close(); throw e;
        }
    }

    private int texture(int format) { return FsrUpscaler.texture(format, size.renderWidth(), size.renderHeight()); }
    /**
     * Zeroes both masks and resets the index, so right after construction mask() returns an empty
     * mask at index 0.
     */
    void clear() { for (int mask : masks) GL45C.glClearTexImage(mask, 0, GL45C.GL_RED, GL45C.GL_FLOAT, new float[]{0f}); currentMask = 0; }
    int mask() { return masks[currentMask]; }
    int depth() { return depth; }

    void before(int mainColor, int altColor, int worldDepth) {
        // Saves the mask from before this hand draw, so the second pass of after() can read it
        // from priorMask.
        GL45C.glCopyImageSubData(mask(), GL45C.GL_TEXTURE_2D, 0, 0, 0, 0,
                priorMask, GL45C.GL_TEXTURE_2D, 0, 0, 0, 0, size.renderWidth(), size.renderHeight(), 1);
        try (GlState state = new GlState()) {
            // Operation 0 writes the three inputs into the three snapshots as parallel draw
            // buffers.
            setup(0, snapshots);
            bind(0, mainColor); bind(1, altColor); bind(2, worldDepth);
            draw();
        }
    }

    void after(int mainColor, int altColor, int worldDepth) {
        try (GlState state = new GlState()) {
            // Trace from currentMask 0: operation 1 compares the new frame with the snapshots into
            // masks[1] and flips to 1. Operation 2 then reads masks[1] and writes masks[0],
            // flipping back to 0. after() therefore ends on the same index it started on, and that
            // mask holds the refined result.
            setup(1, new int[]{masks[1 - currentMask]});
            bind(0, mainColor); bind(1, altColor); bind(2, worldDepth);
            bind(3, snapshots[0]); bind(4, snapshots[1]); draw();
            currentMask = 1 - currentMask;
            setup(2, new int[]{masks[1 - currentMask]});
            bind(0, mask()); bind(1, worldDepth); bind(2, snapshots[2]); bind(3, priorMask);
            draw();
            currentMask = 1 - currentMask;
        }
    }

    /**
     * With null matrices, encodeFiniteDepth is 0 and no matrices are uploaded.
     */
    void normalizeDepth(int worldDepth, int beforeHandDepth) { normalizeDepth(worldDepth, beforeHandDepth, null, null); }

    /** Merges another coverage mask into the current one. */
    void includeMask(int other) {
        try (GlState state = new GlState()) {
            setup(4, new int[]{masks[1 - currentMask]});
            // Unlike after(), this flips only once, so the merged result sits in the other mask
            // and mask() now returns it.
            bind(0, mask()); bind(1, other); draw(); currentMask = 1 - currentMask;
        }
    }

    /**
     * Operation 3 writes depth from the mask and the two depth inputs. When inverseActual is
     * non-null, nativeProjection must be non-null too, because both are uploaded together.
     */
    void normalizeDepth(int worldDepth, int beforeHandDepth, Matrix4fc inverseActual,
                        Matrix4fc nativeProjection) {
        try (GlState state = new GlState()) {
            setup(3, new int[]{depth});
            bind(0, mask()); bind(1, worldDepth); bind(2, beforeHandDepth);
            GL45C.glUniform1i(program.uniform("encodeFiniteDepth"), inverseActual == null ? 0 : 1);
            GL45C.glUniform1i(program.uniform("rawReverseZ"),
                    rawDepth == ShaderDepthConvention.RawDepth.REVERSE_Z ? 1 : 0);
            if (inverseActual != null) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    GL45C.glUniformMatrix4fv(program.uniform("inverseActual"), false,
                            inverseActual.get(stack.mallocFloat(16)));
                    GL45C.glUniformMatrix4fv(program.uniform("nativeProjection"), false,
                            nativeProjection.get(stack.mallocFloat(16)));
                }
            }
            draw();
        }
    }

    private void setup(int operation, int[] targets) {
        GL45C.glBindFramebuffer(GL45C.GL_DRAW_FRAMEBUFFER, framebuffer);
        // Attachments beyond targets.length are set to 0, so targets from an earlier pass with
        // more outputs do not linger. The draw buffers list exactly one entry per target.
        for (int i = 0; i < 3; i++)
            GL45C.glNamedFramebufferTexture(framebuffer, GL45C.GL_COLOR_ATTACHMENT0 + i, i < targets.length ? targets[i] : 0, 0);
        int[] buffers = new int[targets.length];
        for (int i = 0; i < targets.length; i++) buffers[i] = GL45C.GL_COLOR_ATTACHMENT0 + i;
        GL45C.glNamedFramebufferDrawBuffers(framebuffer, buffers);
        GL45C.glBindVertexArray(vao); GL45C.glUseProgram(program.id);
        GL45C.glViewport(0, 0, size.renderWidth(), size.renderHeight());
        GL45C.glUniform1i(program.uniform("operation"), operation);
        GL45C.glUniform1i(program.uniform("packedRgba16"),
                colorEncoding == ColorEncoding.PACKED_RGBA16 ? 1 : 0);
        GL45C.glUniform1i(program.uniform("compareAlpha"),
                colorEncoding == ColorEncoding.COLOR_RGBA16F ? 1 : 0);
    }

    private static void bind(int unit, int texture) {
        GL45C.glActiveTexture(GL45C.GL_TEXTURE0 + unit); GL45C.glBindTexture(GL45C.GL_TEXTURE_2D, texture); GL45C.glBindSampler(unit, 0);
    }

    private void draw() {
        if (GL45C.glCheckNamedFramebufferStatus(framebuffer, GL45C.GL_FRAMEBUFFER) != GL45C.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("Incomplete hand framebuffer");
        GL45C.glDrawArrays(GL45C.GL_TRIANGLES, 0, 3);
    }

    @Override public void close() {
        if (program != null) program.close();
        GL45C.glDeleteFramebuffers(framebuffer); GL45C.glDeleteVertexArrays(vao);
        GL45C.glDeleteTextures(snapshots); GL45C.glDeleteTextures(masks);
        GL45C.glDeleteTextures(new int[]{depth, priorMask});
    }
}
