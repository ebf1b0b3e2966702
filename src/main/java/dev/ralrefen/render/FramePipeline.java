/*
 * Runs the scaled world frame in a fixed per-frame call order. `begin` picks the render size,
 * rebuilds the render-resolution world target and backend when that size changes, and decides each
 * frame whether temporal upscaling and frame generation run. `projection`, `captureDepth`,
 * `protectOverlays`, `finishWorld`, `finishGui` and `presentGenerated` then hand work forward
 * through shared flags: `rendering`, `prepared` and `generatedReady` gate each later step.
 * Upscaling, temporal and generation failures are recorded separately, so one feature can fall
 * back while the others keep running. `configure` and `shaderSourceChanged` only set volatile
 * fields, and `begin` applies them on the next frame.
 */
package dev.ralrefen.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.device.SurfaceException;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;

import dev.ralrefen.FsrConfig;
import dev.ralrefen.RalreFenClient;
import dev.ralrefen.mixin.IrisPipelineAccessor;

import java.io.IOException;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Coordinates the render-owned level scaling and optional generated display frame. */
public final class FramePipeline implements AutoCloseable {
    /**
     * Replaced by `configure` and read by the render methods; `configure` also sets
     * `resetRequested`, so the next `begin` applies the change.
     */
    private volatile FsrConfig config = FsrConfig.defaults();
    /**
     * Consumed and cleared at the top of `begin`.
     */
    private volatile boolean resetRequested;
    /**
     * Read through `status()`; the render methods rewrite it, partly by string replacement of
     * "warming up".
     */
    private volatile String status = "Not initialized";

    /**
     * While set, `begin` returns null every frame; it is cleared only by a requested reset.
     */
    private String upscalingFailure;
    private String generationFailure;
    /**
     * Null until the first successful `begin` and after `close`; any change to it rebuilds the
     * world target and backend.
     */
    private RenderSize size;
    private TextureTarget world;
    /**
     * Display-sized, colour-only target that receives the HUD composite for the generated frame.
     */
    private TextureTarget generated;
    private FrameBackend backend;
    private TemporalUpscaler temporal;
    /**
     * Reset each frame in `begin` and set only when the temporal upscaler started its frame.
     */
    private boolean temporalActive;
    /**
     * Stops `captureDepth` from preparing frame generation on a frame where temporal upscaling
     * failed.
     */
    private boolean temporalFailedThisFrame;
    // Set when the temporal upscale runs at the Iris shader boundary instead of after the world pass.
    private boolean shaderTemporal;
    /**
     * Set by `shaderFinalTargetRestored`; `finishWorld` then skips the FSR 1 upscale.
     */
    private boolean shaderPresented;
    /**
     * `temporalFailure` persists until a requested reset; `temporalFallback` is recomputed each
     * frame as the reason temporal upscaling does not run.
     */
    private String temporalFailure, temporalFallback;
    private long temporalDispatches, temporalResets;
    /**
     * Set in `protectOverlays` and cleared in `begin`; when null, `finishWorld` passes 0 as the
     * hand depth handle.
     */
    private GpuTexture temporalHandDepth;
    private boolean generationCreated;

    /**
     * Tracks frame continuity; `advance` reports whether the motion history can be used.
     */
    private final FrameHistory history = new FrameHistory();
    /**
     * Copy of the projection most recently returned by `projection(...)`, later read by
     * `captureDepth` and `shaderBoundary`.
     */
    private final Matrix4f projection = new Matrix4f();
    /**
     * Previous view-projection and camera position, which `captureDepth` turns into the motion
     * reference.
     */
    private Matrix4f previousViewProjection;
    private Vec3 previousCamera;
    /**
     * Compared by identity, so a different Iris pipeline object drops the history.
     */
    private Object lastIrisPipeline;
    private long previousTime;
    // FG dispatch reference frame sequence, increments every dispatch() call.
    private long frameId;
    // Cumulative count of presentGenerated() blits that actually ran.
    private volatile long generatedPresentCount;
    /**
     * Computed in `captureDepth` and consumed by the generation dispatch in `finishWorld`.
     */
    private float deltaMs, far, fov;
    private boolean rendering, prepared, continuous, generatedReady;

