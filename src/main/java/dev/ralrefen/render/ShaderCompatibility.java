/*
 * Reports a shader renderer as present when Fabric's loader has the mod id iris or oculus loaded.
 * The two-argument overload holds that decision apart from the loader, so it can be given plain
 * flags.
 */
package dev.ralrefen.render;

import net.fabricmc.loader.api.FabricLoader;

/// Classifies shader rendering without importing shader-loader classes.
public final class ShaderCompatibility {
    private ShaderCompatibility() { }

    public static boolean shaderRendererPresent(final boolean iris, final boolean oculus) {
        return iris || oculus;
    }

    public static boolean shaderRendererPresent() {
        final FabricLoader loader = FabricLoader.getInstance();
        return shaderRendererPresent(loader.isModLoaded("iris"), loader.isModLoaded("oculus"));
    }
}
