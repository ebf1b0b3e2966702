// Stand-in for Iris's OptionValues: a pack's option values by name, as saved in its options file.
package net.irisshaders.iris.shaderpack.option;

import java.util.Properties;

public final class OptionValues {
	private final Properties values = new Properties();

	OptionValues(Properties values) {
		this.values.putAll(values);
	}

	public OptionSet getOptionSet() { return new OptionSet(values); }

	public boolean getBooleanValueOrDefault(String name) { return Boolean.parseBoolean(values.getProperty(name)); }

	public String getStringValueOrDefault(String name) { return values.getProperty(name, ""); }

	public Properties toProperties() {
		Properties copy = new Properties();
		copy.putAll(values);
		return copy;
	}
}
