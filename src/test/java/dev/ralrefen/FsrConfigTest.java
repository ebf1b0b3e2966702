/*
 * Round-trips FsrConfig through a Gson built with FsrConfigAdapter. It checks the defaults for
 * missing fields, the fallback for an unknown upscaler, and the refusal of a bad quality, a bad
 * sharpness or a bad document shape. Quality has no default and must match an enum name exactly,
 * while every other field falls back.
 */
package dev.ralrefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.ralrefen.render.Quality;
import dev.ralrefen.render.UpscalingMethod;

import org.junit.jupiter.api.Test;

class FsrConfigTest {
	/** Built as the client builds the Gson that reads and writes ralrefen.json. */
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting()
			.registerTypeAdapter(FsrConfig.class, new FsrConfigAdapter()).create();

	private static FsrConfig read(String json) {
		return JSON.fromJson(json, FsrConfig.class);
	}

	@Test
	void writtenConfigReadsBackEqual() {
		FsrConfig config = new FsrConfig(false, Quality.PERFORMANCE, 0.25f, true, UpscalingMethod.FSR3_1_5);
		assertEquals(config, read(JSON.toJson(config)));
	}

	@Test
	void missingFieldsReadAsFalseZeroAndFsr1() {
		// A JSON null counts as missing, so enabled reads as false.
		assertEquals(new FsrConfig(false, Quality.BALANCED, 0f, false, UpscalingMethod.FSR1),
				read("{\"quality\": \"BALANCED\", \"enabled\": null}"));
	}

	@Test
	void unknownUpscalerFallsBackToFsr1() {
		assertEquals(UpscalingMethod.FSR1, read("{\"quality\": \"QUALITY\", \"upscalingMethod\": \"FSR9\"}").upscalingMethod());
	}

	@Test
	void missingOrUnknownQualityIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> read("{\"sharpness\": 0.5}"));
		// Quality names are case-sensitive: lower-case "quality" is refused even though QUALITY is
		// accepted.
		assertThrows(IllegalArgumentException.class, () -> read("{\"quality\": \"quality\"}"));
	}

	@Test
	void malformedValueOrNonObjectDocumentFailsTheLoad() {
		// A value of the wrong JSON type fails with some runtime exception, not necessarily
		// IllegalArgumentException.
		assertThrows(RuntimeException.class, () -> read("{\"quality\": \"QUALITY\", \"enabled\": {}}"));
		assertThrows(RuntimeException.class, () -> read("{\"quality\": \"QUALITY\", \"sharpness\": \"high\"}"));
		assertThrows(RuntimeException.class, () -> read("[]"));
	}

	@Test
	void sharpnessOutsideZeroToOneOrNotFiniteIsRefused() {
		// The upper end is inclusive: 1 is accepted, and 1.001 below is not.
		assertEquals(1f, read("{\"quality\": \"QUALITY\", \"sharpness\": 1}").sharpness());
		for (String bad : new String[] {"-0.01", "1.001", "NaN", "Infinity"}) {
			assertThrows(IllegalArgumentException.class, () -> read("{\"quality\": \"QUALITY\", \"sharpness\": " + bad + "}"));
		}
	}
}
