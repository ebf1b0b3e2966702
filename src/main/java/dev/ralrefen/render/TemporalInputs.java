/*
 * Builds per-frame temporal inputs at render resolution and then composes the final display image
 * from the temporal result, a spatial reference and overlay data. prepare must run first in each
 * frame: it records reverseZ, linearScene, sceneColor and, without a hand mask, the pre-overlay
 * scene copy, all of which compose reads afterwards. prepare also carries render-space history
 * between frames in previousColor and previousJitter. One framebuffer and one empty vertex array
 * are reused by both shader programs, with attachments rebound for each pass.
 */
package dev.ralrefen.render;

import static org.lwjgl.opengl.GL45C.*;

import dev.ralrefen.render.TemporalJitter.Offset;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;

/** Captures shading products and resolves TAA against the final FSR output. */
final class TemporalInputs implements AutoCloseable {
    private final RenderSize size;
    private GlProgram prepare;
    private GlProgram composite;
    private int framebuffer;
    private int vao;
    // Scene copy before overlays; captured only when no hand mask is supplied.
    private int beforeOverlays;
    // Accumulated render-space history.
    private int previousColor;
    // Display-resolution spatial result.
    private int spatial;
    // Linear display cache used only for shader-pack composition.
    private int hdrSpatial;
    // Linear sampler for reading the render-resolution scene at display resolution.
    private int linearSampler;
    // Current held-back scene before overlays.
    private int sceneColor;
    private Offset previousJitter = new Offset(0f, 0f);
    private boolean reverseZ;
    // Whether shader colors are passed in linear form.
    private boolean linearScene;

