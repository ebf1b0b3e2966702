// Stand-in for Minecraft's Options: the video options the mod and the stand-in game read.
package net.minecraft.client;

public final class Options {
	private final OptionInstance<Boolean> enableVsync;

	Options(Minecraft minecraft) {
		enableVsync = new OptionInstance<>(false, on -> minecraft.getWindow().updateVsync(on));
	}

	public OptionInstance<Boolean> enableVsync() { return enableVsync; }
}