    /**
     * Only stores state; the rest of the reconfiguration happens in the next `begin`.
     */
    public void configure(FsrConfig next) {
        config = next;
        resetRequested = true;
        if (FabricLoader.getInstance().isModLoaded("iris"))
            IrisShaderTemporal.configurationChanged(next.enabled() && next.upscalingMethod().temporal());
    }
    public String status() { return "MC FSR: " + status; }
    public long generatedPresentCount() { return generatedPresentCount; }
    public long temporalDispatchCount() { return temporalDispatches; }
    public long temporalResetCount() { return temporalResets; }
    /**
     * Uses the FSR 2.1 label for the message text.
     */
    public static String temporalFallback(boolean iris, boolean dh, boolean effects) {
        return temporalFallback(UpscalingMethod.FSR2_1, iris, dh, effects);
    }
    /**
     * Checks Iris first, then Distant Horizons, then post effects. For example, (dh=true,
     * effects=true) yields the Distant Horizons message, and all false yields null, meaning no
     * blocker.
     */
    public static String temporalFallback(UpscalingMethod method, boolean iris, boolean dh, boolean effects) {
        if (iris) return "Iris/shaders are not supported by " + method.label() + " yet";
        if (dh) return "Distant Horizons is not supported by " + method.label() + " yet";
        if (effects) return "Post-processing is not supported by " + method.label() + " yet";
        return null;
    }

