/*
 * Passes a source name from record to take within one thread and decides whether a pass has work.
 */
package dev.ralrefen.render;

public final class IrisPassNames {
	private static final ThreadLocal<String> SOURCE = new ThreadLocal<>();

	private IrisPassNames() {}
	public static boolean hasWork(boolean fragment, boolean compute) { return fragment || compute; }
	public static void record(String name) { SOURCE.set(name); }
	public static String take() {
		// Clearing makes each recorded name usable only once.
		String name = SOURCE.get(); SOURCE.remove();
		if (name == null) throw new IllegalStateException("Missing actual composite ProgramSource identity");
		return name;
	}
}
