// Stand-in for Iris's ShaderPack: a pack's program sources with their includes expanded, its options and buffer objects.
package net.irisshaders.iris.shaderpack;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;

public final class ShaderPack {
	private final Path root;
	private final ShaderPackOptions options;
	private final Map<String, ImmutableList<String>> programs = new LinkedHashMap<>();
	private final Map<Integer, Long> bufferObjects = new TreeMap<>();

	/** Reads every program file under {@code root} (the pack's shaders folder) and its shaders.properties. */
	public ShaderPack(Path root, Properties options) throws IOException {
		this.root = root;
		this.options = new ShaderPackOptions(options);
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
				String path = "/" + root.relativize(file).toString().replace('\\', '/');
				if (path.matches(".*\\.(vsh|fsh|gsh|csh)$")) programs.put(path, readProgram(path));
			}
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
		if (Files.isRegularFile(root.resolve("shaders.properties"))) {
			for (String line : readProperties()) {
				String[] entry = line.split("=", 2);
				if (entry.length == 2 && entry[0].trim().matches("bufferObject\\.\\d+")) {
					bufferObjects.put(Integer.parseInt(entry[0].trim().substring("bufferObject.".length())),
							Long.parseLong(entry[1].trim()));
				}
			}
		}
	}

	public ShaderPackOptions getShaderPackOptions() { return options; }

	/** The processed source of a program, looked up in the world0 folder first, as in "composite6.fsh". */
	public Optional<ImmutableList<String>> getProgram(String fileName) {
		ImmutableList<String> source = programs.get("/world0/" + fileName);
		return Optional.ofNullable(source != null ? source : programs.get("/" + fileName));
	}

	/** Buffer object sizes in bytes by binding index, from the {@code bufferObject.<index>=<bytes>} lines. */
	public Map<Integer, Long> getBufferObjects() { return bufferObjects; }

	private ImmutableList<String> readProgram(String path) throws IOException {
		return expand(path, new HashSet<>());
	}

	private ImmutableList<String> readProperties() throws IOException {
		return expand("/shaders.properties", new HashSet<>());
	}

	/** Replaces each {@code #include} line with the included file, paths starting with "/" being pack-absolute. */
	private ImmutableList<String> expand(String path, Set<String> including) throws IOException {
		if (!including.add(path)) throw new IOException("Include cycle at " + path);
		ImmutableList.Builder<String> lines = ImmutableList.builder();
		for (String line : Files.readAllLines(root.resolve(path.substring(1)))) {
			String trimmed = line.trim();
			if (trimmed.startsWith("#include")) {
				String target = trimmed.substring("#include".length()).trim().replace("\"", "");
				String parent = path.substring(0, path.lastIndexOf('/') + 1);
				lines.addAll(expand(target.startsWith("/") ? target : parent + target, including));
			} else {
				lines.add(line);
			}
		}
		including.remove(path);
		return lines.build();
	}
}