    /** Drops unrepresentable history and returns the current world target at the selected render scale. */
    public RenderTarget begin(RenderTarget display, GameRenderer renderer) {
        // Clears every per-frame flag so nothing from the previous frame leaks into this one.
        generatedReady = rendering = prepared = temporalFailedThisFrame = temporalActive = shaderPresented = shaderTemporal = false;
        temporalHandDepth = null;
        DistantHorizonsAccess.beginFrame();
        // Releases generation, drops history and clears all three failure messages. The temporal
        // upscaler is kept and reset if the method is unchanged; otherwise it is closed so it gets
        // recreated below.
        if (resetRequested) {
            resetRequested = false;
            releaseGeneration(); history.reset(); generationFailure = upscalingFailure = temporalFailure = null;
            if (temporal != null) {
                if (temporal.method() == config.upscalingMethod()) temporal.reset();
                else { temporal.close(); temporal = null; }
            }
        }

        GameRenderState state = renderer.gameRenderState();
        // Without a level to scale, the method returns null instead of a world target and drops
        // history so stale motion is never reused.
        if (!config.enabled() || !state.shouldRenderLevel || state.windowRenderState.isMinimized) {
            // Not a scaled world frame; with the mod disabled, Iris shader state is still stepped.
            if (!config.enabled() && FabricLoader.getInstance().isModLoaded("iris")
                    && IrisAccess.shaders())
                IrisShaderTemporal.prepare(false, size);
            history.reset();
            status = config.enabled() ? "Waiting for a world" : "Disabled";
            return null;
        }
        // Requires the same colour and depth formats that the world target is created with below.
        if (display.getColorTexture().getFormat() != GpuFormat.RGBA8_UNORM
                || display.getDepthTexture() == null
                || display.getDepthTexture().getFormat() != GpuFormat.D32_FLOAT) {
            // Never wrap the FSR writer around an unknown attachment format.
            history.reset();
            status = "Unsupported render target format; preserving the existing renderer";
            return null;
        }
        if (upscalingFailure != null) { status = upscalingFailure; return null; }

        try {
            // The render size follows the display size and quality setting, so resizing the window
            // or changing quality lands here.
            RenderSize next = RenderSize.of(display.width, display.height, config.quality());
            if (!next.equals(size)) {
                // `close` releases the temporal upscaler, generation resources, backend and world
                // target, and nulls `size`, so everything is rebuilt at the new size.
                close();
                size = next;
                world = new TextureTarget("MC FSR world", size.renderWidth(), size.renderHeight(), GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
                backend = FrameBackend.create(size, display.getColorTexture(),
                        FabricLoader.getInstance().getGameDir().resolve(".ralrefen/natives"));
                // Resizes the level renderer's buffers to the render resolution rather than the
                // display resolution.
                Minecraft.getInstance().levelRenderer.resize(size.renderWidth(), size.renderHeight());
            }
            Minecraft minecraft = Minecraft.getInstance();
            boolean wantTemporal = config.upscalingMethod().temporal();
            boolean shaderPack = FabricLoader.getInstance().isModLoaded("iris") && IrisAccess.shaders();
            // With Iris loaded, this first yields the Iris message. The next lines replace it:
            // with no shader pack it becomes "No active validated Iris shader pipeline", and with
            // a pack it becomes the shader path's own eligibility.
            temporalFallback = wantTemporal
                    ? temporalFallback(config.upscalingMethod(), FabricLoader.getInstance().isModLoaded("iris"),
                            FabricLoader.getInstance().isModLoaded("distanthorizons"), !state.requestedPostEffects.isEmpty()) : null;
            if (wantTemporal && FabricLoader.getInstance().isModLoaded("iris") && !shaderPack) temporalFallback = "No active validated Iris shader pipeline";
            // With an active shader pack, eligibility is decided by the shader temporal path instead.
            if (shaderPack && wantTemporal) {
                temporalFallback = IrisShaderTemporal.eligibility();
                // The shader boundary later casts the backend to `GlFrameBackend`, so any other
                // backend is ruled out here.
                if (!(backend instanceof GlFrameBackend))
                    temporalFallback = "Shader temporal boundary requires OpenGL";
                if (!state.requestedPostEffects.isEmpty()) temporalFallback = "Additional post-processing is not supported by shader temporal upscaling";
            }
            boolean shaderInputsPending = false;
            // A recorded `temporalFailure` blocks any retry until a requested reset.
            if (wantTemporal && temporalFallback == null && temporalFailure == null) {
                try {
                    if (temporal == null) temporal = backend.createTemporal(config.upscalingMethod());
                    if (shaderPack) {
                        // A null result means the shader path is ready this frame.
                        temporalFallback = IrisShaderTemporal.prepare(true, size);
                        // Missing Distant Horizons inputs only defer the shader path rather than disabling it.
                        shaderInputsPending = temporalFallback != null && FabricLoader.getInstance().isModLoaded("distanthorizons")
                                && DhShaderTemporal.pending();
                        // Throwing sends a real shader-path refusal into `disableTemporal`, which
                        // records it permanently. Pending Distant Horizons inputs instead only
                        // reset the upscaler for this frame.
                        if (temporalFallback != null && !shaderInputsPending) throw new IllegalStateException(temporalFallback);
                        shaderTemporal = temporalFallback == null;
                    }
                    if (temporalFallback == null) { temporal.beginFrame(); temporalActive = true; }
                    else temporal.reset();
                } catch (IOException | RuntimeException | LinkageError error) {
                    disableTemporal(error);
                }
            } else if (temporal != null) temporal.reset();
            // Frames without shader temporal upscaling still step Iris' shader state, unless inputs are pending.
            if (shaderPack && !temporalActive && !shaderInputsPending)
                IrisShaderTemporal.prepare(false, size);
            // Starts the frame with zero jitter; `captureDepth` sets the real offsets once
            // generation is prepared.
            backend.jitter(0, 0, 0, 0);
            // Frame generation is only wanted with VSync on, matching the FIFO-only presentation
            // in `presentGenerated`.
            boolean wantGeneration = config.frameGeneration()
                    && minecraft.options.enableVsync().get();
            // Created once; `generationCreated` prevents recreation each frame, and a recorded
            // failure blocks retries until a reset.
            if (wantGeneration && !generationCreated && generationFailure == null) {
                try {
                    backend.enableGeneration();
                    generated = new TextureTarget("MC FSR generated", size.displayWidth(), size.displayHeight(), GpuFormat.RGBA8_UNORM, null);
                    generationCreated = true;
                } catch (IOException | RuntimeException | LinkageError error) {
                    disableGeneration(error);
                }
            }
            // Reads like "FSR 1 <quality> 1280x720 -> 1920x1080 (<backend>); frame generation:
            // warming up", with the temporal method's label replacing "FSR 1" when temporal
            // upscaling is active.
            status = (temporalActive ? temporal.method().label() + " " : "FSR 1 ") + config.quality()
                    + " " + size.renderWidth() + "x" + size.renderHeight()
                    + " -> " + size.displayWidth() + "x" + size.displayHeight()
                    + " (" + backend.name() + "); frame generation: "
                    + (!config.frameGeneration() ? "off"
                    : !wantGeneration ? "VSync required"
                    : generationFailure != null ? generationFailure : "warming up");
            if (wantTemporal && !temporalActive)
                status += "; " + config.upscalingMethod().label() + " fallback: " + (temporalFailure != null ? temporalFailure : temporalFallback);
            rendering = true;
            return world;
        } catch (IOException | RuntimeException | LinkageError error) {
            upscalingFailure = "Upscaling disabled: " + error.getMessage();
            status = upscalingFailure;
            RalreFenClient.LOG.error(upscalingFailure, error);
            close();
            return null;
        }
    }

    /** Returns the exact world projection consumed by this camera. */
    public Matrix4f projection(Matrix4f vanilla) {
        // Returns the vanilla matrix unchanged unless temporal upscaling is active, in which case
        // the upscaler's jittered version is used.
        Matrix4f actual = vanilla;
        if (temporalActive) {
            // Distant Horizons receives the unjittered projection.
            if (shaderTemporal && FabricLoader.getInstance().isModLoaded("distanthorizons"))
                DhShaderTemporal.worldProjection(vanilla);
            try { actual = temporal.projection(vanilla); }
            catch (RuntimeException | LinkageError error) { disableTemporal(error); }
        }
        // Copies the values, so later changes to the caller's matrix do not alter the stored
        // projection.
        projection.set(actual);
        return actual;
    }

    /** Captures before post effects/UI sample the world depth. */
    public void captureDepth(GameRenderer renderer) {
        Minecraft minecraft = Minecraft.getInstance();
        // The non-shader temporal path captures from the main target here; the shader path
        // captures in `shaderBoundary` instead.
        if (rendering && temporalActive && !shaderTemporal) {
            try {
                CameraRenderState camera = renderer.gameRenderState().levelRenderState.cameraRenderState;
                // Near is fixed at 0.05 and the field of view comes from m11 as 2·atan(1/|m11|);
                // for m11 = 1 that is π/2 radians (90°).
                temporal.capture(backend.texture(renderer.mainRenderTarget().getColorTexture()),
                        backend.texture(renderer.mainRenderTarget().getDepthTexture()), projection,
                        camera.viewRotationMatrix, minecraft.level, camera.pos.x, camera.pos.y, camera.pos.z,
                        true, RenderSystem.getDevice().getDeviceInfo().isZZeroToOne(), 0.05f, camera.depthFar,
                        (float) (2 * Math.atan(1 / Math.abs(projection.m11()))));
            } catch (RuntimeException | LinkageError error) {
                disableTemporal(error);
            }
        }
        // Every condition here also drops history, so generation never interpolates across menus,
        // pauses or disabled states.
        if (!rendering || temporalFailedThisFrame || !generationCreated || !config.frameGeneration()
                || !minecraft.options.enableVsync().get()
                || minecraft.gui.screen() != null || minecraft.isPaused()) {
            history.reset();
            return;
        }
        if (DistantHorizonsAccess.terrainSubmitted()) {
            // DH terrain may use separate depth this backend cannot consume yet.
            history.reset();
            // Only rewrites the status if it still says "warming up".
            status = status.replace("warming up", "paused for Distant Horizons terrain (separate depth)");
            return;
        }
        try {
            CameraRenderState camera = renderer.gameRenderState().levelRenderState.cameraRenderState;
            boolean iris = FabricLoader.getInstance().isModLoaded("iris") && IrisAccess.shaders();
            Object irisPipeline = iris ? IrisAccess.pipeline() : null;
            // Motion from a different Iris pipeline is not comparable, so history restarts.
            if (lastIrisPipeline != irisPipeline) history.reset();
            lastIrisPipeline = irisPipeline;
            Matrix4f p = iris ? IrisAccess.projection() : new Matrix4f(projection);
            Matrix4f view = iris ? IrisAccess.view() : new Matrix4f(camera.viewRotationMatrix);
            Matrix4f current = p.mul(view, new Matrix4f());
            long now = System.nanoTime();
            // Continuity is recorded before the matrix check, and the check below resets history
            // again if it fails.
            continuous = history.advance(size, minecraft.level, camera.pos.x, camera.pos.y, camera.pos.z, now);
            // Rejects non-finite or near-singular matrices because the backend receives the
            // inverse of `current`.
            if (!current.isFinite() || Math.abs(current.determinant()) < 1.0e-10f) {
                history.reset();
                return;
            }
            // Translating the previous view-projection by the camera delta maps current
            // camera-relative points into previous clip space. For a camera that moved +1 in x, a
            // point p becomes p + (1, 0, 0) before projection. Without continuity, `old` equals
            // `current`, which gives zero motion.
            Matrix4f old = continuous && previousViewProjection != null
                    ? new Matrix4f(previousViewProjection).translate((float) (camera.pos.x - previousCamera.x),
                    (float) (camera.pos.y - previousCamera.y), (float) (camera.pos.z - previousCamera.z))
                    : new Matrix4f(current);
            // Passes both the current and previous jitter so the backend can account for the
            // sub-pixel shift between frames.
            if (temporalActive) {
                TemporalJitter.Offset jitter = temporal.offset(), previous = temporal.previousOffset();
                backend.jitter(jitter.x(), jitter.y(), previous.x(), previous.y());
            } else backend.jitter(0, 0, 0, 0);
            GpuTexture worldDepth = shaderTemporal && iris
                    ? ((IrisPipelineAccessor) irisPipeline).ralrefen$getTargets().getDepthTexture()
                    : renderer.mainRenderTarget().getDepthTexture();
            backend.prepare(renderer.mainRenderTarget().getColorTexture(), worldDepth, new Matrix4f(current).invert(), old,
                    !iris || IrisAccess.reverseZ(), !iris, iris ? IrisAccess.beforeHandDepth() : null, !continuous);
            // Frame time is clamped to 0.1–250 ms; for example, 33,333,333 ns gives 33.33 ms. A
            // discontinuous frame assumes 16.667 ms.
            deltaMs = continuous ? Math.max(0.1f, Math.min(250, (now - previousTime) / 1.0e6f)) : 16.667f;
            far = camera.depthFar;
            fov = (float) (2 * Math.atan(1 / Math.abs(p.m11())));
            // Updated only after a successful `prepare`, so a failure leaves the last good
            // reference in place.
            previousViewProjection = current;
            previousCamera = camera.pos;
            previousTime = now;
            prepared = true;
        } catch (RuntimeException | LinkageError error) {
            disableGeneration(error);
        }
    }

    /** Records the hand depth and protects overlays from frame generation. */
    public void protectOverlays(RenderTarget current, GpuTexture afterHandDepth) {
        // Stored even when generation is off, because `finishWorld` also passes it to the temporal
        // compose.
        temporalHandDepth = afterHandDepth;
        if (prepared && generationCreated) try {
            backend.protectOverlays(current.getColorTexture(), afterHandDepth);
        } catch (RuntimeException error) {
            disableGeneration(error);
        }
    }

    /** Scales the completed world into the display target. */
    public void finishWorld(RenderTarget display) {
        if (!rendering) return;
        try {
            // When the shader path already wrote the display, the FSR 1 pass would overwrite it,
            // so it is skipped.
            if (!shaderPresented)
                backend.upscale(world.getColorTexture(), display.getColorTexture(), config.sharpness());
            // The FSR 1 result is already in the display, and the temporal compose writes into the
            // same texture. A dispatch is counted only when `compose` returns true, and resets are
            // counted as a difference.
            if (temporalActive && !shaderTemporal) try {
                long resets = temporal.resetCount();
                if (temporal.compose(backend.texture(world.getColorTexture()),
                        temporalHandDepth == null ? 0 : backend.texture(temporalHandDepth),
                        backend.texture(display.getColorTexture()), config.sharpness())) temporalDispatches++;
                temporalResets += temporal.resetCount() - resets;
            } catch (RuntimeException | LinkageError error) { disableTemporal(error); }
        } catch (RuntimeException | LinkageError error) {
            // Leave a real image on the display rather than attempting a frame generation dispatch.
            upscalingFailure = "Upscaling failed: " + error.getMessage();
            RalreFenClient.LOG.error(upscalingFailure, error);
            blitFallback(display); history.reset(); return;
        }
        if (prepared && generationCreated) try {
            // `frameId` increments once per dispatch; `!continuous` tells the backend to reset.
            backend.dispatch(display.getColorTexture(), !continuous, deltaMs, 0.05f, far, fov, frameId++);
            // After a reset, the first dispatched frame is not presented.
            generatedReady = continuous;
            if (generatedReady) status = status.replace("warming up", "FSR 3.1 active");
        } catch (RuntimeException | LinkageError error) {
            disableGeneration(error);
        }
    }

    public boolean shaderTemporalActive() { return rendering && temporalActive && shaderTemporal; }
    /** True only after the shader final target has been restored during this frame. */
    public boolean shaderWorldPresented() { return rendering && shaderPresented; }
    /**
     * Defers the reset to the next `begin` rather than tearing state down mid-frame.
     */
    public void shaderSourceChanged() { resetRequested = true; }
    /**
     * Disables temporal upscaling permanently until a reset and ends the shader path for this
     * frame.
     */
    public void shaderFailure(Throwable error) { disableTemporal(error); shaderTemporal = false; }
    public void resetShaderHistory() { if (temporal != null) temporal.reset(); }

    /**
     * Assumes a temporal upscaler exists, as when `shaderTemporalActive()` is true.
     */
    public Matrix4f shaderJitter(Matrix4fc original) {
        return temporal.projection(original);
    }
    /**
     * Returns the backend's native handle for the Iris depth texture, chosen with or without the
     * hand, narrowed to int.
     */
    public int shaderDepth(boolean withoutHand) {
        var access = (IrisPipelineAccessor) IrisAccess.pipeline();
        return (int) backend.texture(withoutHand ? access.ralrefen$getTargets().getDepthTextureNoHand()
                : access.ralrefen$getTargets().getDepthTexture());
    }

    /**
     * Every failure here is thrown, which leaves `shaderFailure` as the caller-facing way to
     * disable the path.
     */
    public void shaderBoundary(int color, int depth, int hand, int output) {
        if (!shaderTemporalActive()) throw new IllegalStateException("Shader boundary is not eligible");
        var minecraft = Minecraft.getInstance();
        var camera = minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        Matrix4f p = IrisAccess.projection();
        // The Iris projection must match the jittered world projection within a small tolerance.
        if (!p.equals(IrisAccess.forwardProjection(projection), 1.0e-5f))
            throw new IllegalStateException("Iris captured projection does not match the uploaded jittered world projection");
        // Near comes from the Iris projection, and far may be extended for Distant Horizons.
        float near = ShaderDepthConvention.near(p), far = camera.depthFar;
        if (FabricLoader.getInstance().isModLoaded("distanthorizons"))
            far = DhShaderTemporal.far(far);
        p = ShaderDepthConvention.finiteProjection(p, far);
        // Records the reset count first so only resets caused by this capture and compose are
        // added to the total.
        long resets = temporal.resetCount();
        boolean linear = IrisShaderTemporal.linearScene();
        temporal.captureShaderScene(color, depth, hand,
                FabricLoader.getInstance().isModLoaded("distanthorizons") ? DhShaderTemporal.reactive() : 0,
                p, IrisAccess.view(),
                minecraft.level, camera.pos.x, camera.pos.y, camera.pos.z, near, far,
                (float) (2 * Math.atan(1 / Math.abs(p.m11()))), linear);
        // Only a non-linear scene gets an FSR 1 upscale into `output` before the temporal compose
        // writes there.
        if (!linear)
            ((GlFrameBackend) backend).upscaleTexture(color, output, config.sharpness());
        if (!temporal.composeShader(hand, output, config.sharpness()))
            throw new IllegalStateException("Temporal shader source was not captured");
        temporalDispatches++; temporalResets += temporal.resetCount() - resets;
    }

    public void shaderFinalTargetRestored() { shaderPresented = true; }

    /** Composites the HUD onto the generated frame. */
    public void finishGui(RenderTarget display) {
        // Composites the HUD into the generated frame only when a frame was dispatched
        // continuously this frame.
        if (generatedReady && generationCreated) try {
            backend.compositeHud(display.getColorTexture(), generated.getColorTexture());
        } catch (RuntimeException error) {
            disableGeneration(error);
        }
        // Ends the frame's render state; later callbacks until the next `begin` see `rendering`
        // false.
        rendering = false;
    }

    /** Presents the generated frame before the real frame, only under FIFO presentation. */
    public void presentGenerated(GpuSurface surface, CommandEncoder encoder) {
        if (!generatedReady || generated == null) return;
        // Cleared before the present-mode check, so each generated frame is presented at most once
        // or dropped.
        generatedReady = false;
        // No surface configuration, or any mode other than FIFO, skips presentation entirely.
        if (surface.currentConfiguration().map(configuration ->
                configuration.presentMode() != GpuSurface.PresentMode.FIFO).orElse(true)) return;
        surface.blitFromTexture(encoder, generated.getColorTextureView());
        encoder.submit(); surface.present();
        generatedPresentCount++;
        // Acquires the next texture for the real frame that follows. If the surface is gone,
        // history resets so the next generated frame does not interpolate across the gap.
        try { surface.acquireNextTexture(); }
        catch (SurfaceException error) {
            history.reset();
            RalreFenClient.LOG.debug("Skipping real-frame present after surface became unavailable", error);
        }
    }

    /**
     * Draws one three-vertex triangle that samples the world target linearly into the display
     * colour.
     */
    private void blitFallback(RenderTarget display) {
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "MC FSR fallback", display.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.TRACY_BLIT));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("InSampler", world.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Recorded until a requested reset, while upscaling keeps running.
     */
    private void disableGeneration(Throwable error) {
        generationFailure = "unavailable: " + error.getMessage();
        prepared = generatedReady = false;
        history.reset();
        RalreFenClient.LOG.warn("FSR frame generation {}. Upscaling remains available.", generationFailure, error);
        releaseGeneration();
    }

    /**
     * Turns the status back to "FSR 1 …", appends the reason and closes the upscaler; `begin` will
     * not recreate it until a reset clears `temporalFailure`.
     */
    private void disableTemporal(Throwable error) {
        temporalFailure = "unavailable: " + error.getMessage();
        temporalActive = false; temporalFailedThisFrame = true;
        prepared = generatedReady = false;
        history.reset();
        String label = config.upscalingMethod().label();
        status = status.replace(label + " ", "FSR 1 ") + "; " + label + " fallback: " + temporalFailure;
        RalreFenClient.LOG.warn("{} {}. FSR 1 remains available.", label, temporalFailure, error);
        if (temporal != null) { temporal.close(); temporal = null; }
    }

    private void releaseGeneration() {
        generationCreated = false;
        if (backend != null) backend.releaseGeneration();
        if (generated != null) { generated.destroyBuffers(); generated = null; }
    }

    /**
     * The temporal upscaler and generation resources are released before the backend that created
     * them, and then the world target. `size` is nulled so the next `begin` rebuilds everything.
     */
    @Override public void close() {
        temporalActive = false;
        shaderPresented = false;
        shaderTemporal = false;
        if (FabricLoader.getInstance().isModLoaded("iris"))
            IrisShaderTemporal.release();
        if (temporal != null) { temporal.close(); temporal = null; }
        releaseGeneration();
        if (backend != null) { backend.close(); backend = null; }
        if (world != null) { world.destroyBuffers(); world = null; }
        size = null; history.reset(); previousViewProjection = null; previousCamera = null;
        generatedReady = prepared = rendering = false;
    }
}
