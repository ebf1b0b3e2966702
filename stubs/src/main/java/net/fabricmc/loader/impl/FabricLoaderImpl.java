// Stand-in for Fabric Loader's FabricLoaderImpl: reads the mods' metadata and runs their client entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
	/** Mods that are present without metadata of their own: the game, the loader and Fabric API. */
	private static final Set<String> BUILT_IN = Set.of("minecraft", "fabricloader", "fabric-api");

	private final Map<String, Mod> mods = new LinkedHashMap<>();
	private Path gameDir = Path.of("run").toAbsolutePath();
	private ClassLoader gameLoader;

	private FabricLoaderImpl() {}

	/** A mod read from its metadata. */
	public record Mod(String id, String version, List<String> clientEntrypoints, List<String> mixinConfigs)
			implements ModContainer, ModMetadata, Version {
		@Override public ModMetadata getMetadata() { return this; }
		@Override public String getId() { return id; }
		@Override public Version getVersion() { return this; }
		@Override public String getFriendlyString() { return version; }
	}

	/**
	 * Reads every {@code fabric.mod.json} on the class path and the metadata {@code stubmods/<id>.json} of
	 * each stand-in mod named in the {@code stubs.mods} property.
	 */
	public synchronized void load(Path gameDir, ClassLoader gameLoader) {
		this.gameDir = gameDir;
		this.gameLoader = gameLoader;
		mods.clear();
		try {
			for (URL url : Collections.list(gameLoader.getResources("fabric.mod.json"))) add(read(url.openStream(), url.toString()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String id : System.getProperty("stubs.mods", "").split(",")) {
			if (id.isBlank()) continue;
			String resource = "stubmods/" + id.strip() + ".json";
			InputStream in = gameLoader.getResourceAsStream(resource);
			if (in == null) throw new IllegalStateException("Unknown stand-in mod '" + id.strip() + "': no " + resource);
			add(read(in, resource));
		}
	}

	private void add(Mod mod) {
		if (mods.putIfAbsent(mod.id(), mod) != null) throw new IllegalStateException("Mod '" + mod.id() + "' is present twice");
	}

	private static Mod read(InputStream in, String where) {
		try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			if (!json.has("id")) throw new IllegalStateException(where + " has no id");
			JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
			// Fabric Loader rejects schema-1 metadata that has no version, and it also accepts
			// entrypoint and mixin entries written as objects. Here a missing version becomes "0",
			// and an object entry fails in getAsString, which the IllegalStateException below
			// reports.
			return new Mod(json.get("id").getAsString(),
					json.has("version") ? json.get("version").getAsString() : "0",
					strings(entrypoints.get("client")),
					strings(json.get("mixins")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (RuntimeException e) {
			throw new IllegalStateException("Unreadable mod metadata " + where + ": " + e.getMessage(), e);
		}
	}

	private static List<String> strings(JsonElement array) {
		List<String> result = new ArrayList<>();
		if (array != null) for (JsonElement element : array.getAsJsonArray()) result.add(element.getAsString());
		return List.copyOf(result);
	}

	/** The mixin configs of every loaded mod, each with the id of its mod. */
	public synchronized Map<String, String> mixinConfigs() {
		Map<String, String> configs = new LinkedHashMap<>();
		for (Mod mod : mods.values()) for (String config : mod.mixinConfigs()) configs.put(config, mod.id());
		return configs;
	}

	/** Instantiates through the game's class loader and runs every mod's client entrypoints, in load order. */
	public void invokeClientEntrypoints() {
		List<Mod> loaded;
		synchronized (this) {
			loaded = List.copyOf(mods.values());
		}
		for (Mod mod : loaded) {
			for (String name : mod.clientEntrypoints()) {
				ClientModInitializer entrypoint;
				try {
					Class<?> type = Class.forName(name, true, gameLoader);
					entrypoint = (ClientModInitializer) type.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException | ClassCastException e) {
					throw new IllegalStateException("Could not create the client entrypoint " + name + " of " + mod.id(), e);
				}
				entrypoint.onInitializeClient();
			}
		}
	}

	@Override
	public Path getGameDir() {
		return gameDir;
	}

	@Override
	public Path getConfigDir() {
		return gameDir.resolve("config");
	}

	@Override
	public synchronized boolean isModLoaded(String id) {
		return BUILT_IN.contains(id) || mods.containsKey(id);
	}

	@Override
	public synchronized Optional<ModContainer> getModContainer(String id) {
		// Here a built-in id gives a new container with version "0", while Fabric Loader reports
		// the real versions of these mods. Fabric Loader also counts "java" as a built-in mod,
		// which this set lacks.
		if (BUILT_IN.contains(id)) return Optional.of(new Mod(id, "0", List.of(), List.of()));
		return Optional.ofNullable(mods.get(id));
	}
}
