/*
 * Records which ProgramSource each composite program was built from, and stamps that name onto
 * each pass with a fragment program once the renderer is constructed. During rendering it calls
 * IrisShaderTemporal for each pass with fragment or compute work, and again after each framebuffer
 * bind. createProgram must run before the constructor returns for the lookup to succeed.
 */
package dev.ralrefen.mixin;

import com.google.common.collect.ImmutableSet;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.ralrefen.render.IrisPassNames;
import dev.ralrefen.render.IrisShaderTemporal;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.program.Program;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.shadows.ShadowRenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Brackets only Iris composite passes that have fragment or compute work. */
@Mixin(targets = "net/irisshaders/iris/pipeline/CompositeRenderer", remap = false)
@Pseudo
abstract class OculusCompositeBoundaryMixin {
    /**
     * Static and weakly keyed, so entries for programs that become unreachable can be dropped; it
     * is shared by all renderers.
     */
    @Unique
    private static final Map<Program, String> ralrefen$programNames = new WeakHashMap<>();

    @Inject(method = "createProgram", at = @At("RETURN"))
    private void ralrefen$identity(
            ProgramSource source, ImmutableSet<Integer> flips, ImmutableSet<Integer> reads, Supplier<ShadowRenderTargets> shadows,
            CallbackInfoReturnable<Program> cir) {
        // A null program is not recorded.
        if (cir.getReturnValue() != null) ralrefen$programNames.put(cir.getReturnValue(), source.getName());
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void ralrefen$namedPasses(CallbackInfo callback) {
        for (var raw : ((IrisCompositeAccess) this).ralrefen$passes()) {
            var pass = (IrisCompositePassAccess) raw;
            // Passes with no fragment program are skipped and keep their default name.
            if (pass.ralrefen$program() != null) {
                String name = ralrefen$programNames.get(pass.ralrefen$program());
                // A program that did not pass through createProgram has no entry, so construction
                // is aborted.
                if (name == null) throw new IllegalStateException("Missing actual Oculus ProgramSource identity");
                pass.ralrefen$sourceName(name);
            }
        }
    }

    /**
     * ordinal 0 targets the first Iterator.next() in renderAll; the pass object is returned
     * unchanged either way.
     */
    @ModifyExpressionValue(method = "renderAll", at = @At(value = "INVOKE", target = "Ljava/util/Iterator;next()Ljava/lang/Object;", ordinal = 0))
    private Object ralrefen$beforePass(Object raw) {
        var pass = (IrisCompositePassAccess) raw;
        // Skips passes whose program is null and whose compute array holds only nulls.
        if (!IrisPassNames.hasWork(pass.ralrefen$program() != null, Arrays.stream(pass.ralrefen$computes()).anyMatch(Objects::nonNull)))
            return raw;
        IrisShaderTemporal.beforePass(pass);
        return raw;
    }

    @Inject(method = "renderAll", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;bind()V", shift = At.Shift.AFTER))
    private void ralrefen$tail(CallbackInfo callback) {
        IrisShaderTemporal.bindPass();
    }
}