    /**
     * Allocation stops at the first failure. close then deletes whatever was created, since names
     * not yet assigned are still zero and GL ignores zero in delete calls.
     */
    TemporalInputs(RenderSize size) {
        this.size = size;
        try {
            prepare = new GlProgram("temporal-inputs.frag");
            composite = new GlProgram("temporal-composite.frag");
            framebuffer = glCreateFramebuffers();
            vao = glCreateVertexArrays();
            beforeOverlays = FsrUpscaler.texture(GL_RGBA8, size.renderWidth(), size.renderHeight());
            previousColor = FsrUpscaler.texture(GL_RGBA16F, size.renderWidth(), size.renderHeight());
            spatial = FsrUpscaler.texture(GL_RGBA8, size.displayWidth(), size.displayHeight());
            linearSampler = glCreateSamplers();
            glSamplerParameteri(linearSampler, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glSamplerParameteri(linearSampler, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glSamplerParameteri(linearSampler, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glSamplerParameteri(linearSampler, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // History starts as opaque black, so the first prepare blends against a defined image
            // rather than undefined texture contents.
            glClearTexImage(previousColor, 0, GL_RGBA, GL_FLOAT, new float[] { 0f, 0f, 0f, 1f });
        } catch (RuntimeException | Error exception) {
            close();
            throw exception;
        }
    }

    /**
     * Overloads fill in defaults: no hand mask, no scene reactive texture, non-linear scene.
     */
    void prepare(int color, int depth, int[] targets, Matrix4fc inverseCurrent, Matrix4fc previous,
            Offset jitter, boolean reverseZ, boolean zeroToOne, boolean reset) {
        prepare(color, depth, targets, inverseCurrent, previous, jitter, reverseZ, zeroToOne, reset, 0);
    }

    void prepare(int color, int depth, int[] targets, Matrix4fc inverseCurrent, Matrix4fc previous,
            Offset jitter, boolean reverseZ, boolean zeroToOne, boolean reset, int handMask) {
        prepare(color, depth, targets, inverseCurrent, previous, jitter, reverseZ, zeroToOne, reset, handMask, 0);
    }

    /**
     * {@code sceneReactive} is an optional reactive scene texture; zero disables it.
     */
    void prepare(int color, int depth, int[] targets, Matrix4fc inverseCurrent, Matrix4fc previous,
            Offset jitter, boolean reverseZ, boolean zeroToOne, boolean reset, int handMask,
            int sceneReactive) {
        prepare(color, depth, targets, inverseCurrent, previous, jitter, reverseZ, zeroToOne, reset,
                handMask, sceneReactive, false);
    }

    void prepare(int color, int depth, int[] targets, Matrix4fc inverseCurrent, Matrix4fc previous,
            Offset jitter, boolean reverseZ, boolean zeroToOne, boolean reset, int handMask,
            int sceneReactive, boolean linearScene) {
        // Six entries are required, but only the first five are attached as colour outputs here,
        // and targets[0] is the one copied into history.
        if (targets.length != 6) {
            throw new IllegalArgumentException("Temporal upscaling requires six shared images");
        }
        // Linear scene colour depends on a measured hand mask, so that combination is rejected
        // before any state changes.
        if (linearScene && handMask == 0) {
            throw new IllegalArgumentException("Linear shader color requires measured hand coverage");
        }
        this.reverseZ = reverseZ;
        this.linearScene = linearScene;
        sceneColor = color;
        // With a hand mask the pre-overlay copy is skipped, so beforeOverlays keeps whatever it
        // last held.
        if (handMask == 0) {
            copy(color, beforeOverlays, size.renderWidth(), size.renderHeight());
        }
        try (GlState state = new GlState(); MemoryStack stack = MemoryStack.stackPush()) {
            setup(prepare, size.renderWidth(), size.renderHeight());
            for (int i = 0; i < 5; i++) {
                glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0 + i, targets[i], 0);
            }
            glNamedFramebufferDrawBuffers(framebuffer, new int[] {
                    GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT0 + 1, GL_COLOR_ATTACHMENT0 + 2,
                    GL_COLOR_ATTACHMENT0 + 3, GL_COLOR_ATTACHMENT0 + 4
            });
            bind(0, color);
            bind(1, depth);
            bind(2, previousColor);
            // When an optional input is absent, previousColor is bound as a placeholder so the
            // sampler unit is never empty, and the matching has* flag tells the shader to ignore
            // it.
            bind(3, handMask == 0 ? previousColor : handMask);
            glUniform1i(prepare.uniform("hasHandMask"), handMask == 0 ? 0 : 1);
            bind(4, sceneReactive == 0 ? previousColor : sceneReactive);
            glUniform1i(prepare.uniform("hasSceneReactive"), sceneReactive == 0 ? 0 : 1);
            glUniformMatrix4fv(prepare.uniform("inverseCurrent"), false, inverseCurrent.get(stack.mallocFloat(16)));
            glUniformMatrix4fv(prepare.uniform("previous"), false, previous.get(stack.mallocFloat(16)));
            // Jitter is converted from render pixels to texture coordinates; for example 0.25 px
            // at a render width of 1280 becomes about 0.000195.
            glUniform2f(prepare.uniform("jitter"), jitter.x() / size.renderWidth(), jitter.y() / size.renderHeight());
            // previousJitter still holds last frame's offset here, because it is only overwritten
            // after the draw.
            glUniform2f(prepare.uniform("previousJitter"), previousJitter.x() / size.renderWidth(),
                    previousJitter.y() / size.renderHeight());
            glUniform1i(prepare.uniform("reverseZ"), reverseZ ? 1 : 0);
            glUniform1i(prepare.uniform("zeroToOne"), zeroToOne ? 1 : 0);
            glUniform1i(prepare.uniform("reset"), reset ? 1 : 0);
            glUniform1i(prepare.uniform("linearScene"), linearScene ? 1 : 0);
            draw();
        }
        // The first output becomes next frame's history. This copy and the jitter update must
        // follow the draw, or the shader would read this frame's own values as the previous ones.
        copy(targets[0], previousColor, size.renderWidth(), size.renderHeight());
        previousJitter = jitter;
    }

    void compose(int temporalOutput, int sourceFinal, int handDepth, int displayColor) {
        compose(temporalOutput, sourceFinal, handDepth, displayColor, false);
    }

    /** Shader-pack composition where the source-final input is a measured hand mask. */
    void composeShader(int temporalOutput, int handMask, int displayColor) {
        compose(temporalOutput, handMask, 0, displayColor, true);
    }

    /**
     * measuredCoverage selects the shader-pack path, where sourceFinal is a hand mask and
     * handDepth is always zero.
     */
    private void compose(int temporalOutput, int sourceFinal, int handDepth, int displayColor,
            boolean measuredCoverage) {
        // Keep the spatial display result before it is overwritten.
        if (!measuredCoverage) {
            // The final draw targets displayColor, so its spatial result must be saved first to be
            // readable as the reference.
            copy(displayColor, spatial, size.displayWidth(), size.displayHeight());
        }
        int reference = spatial;
        if (measuredCoverage && linearScene) {
            // The half-float display copy is created on first use and then kept until close.
            if (hdrSpatial == 0) {
                hdrSpatial = FsrUpscaler.texture(GL_RGBA16F, size.displayWidth(), size.displayHeight());
            }
            reference = hdrSpatial;
        }
        try (GlState state = new GlState()) {
            setup(composite, size.displayWidth(), size.displayHeight());
            glUniform1i(composite.uniform("linearScene"), linearScene ? 1 : 0);
            glUniform2f(composite.uniform("displaySize"), size.displayWidth(), size.displayHeight());
            // An extra pass with copySpatial set fills the reference texture, because the shader
            // path does not take the glCopyImageSubData snapshot used above.
            if (measuredCoverage) {
                glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0, reference, 0);
                for (int i = 1; i < 5; i++) {
                    glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0 + i, 0, 0);
                }
                glNamedFramebufferDrawBuffer(framebuffer, GL_COLOR_ATTACHMENT0);
                // In linear mode the render-resolution scene is read, and linearSampler filters it
                // up to display size. bind resets unit 1 to sampler zero, so the sampler must be
                // set after it.
                bind(1, linearScene ? sceneColor : displayColor);
                if (linearScene) {
                    glBindSampler(1, linearSampler);
                }
                glUniform1i(composite.uniform("copySpatial"), 1);
                draw();
            }
            // The second pass writes into displayColor. Rebinding unit 1 to reference also clears
            // the linear sampler set for the first pass.
            glUniform1i(composite.uniform("copySpatial"), 0);
            glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0, displayColor, 0);
            for (int i = 1; i < 5; i++) {
                glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0 + i, 0, 0);
            }
            glNamedFramebufferDrawBuffer(framebuffer, GL_COLOR_ATTACHMENT0);
            bind(0, temporalOutput);
            bind(1, reference);
            bind(2, sourceFinal);
            bind(3, beforeOverlays);
            // Without hand depth, beforeOverlays fills unit 4 as a placeholder, and hasHandDepth
            // stays zero.
            bind(4, handDepth == 0 ? beforeOverlays : handDepth);
            glUniform1i(composite.uniform("hasHandDepth"), handDepth == 0 ? 0 : 1);
            glUniform1i(composite.uniform("reverseZ"), reverseZ ? 1 : 0);
            glUniform1i(composite.uniform("measuredCoverage"), measuredCoverage ? 1 : 0);
            draw();
        }
    }

    private void setup(GlProgram program, int width, int height) {
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
        glBindVertexArray(vao);
        glViewport(0, 0, width, height);
        glUseProgram(program.id);
    }

    /**
     * Sampler zero is bound so the texture's own parameters apply and no sampler left from an
     * earlier pass overrides them.
     */
    private static void bind(int unit, int texture) {
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D, texture);
        glBindSampler(unit, 0);
    }

    /**
     * Checks completeness before drawing, so a bad attachment surfaces as an exception rather than
     * a silent no-op. The three vertices use an empty vertex array, so positions must come from
     * the vertex stage itself.
     */
    private void draw() {
        if (glCheckNamedFramebufferStatus(framebuffer, GL_FRAMEBUFFER) !=
                GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete temporal framebuffer");
        }
        glDrawArrays(GL_TRIANGLES, 0, 3);
    }

    /**
     * Copies mip level zero from the origin. Both textures must be at least width by height and
     * have copy-compatible formats.
     */
    private static void copy(int source, int target, int width, int height) {
        glCopyImageSubData(source, GL_TEXTURE_2D, 0, 0, 0, 0, target, GL_TEXTURE_2D, 0, 0, 0, 0,
                width, height, 1);
    }

    @Override
    public void close() {
        if (prepare != null) {
            prepare.close();
            prepare = null;
        }
        if (composite != null) {
            composite.close();
            composite = null;
        }
        // hdrSpatial may still be zero if the shader path never ran; zero names are ignored by the
        // delete calls.
        glDeleteTextures(new int[] { beforeOverlays, previousColor, spatial, hdrSpatial });
        glDeleteSamplers(linearSampler);
        glDeleteFramebuffers(framebuffer);
        glDeleteVertexArrays(vao);
        // Zeroing every name means a second close passes only zeros to GL.
        sceneColor = 0;
        linearSampler = 0;
        vao = 0;
        framebuffer = 0;
        hdrSpatial = 0;
        spatial = beforeOverlays = previousColor = 0;
    }
}
