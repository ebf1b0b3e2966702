// Stand-in for Iris's main class: its client entrypoint, the loaded shader pack and the pipeline manager.
package net.irisshaders.iris;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.minecraft.client.renderer.WorldRenderHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Iris implements ClientModInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger("iris");
	private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();
	private static final Map<String, String> SHADER_PACK_OPTION_QUEUE = new HashMap<>();
	private static boolean resetShaderPackOptions;
	private static String currentPackName;
	private static ShaderPack currentPack;
	private static Exception storedError;

	/** Loads the pack folder named by {@code -Diris.shaderpack} and follows the game's frames. */
	@Override
	public void onInitializeClient() {
		String pack = System.getProperty("iris.shaderpack", "");
		if (!pack.isBlank()) loadExternalShaderpack(pack);
		WorldRenderHooks.LISTENERS.add(new IrisRenderHooks());
	}

	/**
	 * This stub returns a fixed string, while Iris reads its version from its mod metadata.
	 */
	public static String getVersion() { return "1.11.7"; }
	public static PipelineManager getPipelineManager() { return PIPELINE_MANAGER; }
	public static Optional<ShaderPack> getCurrentPack() { return Optional.ofNullable(currentPack); }
	public static Optional<Exception> getStoredError() { return Optional.ofNullable(storedError); }
	/**
	 * This stub returns a fixed id, while Iris reports the dimension of the world being rendered.
	 */
	public static String getCurrentDimension() { return "minecraft:overworld"; }
	public static Map<String, String> getShaderPackOptionQueue() { return SHADER_PACK_OPTION_QUEUE; }
	public static boolean shouldResetShaderPackOptionsOnNextReload() { return resetShaderPackOptions; }

	public static void pipelineFailed(Exception error) { storedError = error; }

	/** Destroys the pipeline and loads the current pack again; the next frame builds a new pipeline. */
	public static void reload() throws IOException {
		PIPELINE_MANAGER.destroyPipeline();
		if (currentPackName != null && !loadExternalShaderpack(currentPackName)) {
			throw new IOException("Failed to reload shader pack " + currentPackName, storedError);
		}
	}

	/**
	 * Reads the pack folder's shaders, applies queued option changes to the saved options and
	 * saves them. A pack that cannot be read is kept as the stored error.
	 */
	static boolean loadExternalShaderpack(String name) {
		currentPackName = name;
		currentPack = null;
		// Only an unpacked folder path is read here. Iris also loads zip packs and looks names up
		// in the game's shaderpacks folder, and it keeps the options file beside the pack rather
		// than under the config folder.
		Path root = Path.of(name);
		Path optionsFile = FabricLoader.getInstance().getConfigDir().resolve("iris").resolve(root.getFileName() + ".txt");
		try {
			Path shaders = root.resolve("shaders");
			if (!Files.isDirectory(shaders)) throw new IOException("No shaders folder in " + root);
			Properties options = new Properties();
			if (!resetShaderPackOptions && Files.isRegularFile(optionsFile)) {
				try (Reader reader = Files.newBufferedReader(optionsFile)) {
					options.load(reader);
				}
			}
			options.putAll(SHADER_PACK_OPTION_QUEUE);
			ShaderPack pack = new ShaderPack(shaders, options);
			SHADER_PACK_OPTION_QUEUE.clear();
			resetShaderPackOptions = false;
			tryUpdateConfigPropertiesFile(optionsFile, pack.getShaderPackOptions().getOptionValues().toProperties());
			currentPack = pack;
			storedError = null;
			return true;
		} catch (IOException | RuntimeException e) {
			storedError = e;
			return false;
		}
	}

	private static void tryUpdateConfigPropertiesFile(Path file, Properties properties) {
		try {
			Files.createDirectories(file.getParent());
			try (Writer writer = Files.newBufferedWriter(file)) {
				properties.store(writer, null);
			}
		} catch (IOException e) {
			LOGGER.warn("Could not save the shader pack options to {}", file, e);
		}
	}
}
