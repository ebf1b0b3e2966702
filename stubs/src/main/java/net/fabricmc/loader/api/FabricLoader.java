// Stand-in for Fabric Loader's FabricLoader: game folders and the loaded mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return FabricLoaderImpl.INSTANCE;
	}

	Path getGameDir();

	Path getConfigDir();

	boolean isModLoaded(String id);

	Optional<ModContainer> getModContainer(String id);
}
