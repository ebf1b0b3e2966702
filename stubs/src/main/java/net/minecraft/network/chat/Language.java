// Stand-in for Minecraft's Language: the en_us strings of every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Unlike Minecraft, which loads the selected language from resource packs and falls back to en_us,
 * this stub reads only en_us files found on the class path; when two files share a key, the file
 * read last wins.
 */
final class Language {
	private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
	private static final Pattern DECIMAL = Pattern.compile("%(\\d+\\$)?d");
	private static Map<String, String> strings;

	private Language() {}

	/** The translation of {@code key} with {@code args} filled in; an unknown key shows as itself. */
	static String format(String key, Object[] args) {
		String pattern = strings().getOrDefault(key, key);
		Object[] text = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			text[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
		}
		try {
			// Each %d or %n$d becomes %s so the argument's text is shown. Minecraft accepts only
			// %s and %n$s, and on %d it shows the raw pattern.
			return String.format(DECIMAL.matcher(pattern).replaceAll("%$1s"), text);
		} catch (IllegalFormatException e) {
			return pattern;
		}
	}

	private static synchronized Map<String, String> strings() {
		if (strings == null) {
			Map<String, String> all = new HashMap<>();
			for (URL file : langFiles()) {
				try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
					Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
					if (entries != null) all.putAll(entries);
				} catch (IOException e) {
					throw new UncheckedIOException("Cannot read " + file, e);
				}
			}
			strings = all;
		}
		return strings;
	}

	private static Set<URL> langFiles() {
		Set<URL> files = new LinkedHashSet<>();
		Set<ClassLoader> loaders = new LinkedHashSet<>();
		if (Thread.currentThread().getContextClassLoader() != null) loaders.add(Thread.currentThread().getContextClassLoader());
		loaders.add(Language.class.getClassLoader());
		try {
			for (ClassLoader loader : loaders) {
				for (Enumeration<URL> roots = loader.getResources("assets"); roots.hasMoreElements(); ) {
					URL root = roots.nextElement();
					for (String name : langNames(root)) {
						for (Enumeration<URL> found = loader.getResources(name); found.hasMoreElements(); ) {
							files.add(found.nextElement());
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Cannot list the language files", e);
		}
		return files;
	}

	/** Resource names of the language files below one {@code assets} folder, in a directory or a jar. */
	private static Set<String> langNames(URL root) throws IOException, URISyntaxException {
		Set<String> names = new LinkedHashSet<>();
		if (root.getProtocol().equals("file")) {
			Path assets = Path.of(root.toURI());
			try (Stream<Path> namespaces = Files.list(assets)) {
				namespaces.map(ns -> "assets/" + ns.getFileName() + "/lang/en_us.json")
						.filter(name -> Files.isRegularFile(assets.getParent().resolve(name)))
						.forEach(names::add);
			}
		} else if (root.openConnection() instanceof JarURLConnection connection) {
			connection.setUseCaches(false);
			try (JarFile jar = connection.getJarFile()) {
				jar.stream().map(entry -> entry.getName())
						.filter(name -> LANG_FILE.matcher(name).matches())
						.forEach(names::add);
			}
		}
		return names;
	}
}
