// Stand-in for Iris's ShaderPackOptions: the option values a pack was loaded with.
package net.irisshaders.iris.shaderpack.option;

import java.util.Properties;

public final class ShaderPackOptions {
	private final OptionValues values;

	public ShaderPackOptions(Properties values) {
		this.values = new OptionValues(values);
	}

	public OptionValues getOptionValues() { return values; }
}
