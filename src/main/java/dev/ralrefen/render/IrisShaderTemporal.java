/*
 * Connects a temporal upscaling path to the Iris shader renderer. At pack compile time it sorts
 * the shader source into a contract, can rewrite that source, and stores per pack the requested
 * mode and the final-scene contract it was built with. Each frame, prepare reloads Iris when the
 * stored mode differs from the wanted one, checks the live pipeline through eligibility, and
 * rebuilds the hand-coverage helpers and the tail or final color images when the pipeline or size
 * changes. The hand hooks capture coverage, then beforePass at composite6 or beforeFinal hands the
 * scene to RalreFenClient.PIPELINE. After that, texture, bindPass and program redirect later
 * passes to display-sized images until endFrame restores the pass sizes. All state is static and
 * shared across these hooks, and release frees the textures and helpers it owns.
 */
package dev.ralrefen.render;

import com.google.common.collect.ImmutableList;

import dev.ralrefen.RalreFenClient;
import dev.ralrefen.mixin.IrisCompositeAccess;
import dev.ralrefen.mixin.IrisCompositePassAccess;
import dev.ralrefen.mixin.IrisFinalPipelineAccess;
import dev.ralrefen.mixin.IrisPipelineAccessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.targets.RenderTarget;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL45C;

/** Facade for Iris-renderer ownership contracts. */
public final class IrisShaderTemporal {
    /**
     * Weakly keyed by pack object, so entries go away once the pack itself is unreachable. The
     * value records whether the temporal rewrite was requested when that pack compiled. Only
     * matching compilations get an entry, so containsKey also answers whether the pack has a known
     * source contract.
     */
    private static final Map<Object, Boolean> PACK_MODES = new WeakHashMap<>();
    /**
     * Each constant holds render-target indices for the final scene color, the hand target and the
     * translucent hand target. A negative translucent index means no translucent hand capture,
     * since prepare only builds one when the index is at least zero.
     */
    private enum FinalScene {
        BSL(1, 0, 1),
        POTATO(0, 0, 3),
        SDV(3, 4, -1),
        NOSTALGIA(0, 0, 5),
        MAKEUP(1, 1, -1),
        SOLAS(1, 0, -1),
        BLISS(7, 1, 2),
        PHOTON(0, 1, 13),
        SILDUR(3, 0, -1);
        final int color;
        final int hand;
        final int translucent;
        FinalScene(int color, int hand, int translucent) {
            this.color = color;
            this.hand = hand;
            this.translucent = translucent;
        }
    }
    /**
     * Only matching packs get an entry here, and the value may be null; a null value selects the
     * composite6 tail path instead of a final-scene boundary.
     */
    private static final Map<Object, FinalScene> FINAL_SCENE_PACKS = new WeakHashMap<>();
    /**
     * Original width and height of each composite pass that beforePass resized, keyed by instance
     * identity so endFrame restores exactly those objects.
     */
    private static final Map<IrisCompositePassAccess, int[]> DIMENSIONS = new IdentityHashMap<>();
    /**
     * Whether the next compilation should apply the temporal rewrite; prepare sets it to the
     * active flag and configurationChanged(false) clears it.
     */
    private static boolean sourceRequested;
    /**
     * True when the pack being compiled matched any known source, whether on the composite path or
     * a final-scene contract.
     */
    private static boolean matchingCompilation;
    /**
     * Cleared when compilation starts and set in compiled, so a requested build that never reaches
     * compiled shows up as a failure in eligibility.
     */
    private static boolean compilationComplete;
    /**
     * True only while prepare runs its own Iris.reload, so compiled skips clearing failure and
     * notifying the pipeline for that reload.
     */
    private static boolean reloading;
    /**
     * Latched the first time prepare runs with active true and never reset in this class, so
     * suppressOptionSave keeps blocking saves for matching packs afterwards.
     */
    private static boolean transientSourceUsed;
    private static FinalScene finalSceneCompilation;
    private static FinalScene finalScene;
    /**
     * Sticky error text: prepare returns it on active frames until configurationChanged or a
     * compilation outside prepare's reload clears it.
     */
    private static String failure;
    /**
     * Pipeline and size (below) record what the current resources were built for; prepare rebuilds
     * when either one changes.
     */
    private static IrisPipelineAccessor pipeline;
    private static ShaderTailTargets tail;
    private static ShaderHandCoverage hand;
    private static ShaderHandCoverage translucentHand;
    /**
     * GL texture name of the display-sized final color image, or 0 when there is none; release
     * deletes it.
     */
    private static int finalColor;
    private static RenderSize size;
    /**
     * Set at the boundary hook and cleared by endFrame, afterFinalScene or release; it gates
     * texture redirection, bindPass and the uniform overrides.
     */
    private static boolean tailActive;
    private IrisShaderTemporal() {}
    /**
     * Called before a pack compiles. The composite source is tested first and wins outright with a
     * null contract; after that the first contract whose matcher accepts the shaders is chosen, so
     * a pack matching two contracts gets the earlier one.
     */
    public static void compiling(Path shaders) {
        compilationComplete = false;
        matchingCompilation = ComplementarySource.matches(shaders);
        finalSceneCompilation = matchingCompilation ? null
                : FinalSceneSource.matches(shaders) ? FinalScene.BSL
                : PotatoSource.matches(shaders) ? FinalScene.POTATO
                : SdvSource.matches(shaders) ? FinalScene.SDV
                : NostalgiaSource.matches(shaders) ? FinalScene.NOSTALGIA
                : MakeUpSource.matches(shaders) ? FinalScene.MAKEUP
                : SolasSource.matches(shaders) ? FinalScene.SOLAS
                : BlissSource.matches(shaders) ? FinalScene.BLISS
                : PhotonSource.matches(shaders) ? FinalScene.PHOTON
                : SildurSource.matches(shaders) ? FinalScene.SILDUR : null;
        // Any final-scene match also counts as a matching compilation, so later checks need only
        // this one flag.
        matchingCompilation |= finalSceneCompilation != null;
    }
    /**
     * Records the requested mode and contract for matching packs only; prepare later compares the
     * stored mode with the wanted one to decide whether to reload.
     */
    public static void compiled(Object pack) {
        compilationComplete = true;
        if (matchingCompilation) {
            PACK_MODES.put(pack, sourceRequested);
            FINAL_SCENE_PACKS.put(pack, finalSceneCompilation);
        }
        // A reload not started by prepare clears the sticky failure and tells the pipeline the
        // source changed, while prepare's own reload keeps its error visible.
        if (!reloading) {
            failure = null;
            RalreFenClient.PIPELINE.shaderSourceChanged();
        }
    }
    /**
     * Returns the input unchanged unless the rewrite is requested, the pack matched and the input
     * is non-null. Otherwise it sends the lines to the transformer for the compiled contract,
     * using the composite transformer for a null contract, and copies the result into an immutable
     * list.
     */
    public static ImmutableList<String> source(ImmutableList<String> expanded) {
        return sourceRequested && matchingCompilation && expanded != null
                ? ImmutableList.copyOf(finalSceneCompilation == FinalScene.BSL ? FinalSceneSource.temporal(expanded)
                : finalSceneCompilation == FinalScene.POTATO ? PotatoSource.temporal(expanded)
                : finalSceneCompilation == FinalScene.SDV ? SdvSource.temporal(expanded)
                : finalSceneCompilation == FinalScene.NOSTALGIA ? NostalgiaSource.temporal(expanded)
                : finalSceneCompilation == FinalScene.MAKEUP ? MakeUpSource.temporal(expanded)
                : finalSceneCompilation == FinalScene.SOLAS ? SolasSource.temporal(expanded)
                : finalSceneCompilation == FinalScene.BLISS ? BlissSource.temporal(expanded)
                : finalSceneCompilation == FinalScene.PHOTON ? PhotonSource.temporal(expanded)
                : finalSceneCompilation == FinalScene.SILDUR ? SildurSource.temporal(expanded)
                : ComplementarySource.temporal(expanded)) : expanded;
    }
    /**
     * Runs the whole-source rewrite first, then a second, program-path-aware pass only for SILDUR
     * or the null-contract path. That second pass receives the already rewritten lines; other
     * contracts get only the first pass.
     */
    public static ImmutableList<String> sourceForProgram(String programPath, ImmutableList<String> expanded) {
        expanded = source(expanded);
        if (sourceRequested && matchingCompilation && finalSceneCompilation == FinalScene.SILDUR && expanded != null) {
            return ImmutableList.copyOf(SildurSource.temporal(programPath, expanded));
        }
        return sourceRequested && matchingCompilation && finalSceneCompilation == null && expanded != null
                ? ImmutableList.copyOf(ComplementarySource.temporal(programPath, expanded)) : expanded;
    }
    /**
     * Blocks saving only when the user changed nothing and the current values may be transient:
     * during prepare's reload, while the rewrite is requested, or once an active frame ran with a
     * matching compilation. The && binds tighter than ||.
     */
    public static boolean suppressOptionSave(boolean userChangedOptions) {
        return !userChangedOptions && (reloading || sourceRequested || transientSourceUsed && matchingCompilation);
    }
    /**
     * Clearing failure lets the next prepare try again; turning the feature off only drops the
     * request, and prepare performs the reload back.
     */
    public static void configurationChanged(boolean wantTemporal) {
        failure = null;
        if (!wantTemporal) sourceRequested = false;
    }
    /**
     * Returns null when the temporal path may run, or else the first reason it cannot, checked
     * from renderer version through pack contract down to live GL objects. Final-scene packs check
     * loaded mods, pack options, target formats and final-pass hooks; the composite path checks
     * composite6 and the passes after it. Both branches end by returning failure, so a sticky
     * error still blocks.
     */
    public static String eligibility() {
        if (!Iris.getVersion().startsWith("1.11.7")) return "Unvalidated Iris renderer version";
        if (Iris.getStoredError().isPresent()) {
            return "Shader source/pipeline failure: " + Iris.getStoredError().orElseThrow().getMessage();
        }
        if (sourceRequested && matchingCompilation && !compilationComplete) {
            return "Validated shader source failed to compile/load";
        }
        // A pack compiled without a matching source has no PACK_MODES entry and is rejected here
        // even when its pipeline is live.
        Object pack = Iris.getCurrentPack().orElse(null);
        if (pack == null || !PACK_MODES.containsKey(pack)) {
            return "Unvalidated shader pack/source (requires a verified source contract)";
        }
        if (!(IrisAccess.pipeline() instanceof IrisPipelineAccessor access)) {
            return "Shader pipeline is not live";
        }
        FinalScene contract = FINAL_SCENE_PACKS.get(pack);
        if (contract != null) {
            if (FabricLoader.getInstance().isModLoaded("distanthorizons")) {
                return contract + " Distant Horizons temporal inputs are not validated";
            }
            if (contract == FinalScene.SOLAS && (FabricLoader.getInstance().isModLoaded("voxy")
                    || FabricLoader.getInstance().isModLoaded("colorwheel"))) {
                return "Solas Voxy/Colorwheel temporal inputs are not validated";
            }
            if (contract == FinalScene.PHOTON && FabricLoader.getInstance().isModLoaded("colorwheel")) {
                return "Photon Colorwheel temporal inputs are not validated";
            }
            if (contract == FinalScene.SILDUR) {
                // A listed name blocks only if it is declared as a boolean option and is enabled;
                // the isBooleanOption guard makes other names count as off.
                var options = Iris.getCurrentPack().orElseThrow().getShaderPackOptions().getOptionValues();
                for (String option : List.of("Depth_of_Field", "Motionblur")) {
                    if (options.getOptionSet().isBooleanOption(option)
                            && options.getBooleanValueOrDefault(option)) {
                        return "Sildur " + option + " final depth/history inputs are not validated";
                    }
                }
            }
            if (contract == FinalScene.BLISS || contract == FinalScene.PHOTON) {
                var options = Iris.getCurrentPack().orElseThrow().getShaderPackOptions().getOptionValues();
                // A name counts as enabled only if the pack declares it as a boolean option that
                // is on; each contract also passes one string option to its own unsupportedMode
                // check.
                Predicate<String> enabled = name -> options.getOptionSet().isBooleanOption(name)
                        && options.getBooleanValueOrDefault(name);
                String unsupported = contract == FinalScene.BLISS
                        ? BlissSource.unsupportedMode(enabled, options.getStringValueOrDefault("DOF_QUALITY"))
                        : PhotonSource.unsupportedMode(enabled, options.getStringValueOrDefault("DEBUG_VIEW"));
                if (unsupported != null) return unsupported;
                // For these two contracts both sides of the hand target must be live textures with
                // GL_RGBA16 at level 0; prepare relies on this when it picks PACKED_RGBA16
                // coverage.
                RenderTarget packed = access.ralrefen$getTargets().get(contract.hand);
                if (packed == null
                        || !GL45C.glIsTexture(packed.getMainTexture())
                        || !GL45C.glIsTexture(packed.getAltTexture())
                        || GL45C.glGetTextureLevelParameteri(packed.getMainTexture(), 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT)
                                != GL30C.GL_RGBA16
                        || GL45C.glGetTextureLevelParameteri(packed.getAltTexture(), 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT)
                                != GL30C.GL_RGBA16) {
                    return contract + " packed hand target is not RGBA16";
                }
                if (contract == FinalScene.PHOTON) {
                    // The PHOTON translucent hand target must be GL_RGBA16F on both sides, which
                    // matches the COLOR_RGBA16F encoding prepare picks for it.
                    RenderTarget translucent = access.ralrefen$getTargets().get(contract.translucent);
                    if (translucent == null
                            || !GL45C.glIsTexture(translucent.getMainTexture())
                            || !GL45C.glIsTexture(translucent.getAltTexture())
                            || GL45C.glGetTextureLevelParameteri(translucent.getMainTexture(), 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT)
                                    != GL30C.GL_RGBA16F
                            || GL45C.glGetTextureLevelParameteri(translucent.getAltTexture(), 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT)
                                    != GL30C.GL_RGBA16F) {
                        return "Photon translucent hand target is not RGBA16F";
                    }
                }
            }
            // beforeFinal later casts to these same hook types and reads the final pass, its
            // program and its readsFromAlt set, so each must be present here.
            if (!(access instanceof IrisFinalPipelineAccess finalAccess)
                    || !(finalAccess.ralrefen$finalRenderer() instanceof ShaderFinalPass renderer)) {
                return "Missing final-scene ownership hook";
            }
            var pass = renderer.ralrefen$finalPass();
            if (pass == null || pass.ralrefen$program() == null || pass.ralrefen$readsFromAlt() == null) {
                return "Required " + contract + " final-scene boundary is not live";
            }
            // The final pass must have no compute programs and no mipmapped buffers for the
            // contract to run.
            if (Arrays.stream(pass.ralrefen$computes()).anyMatch(Objects::nonNull)
                    || !pass.ralrefen$mipmappedBuffers().isEmpty()) {
                return "Unvalidated " + contract + " final compute or mipmap dependency";
            }
            RenderTarget color = access.ralrefen$getTargets().get(contract.color);
            if (color == null || !GL45C.glIsTexture(color.getMainTexture())
                    || !GL45C.glIsTexture(color.getAltTexture())) {
                return contract + " final-scene color is not live";
            }
            return failure;
        }
        // Composite path: from here on a null contract means the boundary is pass composite6.
        if (!(access.ralrefen$compositeRenderer() instanceof IrisCompositeAccess composite)) {
            return "Missing composite boundary hook";
        }
        // Arrays.equals is order-sensitive, so composite6 must draw to buffer 3 and then buffer 2;
        // {2, 3} is rejected.
        boolean found = false;
        for (Object value : composite.ralrefen$passes()) {
            if (!(value instanceof IrisCompositePassAccess pass)) return "Missing composite pass ownership hook";
            if (pass.ralrefen$name().equals("composite6")) {
                found = true;
                if (!Arrays.equals(pass.ralrefen$drawBuffers(), new int[] {3, 2})) {
                    return "Unexpected composite6 output signature";
                }
            }
            // Passes composite6 to composite9 are test-run through writesToAlt against the live
            // pipeline, and its exception message becomes the reason. The pattern allows a single
            // digit only, so a pass named composite10 is not checked.
            if (pass.ralrefen$name().matches("composite[6-9]")) {
                try {
                    writesToAlt(pass, access);
                } catch (IllegalStateException e) {
                    return e.getMessage();
                }
            }
        }
        if (!found) return "Required composite6 boundary is not live";
        return failure;
    }
    /**
     * Per-frame entry point that returns null on success or a reason. In order it latches active
     * use, returns any sticky failure, runs frame preparation, reconciles the compiled source mode
     * by reloading, releases when inactive, validates, rebuilds resources on a pipeline or size
     * change, and finally resets per-frame state.
     */
    public static String prepare(boolean active, RenderSize next) {
        if (active) transientSourceUsed = true;
        if (failure != null && active) return failure;
        // Boolean.TRUE.equals treats a missing entry as false, so inactive frames enter only when
        // the current pack was compiled with the rewrite.
        if (active || Boolean.TRUE.equals(PACK_MODES.get(Iris.getCurrentPack().orElse(null)))) {
            try {
                if (FabricLoader.getInstance().isModLoaded("distanthorizons")) DHCompat.checkFrame();
                if (active) Iris.getPipelineManager().preparePipeline(Iris.getCurrentDimension());
            } catch (RuntimeException | LinkageError e) {
                failure = "Shader pipeline preparation failed: " + e.getMessage();
                // On an inactive frame a preparation error also drops the owned resources; an
                // active frame keeps them and only reports.
                if (!active) release();
                return failure;
            }
        }
        Object pack = Iris.getCurrentPack().orElse(null);
        Boolean mode = PACK_MODES.get(pack);
        // For example, a pack compiled with mode false on an active frame sets sourceRequested to
        // true and reloads. compiled then stores true, so the next frame sees mode equal to active
        // and skips the reload. Packs without an entry only record the request.
        if (mode != null && mode != active) {
            sourceRequested = active;
            reloading = true;
            try {
                Iris.reload();
                Iris.getPipelineManager().preparePipeline(Iris.getCurrentDimension());
            } catch (IOException | RuntimeException | LinkageError e) {
                failure = "Shader source rebuild failed: " + e.getMessage();
            } finally {
                // Resetting in finally means a failed reload cannot leave compiled permanently
                // skipping its notification.
                reloading = false;
            }
        } else {
            sourceRequested = active;
        }
        if (!active) {
            release();
            return null;
        }
        String reason = eligibility();
        if (reason != null) return reason;
        // eligibility has already confirmed that the live pipeline implements
        // IrisPipelineAccessor.
        IrisPipelineAccessor current = (IrisPipelineAccessor) IrisAccess.pipeline();
        // pipeline is null after release while the live one is not, so the first active frame
        // after a release always rebuilds.
        if (current != pipeline || !next.equals(size)) {
            release();
            pipeline = current;
            size = next;
            finalScene = FINAL_SCENE_PACKS.get(Iris.getCurrentPack().orElse(null));
            RenderTargets targets = pipeline.ralrefen$getTargets();
            if (finalScene != null) {
                // The display-sized destination copies the internal format of the contract's color
                // main texture; release deletes it.
                finalColor = FsrUpscaler.texture(
                        GL45C.glGetTextureLevelParameteri(
                                targets.get(finalScene.color).getMainTexture(), 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT),
                        size.displayWidth(), size.displayHeight());
                if (finalScene.translucent >= 0) {
                    translucentHand = new ShaderHandCoverage(
                            size, ShaderDepthConvention.RawDepth.REVERSE_Z,
                            finalScene == FinalScene.PHOTON ? ShaderHandCoverage.ColorEncoding.COLOR_RGBA16F
                                    : ShaderHandCoverage.ColorEncoding.COLOR);
                }
            } else tail = new ShaderTailTargets(size,
                    targets.get(2).getMainTexture(), targets.get(3).getMainTexture());
            // PACKED_RGBA16 is used for exactly the two contracts whose hand target eligibility
            // verified as GL_RGBA16.
            hand = new ShaderHandCoverage(size, ShaderDepthConvention.RawDepth.REVERSE_Z,
                    finalScene == FinalScene.BLISS || finalScene == FinalScene.PHOTON
                            ? ShaderHandCoverage.ColorEncoding.PACKED_RGBA16
                            : ShaderHandCoverage.ColorEncoding.COLOR);
            // The history is reset because it was built for the previous pipeline or size.
            RalreFenClient.PIPELINE.resetShaderHistory();
        }
        // Per-frame reset: redirection stays off until the boundary hook, and coverage starts
        // empty every frame.
        tailActive = false;
        hand.clear();
        if (translucentHand != null) translucentHand.clear();
        if (FabricLoader.getInstance().isModLoaded("distanthorizons")) return DhShaderTemporal.prepare(next);
        return null;
    }
    /**
     * Brackets hand rendering together with afterHand, passing the same target's main and alt
     * textures and the scene depth to each coverage helper.
     */
    public static void beforeHand() {
        if (!RalreFenClient.PIPELINE.shaderTemporalActive() || hand == null) return;
        if (FabricLoader.getInstance().isModLoaded("distanthorizons")) DhShaderTemporal.beforeHand();
        // The composite path reads the hand from target 0 and contracts from their hand index.
        // translucentHand is only built on the final-scene branch, so finalScene is non-null
        // whenever it is set.
        RenderTarget target = pipeline.ralrefen$getTargets().get(finalScene == null ? 0 : finalScene.hand);
        hand.before(target.getMainTexture(), target.getAltTexture(),
                RalreFenClient.PIPELINE.shaderDepth(false));
        if (translucentHand != null) {
            RenderTarget color = pipeline.ralrefen$getTargets().get(finalScene.translucent);
            translucentHand.before(color.getMainTexture(), color.getAltTexture(),
                    RalreFenClient.PIPELINE.shaderDepth(false));
        }
    }
    public static void afterHand() {
        if (!RalreFenClient.PIPELINE.shaderTemporalActive() || hand == null) return;
        RenderTarget target = pipeline.ralrefen$getTargets().get(finalScene == null ? 0 : finalScene.hand);
        hand.after(target.getMainTexture(), target.getAltTexture(),
                RalreFenClient.PIPELINE.shaderDepth(false));
        if (translucentHand != null) {
            RenderTarget color = pipeline.ralrefen$getTargets().get(finalScene.translucent);
            translucentHand.after(color.getMainTexture(), color.getAltTexture(),
                    RalreFenClient.PIPELINE.shaderDepth(false));
        }
    }
    /**
     * At composite6 it picks the target-3 texture the pass reads, normalizes hand depth against a
     * finite projection, takes the tail destination and calls shaderBoundary. After a successful
     * boundary each composite6 to composite9 pass is resized to display size, and any other pass
     * throws.
     */
    public static void beforePass(IrisCompositePassAccess pass) {
        if (!RalreFenClient.PIPELINE.shaderTemporalActive() || tail == null) return;
        String name = pass.ralrefen$name();
        if (name.equals("composite6")) {
            RenderTarget source = pipeline.ralrefen$getTargets().get(3);
            int current = pass.ralrefen$readsFromAlt().contains(3)
                    ? source.getAltTexture() : source.getMainTexture();
            Matrix4f actual = IrisAccess.projection();
            var camera = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
            boolean dh = FabricLoader.getInstance().isModLoaded("distanthorizons");
            // When the distanthorizons mod is loaded, its module supplies the far distance and
            // fuses its depth into the hand depth below.
            Matrix4f normalized = ShaderDepthConvention.finiteProjection(
                    actual, dh ? DhShaderTemporal.far(camera.depthFar) : camera.depthFar);
            hand.normalizeDepth(RalreFenClient.PIPELINE.shaderDepth(false),
                    RalreFenClient.PIPELINE.shaderDepth(true), new Matrix4f(actual).invert(), normalized);
            int destination = tail.image(3, pass.ralrefen$readsFromAlt().contains(3));
            tail.beginFrame(pass.ralrefen$readsFromAlt());
            try {
                int depth = dh ? DhShaderTemporal.fuse(hand.depth(), hand.mask(), normalized)
                        : hand.depth();
                RalreFenClient.PIPELINE.shaderBoundary(current, depth, hand.mask(), destination);
            } catch (RuntimeException | LinkageError e) {
                RalreFenClient.PIPELINE.shaderFailure(e);
                return;
            }
            tailActive = true;
        }
        if (!tailActive) return;
        if (!name.matches("composite[6-9]")) {
            throw new IllegalStateException("Unvalidated pass after temporal boundary: " + name);
        }
        // putIfAbsent keeps the first recorded size if a pass appears twice, so endFrame restores
        // the true original rather than the display size.
        DIMENSIONS.putIfAbsent(pass, new int[] {pass.ralrefen$width(), pass.ralrefen$height()});
        pass.ralrefen$width(size.displayWidth());
        pass.ralrefen$height(size.displayHeight());
        tail.mipmaps(pass.ralrefen$mipmappedBuffers(), pass.ralrefen$readsFromAlt());
    }
    /**
     * Hands tail.bind the logical buffers this pass writes through their alt texture, revalidated
     * against the current pipeline on every bind.
     */
    public static void bindPass(IrisCompositePassAccess pass) {
        if (tailActive) tail.bind(pass.ralrefen$drawBuffers(), writesToAlt(pass, pipeline));
    }
    /**
     * Each attachment must be logical buffer 2 or 3, both textures must be live, the attached
     * texture must be main or alt, and the write side must differ from the read side. For example,
     * drawBuffers {3, 2} writing 3 to alt (read from main) and 2 to main (read from alt) returns
     * {3}.
     */
    private static Set<Integer> writesToAlt(
            IrisCompositePassAccess pass, IrisPipelineAccessor owner) {
        var writes = new HashSet<Integer>();
        // Cleared for the check so any lookup through texture() yields the pipeline's own
        // textures; finally restores it even when a check throws.
        boolean scoped = tailActive;
        tailActive = false;
        try {
            int[] buffers = pass.ralrefen$drawBuffers();
            for (int attachment = 0; attachment < buffers.length; attachment++) {
                int logical = buffers[attachment];
                if (logical != 2 && logical != 3) {
                    throw new IllegalStateException("Unvalidated shader tail draw buffer " + logical);
                }
                RenderTarget target = owner.ralrefen$getTargets().get(logical);
                int main = target.getMainTexture();
                int alt = target.getAltTexture();
                int actual = pass.ralrefen$framebuffer().getColorAttachment(attachment);
                if (!GL45C.glIsTexture(main) || !GL45C.glIsTexture(alt)
                        || (actual != main && actual != alt)) {
                    throw new IllegalStateException("Shader tail framebuffer/texture ownership is not live");
                }
                boolean writeAlt = actual == alt;
                // Equal flags mean the pass reads and writes the same texture, whether both sides
                // are main or both are alt.
                if (writeAlt == pass.ralrefen$readsFromAlt().contains(logical)) {
                    throw new IllegalStateException("Shader tail read/write feedback alias");
                }
                if (writeAlt) writes.add(logical);
            }
        } finally {
            tailActive = scoped;
        }
        return writes;
    }
    /**
     * Only after the boundary: a contract redirects just its color target to finalColor, whatever
     * side is asked for, while the composite path maps targets 2 and 3 to the tail image for that
     * side. Other targets keep the passed main texture.
     */
    public static int texture(RenderTarget target, boolean alt, int mainTexture) {
        if (!tailActive || pipeline == null) return mainTexture;
        RenderTargets targets = pipeline.ralrefen$getTargets();
        if (finalScene != null) {
            return targets.get(finalScene.color) == target ? finalColor : mainTexture;
        }
        for (int index = 2; index <= 3; index++) {
            if (targets.get(index) == target) return tail.image(index, alt);
        }
        return mainTexture;
    }
    /**
     * The SILDUR jitter uniform is set on every active frame, even before the boundary, as half
     * the matrix translation, so an m30 of 0.2 gives 0.1. A name the program lacks has location
     * -1, which GL ignores.
     */
    public static void program(int program) {
        if (finalScene == FinalScene.SILDUR && RalreFenClient.PIPELINE.shaderTemporalActive()) {
            Matrix4f offset = RalreFenClient.PIPELINE.shaderJitter(new Matrix4f());
            GL45C.glUniform4f(GL45C.glGetUniformLocation(program, "ralrefenJitterUv"),
                    0.5f * offset.m30(), 0.5f * offset.m31(), 0, 0);
        }
        // After the boundary the resolution uniforms report display size; aspectRatio uses float
        // division, so 1920 by 1080 gives about 1.778.
        if (!tailActive) return;
        GL45C.glUniform1f(GL45C.glGetUniformLocation(program, "viewWidth"), size.displayWidth());
        GL45C.glUniform1f(GL45C.glGetUniformLocation(program, "viewHeight"), size.displayHeight());
        GL45C.glUniform1f(
                GL45C.glGetUniformLocation(program, "aspectRatio"),
                (float) size.displayWidth() / size.displayHeight());
        if (finalScene == FinalScene.NOSTALGIA) {
            GL45C.glUniform2f(GL45C.glGetUniformLocation(program, "viewSize"),
                    size.displayWidth(), size.displayHeight());
            GL45C.glUniform2f(GL45C.glGetUniformLocation(program, "pixelSize"),
                    1f / size.displayWidth(), 1f / size.displayHeight());
        }
        if (finalScene == FinalScene.MAKEUP) {
            GL45C.glUniform1f(GL45C.glGetUniformLocation(program, "pixelSizeX"), 1f / size.displayWidth());
            GL45C.glUniform1f(GL45C.glGetUniformLocation(program, "pixelSizeY"), 1f / size.displayHeight());
        }
        if (finalScene == FinalScene.BLISS) {
            GL45C.glUniform2f(GL45C.glGetUniformLocation(program, "texelSize"),
                    1f / size.displayWidth(), 1f / size.displayHeight());
        }
        if (finalScene == FinalScene.PHOTON) {
            GL45C.glUniform2f(GL45C.glGetUniformLocation(program, "view_res"),
                    size.displayWidth(), size.displayHeight());
            GL45C.glUniform2f(GL45C.glGetUniformLocation(program, "view_pixel_size"),
                    1f / size.displayWidth(), 1f / size.displayHeight());
        }
    }
    /**
     * True only for the MAKEUP and PHOTON contracts.
     */
    public static boolean linearScene() { return finalScene == FinalScene.MAKEUP || finalScene == FinalScene.PHOTON; }
    /**
     * For contracts it takes the color texture the final pass reads, requires render size, merges
     * the translucent mask, normalizes depth and writes into finalColor. Then, on either path with
     * tailActive set, it restores the display target and notifies the pipeline.
     */
    public static void beforeFinal() {
        if (finalScene != null && RalreFenClient.PIPELINE.shaderTemporalActive()) {
            var pass = ((ShaderFinalPass) ((IrisFinalPipelineAccess) pipeline).ralrefen$finalRenderer())
                    .ralrefen$finalPass();
            RenderTarget color = pipeline.ralrefen$getTargets().get(finalScene.color);
            int source = pass.ralrefen$readsFromAlt().contains(finalScene.color)
                    ? color.getAltTexture() : color.getMainTexture();
            try {
                if (GL45C.glGetTextureLevelParameteri(source, 0, GL11C.GL_TEXTURE_WIDTH) != size.renderWidth()
                        || GL45C.glGetTextureLevelParameteri(source, 0, GL11C.GL_TEXTURE_HEIGHT) != size.renderHeight()) {
                    // The source must match the render width and height exactly; otherwise the
                    // failure goes to the pipeline and nothing is redirected.
                    throw new IllegalStateException(finalScene + " final scene is not on the render grid");
                }
                Matrix4f actual = IrisAccess.projection();
                var camera = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
                // The translucent mask is merged before normalizeDepth, so the depth and mask
                // handed over include both hand layers.
                if (translucentHand != null) hand.includeMask(translucentHand.mask());
                hand.normalizeDepth(RalreFenClient.PIPELINE.shaderDepth(false),
                        RalreFenClient.PIPELINE.shaderDepth(true),
                        new Matrix4f(actual).invert(), ShaderDepthConvention.finiteProjection(actual, camera.depthFar));
                RalreFenClient.PIPELINE.shaderBoundary(source, hand.depth(), hand.mask(), finalColor);
                tailActive = true;
            } catch (RuntimeException | LinkageError e) {
                RalreFenClient.PIPELINE.shaderFailure(e);
                return;
            }
        }
        // The composite path set tailActive in beforePass and the contract path set it just above;
        // both restore the display target before the final pass.
        if (!tailActive) return;
        ((ShaderFinalTarget) Minecraft.getInstance().gameRenderer).ralrefen$restoreShaderDisplay();
        RalreFenClient.PIPELINE.shaderFinalTargetRestored();
    }
    /**
     * Only contracts end redirection here; the composite path keeps tailActive until endFrame.
     */
    public static void afterFinalScene() {
        if (finalScene != null) tailActive = false;
    }
    /**
     * Restores every resized pass to its recorded size and clears the map, so the next frame
     * records fresh originals.
     */
    public static void endFrame() {
        tailActive = false;
        for (var entry : DIMENSIONS.entrySet()) {
            entry.getKey().ralrefen$width(entry.getValue()[0]);
            entry.getKey().ralrefen$height(entry.getValue()[1]);
        }
        DIMENSIONS.clear();
    }
    /**
     * Calls endFrame first so no pass stays at display size, then closes each helper and nulls it,
     * so a repeated call finds nothing to close.
     */
    public static void release() {
        endFrame();
        if (tail != null) {
            tail.close();
            tail = null;
        }
        if (hand != null) {
            hand.close();
            hand = null;
        }
        if (translucentHand != null) {
            translucentHand.close();
            translucentHand = null;
        }
        if (finalColor != 0) {
            GL45C.glDeleteTextures(finalColor);
            finalColor = 0;
        }
        finalScene = null;
        if (FabricLoader.getInstance().isModLoaded("distanthorizons")) DhShaderTemporal.release();
        pipeline = null;
        size = null;
    }
    /**
     * Reacts only when the destroyed pipeline is the one the resources were built for, and then
     * resets history as prepare does on a rebuild.
     */
    public static void pipelineDestroyed(Object destroyed) {
        if (pipeline == destroyed) {
            release();
            RalreFenClient.PIPELINE.resetShaderHistory();
        }
    }
}
