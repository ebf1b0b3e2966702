// Stand-in for Minecraft's CommonComponents: shared GUI texts.
package net.minecraft.network.chat;

public final class CommonComponents {
	public static final Component GUI_DONE = Component.translatable("gui.done");
	public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
	public static final Component OPTION_ON = Component.translatable("options.on");
	public static final Component OPTION_OFF = Component.translatable("options.off");
	public static final Component NEW_LINE = Component.literal("\n");

	private CommonComponents() {}

	public static Component optionStatus(boolean on) {
		return on ? OPTION_ON : OPTION_OFF;
	}

	public static MutableComponent optionNameValue(Component name, Component value) {
		return Component.translatable("options.generic_value", name, value);
	}
}
