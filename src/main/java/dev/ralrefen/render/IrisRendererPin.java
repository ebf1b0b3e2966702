/*
 * Checks the installed shader mod: a loaded Oculus counts only at version 1.8.0, and otherwise
 * Iris only needs to be loaded.
 */
package dev.ralrefen.render;

import net.fabricmc.loader.api.FabricLoader;

public final class IrisRendererPin {
	private IrisRendererPin() {}

	public static boolean acceptsDh(boolean irisOnly, boolean pinnedOculus, boolean dh) {
		return dh && (irisOnly || pinnedOculus);
	}

	/**
	 * Oculus must match exactly; otherwise any version beginning with 1.7.6, such as 1.7.6 with a
	 * build suffix, passes.
	 */
	public static boolean accepts(boolean oculus, String version) {
		return oculus ? "1.8.0".equals(version) : version.startsWith("1.7.6");
	}

	public static boolean available() {
		var loader = FabricLoader.getInstance();
		if (loader.isModLoaded("oculus"))
			return loader.getModContainer("oculus")
				.map(mod -> accepts(true, mod.getMetadata().getVersion().getFriendlyString()))
				.orElse(false);
		return loader.isModLoaded("iris");
	}
}
