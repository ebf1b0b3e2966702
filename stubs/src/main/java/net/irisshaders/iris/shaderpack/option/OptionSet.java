// Stand-in for Iris's OptionSet: which of a pack's options are on/off options.
package net.irisshaders.iris.shaderpack.option;

import java.util.Properties;

public final class OptionSet {
	private final Properties values;

	OptionSet(Properties values) {
		this.values = values;
	}

	public boolean isBooleanOption(String name) {
		String value = values.getProperty(name);
		return "true".equals(value) || "false".equals(value);
	}
}
