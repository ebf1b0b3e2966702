/*
 * Converts FsrConfig to and from JSON through Gson's streaming TypeAdapter. read parses the whole
 * object into a tree first, so field order in the file does not matter, then fills each field
 * through the flag and choice helpers. write emits all five fields in a fixed order, storing enums
 * by constant name, which read maps back with Enum.valueOf.
 */
package dev.ralrefen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import dev.ralrefen.render.Quality;
import dev.ralrefen.render.UpscalingMethod;

import java.io.IOException;

/**
 * Read leniently: every field is optional. Missing or null flags read as false, missing sharpness
 * as 0, and missing or unknown enum names as null, instead of failing the load.
 */
public final class FsrConfigAdapter extends TypeAdapter<FsrConfig> {
	@Override
	public FsrConfig read(JsonReader reader) throws IOException {
		// Gson throws here if the top-level value is not a JSON object, so only absent fields are
		// tolerated, not a wrong shape.
		JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
		return new FsrConfig(
			flag(object, "enabled"),
			choice(object, "quality", Quality.class),
			object.has("sharpness") && !object.get("sharpness").isJsonNull() ? object.get("sharpness").getAsFloat() : 0.0F,
			flag(object, "frameGeneration"),
			choice(object, "upscalingMethod", UpscalingMethod.class)
		);
	}

	private static boolean flag(JsonObject object, String name) {
		// The short-circuit keeps getAsBoolean from being called on a JsonNull, which would throw.
		return object.has(name) && !object.get(name).isJsonNull() && object.get(name).getAsBoolean();
	}

	private static <E extends Enum<E>> E choice(JsonObject object, String name, Class<E> type) {
		if (!object.has(name) || object.get(name).isJsonNull()) {
			return null;
		}
		try {
			// Matching is exact and case-sensitive against the constant names, so a differently
			// cased name falls into the catch and reads as null.
			return Enum.valueOf(type, object.get(name).getAsString());
		} catch (IllegalArgumentException unknown) {
			return null;
		}
	}

	@Override
	public void write(JsonWriter writer, FsrConfig value) throws IOException {
		writer.beginObject()
			.name("enabled").value(value.enabled())
			.name("quality").value(value.quality().name())
			.name("sharpness").value(value.sharpness())
			.name("frameGeneration").value(value.frameGeneration())
			.name("upscalingMethod").value(value.upscalingMethod().name())
			.endObject();
	}
}
