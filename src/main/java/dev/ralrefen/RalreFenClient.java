/*
 * Client entry point that loads the JSON settings, hands them to the shared frame pipeline, and
 * registers the /ralrefen command tree. Each setter subcommand builds a copy of the current config
 * with one field replaced. Every change goes through saveConfig, which writes the file first and
 * only then updates the in-memory config and reconfigures the pipeline, so a failed write leaves
 * both unchanged. onInitializeClient must run before saveConfig, because it resolves the config
 * path.
 */
package dev.ralrefen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.ralrefen.render.DistantHorizonsAccess;
import dev.ralrefen.render.FramePipeline;
import dev.ralrefen.render.Quality;
import dev.ralrefen.render.UpscalingMethod;
import dev.ralrefen.ui.FsrOptionsEntry;
import dev.ralrefen.ui.FsrSettingsScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fabric client entry point for MC FSR configuration, UI and commands. */
public final class RalreFenClient implements ClientModInitializer {
	public static final Logger LOG = LoggerFactory.getLogger("ralrefen");
	public static final FramePipeline PIPELINE = new FramePipeline();
	/**
	 * The registered FsrConfigAdapter handles FsrConfig in both directions, so reading and writing
	 * go through that adapter.
	 */
	private static final Gson JSON = new GsonBuilder().registerTypeAdapter(FsrConfig.class, new FsrConfigAdapter()).setPrettyPrinting().create();
	/**
	 * Null until onInitializeClient resolves it; saveConfig refuses to run before then.
	 */
	private static Path configFile;
	/**
	 * Starts as defaults and is only ever replaced by a non-null value, so currentConfig never
	 * returns null, even before initialization or when no file exists.
	 */
	private static FsrConfig config = FsrConfig.defaults();

	@Override
	public void onInitializeClient() {
		configFile = FabricLoader.getInstance().getConfigDir().resolve("ralrefen.json");
		// A missing file is not created here; defaults stay in memory until the first save.
		if (Files.exists(configFile)) {
			try {
				config = JSON.fromJson(Files.readString(configFile), FsrConfig.class);
				// Gson returns null for empty input, so that case is treated like a parse error.
				if (config == null) throw new IllegalArgumentException("Empty config");
			} catch (IOException | RuntimeException e) {
				// Any read or parse failure, including the record's IllegalArgumentException,
				// falls back to defaults and leaves the bad file on disk.
				config = FsrConfig.defaults();
				LOG.warn("Invalid ralrefen.json; using defaults without replacing the file", e);
			}
		}
		// Runs whether or not a file was read, so the pipeline always starts with some config.
		PIPELINE.configure(config);
		DistantHorizonsAccess.initialize();
		// Bare /ralrefen prints the pipeline status; each setter passes update a function that
		// copies all other fields from the live config.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) ->
				dispatcher.register(ClientCommands.literal("ralrefen")
						.executes(context -> feedback(context.getSource(), PIPELINE.status()))
						.then(ClientCommands.literal("settings")
								.executes(context -> openSettings(context.getSource())))
						.then(ClientCommands.literal("enabled")
								.then(ClientCommands.argument("value", BoolArgumentType.bool())
										.executes(context -> update(context.getSource(), current -> new FsrConfig(
												BoolArgumentType.getBool(context, "value"),
												current.quality(), current.sharpness(), current.frameGeneration(), current.upscalingMethod())))))
						.then(ClientCommands.literal("framegen")
								.then(ClientCommands.argument("value", BoolArgumentType.bool())
										.executes(context -> update(context.getSource(), current -> new FsrConfig(
												current.enabled(), current.quality(), current.sharpness(), BoolArgumentType.getBool(context, "value"), current.upscalingMethod())))))
						.then(ClientCommands.literal("sharpness")
								.then(ClientCommands.argument("value", FloatArgumentType.floatArg(0f, 1f))
										.executes(context -> update(context.getSource(), current -> new FsrConfig(
												current.enabled(), current.quality(), FloatArgumentType.getFloat(context, "value"), current.frameGeneration(), current.upscalingMethod())))))
						.then(ClientCommands.literal("quality")
								.then(ClientCommands.argument("value", StringArgumentType.word())
										.suggests((context, builder) -> {
											// Suggestions are lowercase names; execution
											// upper-cases the typed word with Locale.ROOT before
											// valueOf, so "quality" maps to QUALITY.
											for (Quality quality : Quality.values()) builder.suggest(quality.name().toLowerCase(Locale.ROOT));
											return builder.buildFuture();
										})
										.executes(context -> update(context.getSource(), current -> new FsrConfig(
												current.enabled(), Quality.valueOf(StringArgumentType.getString(context, "value").toUpperCase(Locale.ROOT)),
												current.sharpness(), current.frameGeneration(), current.upscalingMethod())))))
						.then(ClientCommands.literal("upscaler")
								.then(ClientCommands.argument("value", StringArgumentType.word())
										.suggests((context, builder) -> {
											// Same lowercase-suggest, uppercase-parse scheme as
											// quality.
											for (UpscalingMethod method : UpscalingMethod.values()) builder.suggest(method.name().toLowerCase(Locale.ROOT));
											return builder.buildFuture();
										})
										.executes(context -> update(context.getSource(), current -> new FsrConfig(
												current.enabled(), current.quality(), current.sharpness(), current.frameGeneration(),
												UpscalingMethod.valueOf(StringArgumentType.getString(context, "value").toUpperCase(Locale.ROOT)))))))));
		FsrOptionsEntry.register();
		LOG.info("MC FSR: FSR 1 spatial upscaling; optional native FSR 3.1 frame generation. Use /ralrefen for status.");
	}

	/** Current live settings. */
	public static FsrConfig currentConfig() { return config; }

	/** Persist atomically, then publish the settings to the frame pipeline. */
	public static void saveConfig(FsrConfig next) throws IOException {
		// Null is rejected before the file is touched.
		if (next == null) throw new IllegalArgumentException("Config is required");
		if (configFile == null) throw new IOException("MC FSR is not initialized");
		writeConfig(configFile, next);
		// Memory and pipeline change only after the write has succeeded.
		config = next;
		PIPELINE.configure(next);
	}

	/**
	 * Writes to a temp file, then renames it over the target, so the file holds either the old or
	 * the new content, never a partial write.
	 */
	static void writeConfig(Path file, FsrConfig next) throws IOException {
		Files.createDirectories(file.getParent());
		// The staging file sits in the same directory, because an atomic move needs source and
		// target on the same filesystem.
		Path staging = Files.createTempFile(file.getParent(), "ralrefen-", ".json.part");
		try {
			Files.writeString(staging, JSON.toJson(next) + '\n');
			// ATOMIC_MOVE throws an IOException if the rename can't be atomic; the config then
			// stays unsaved and the exception reaches the caller.
			Files.move(staging, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the staging path no longer exists, so this only cleans up
			// after a failed write or move.
			Files.deleteIfExists(staging);
		}
	}

	/**
	 * Returns 1 on success and 0 on failure as the command result. Failures are sent to the source
	 * as an error message.
	 */
	private static int update(FabricClientCommandSource source, UnaryOperator<FsrConfig> change) {
		try {
			saveConfig(change.apply(config));
			return feedback(source, "MC FSR settings saved. Frame generation requires VSync and a supported native driver; /ralrefen shows its actual status.");
		} catch (IOException | IllegalArgumentException e) {
			source.sendError(Component.literal("MC FSR: " + e.getMessage()));
			return 0;
		}
	}

	private static int openSettings(FabricClientCommandSource source) {
		var client = source.getClient();
		// The screen change is scheduled on the client rather than done inside command execution;
		// the current screen is handed to the new one.
		client.schedule(() -> client.gui.setScreen(new FsrSettingsScreen(client.gui.screen())));
		return 1;
	}

	private static int feedback(FabricClientCommandSource source, String message) {
		source.sendFeedback(Component.literal(message));
		return 1;
	}
}
