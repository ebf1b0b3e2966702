// Stand-in for Brigadier's CommandSyntaxException: a parse or command error with where it happened.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	private final String rawMessage;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(String message, String input, int cursor) {
		super(message, null, false, false);
		this.rawMessage = message;
		this.input = input;
		this.cursor = cursor;
	}

	@Override
	public String getMessage() {
		return rawMessage + " at position " + cursor + ": " + input.substring(0, cursor) + "<--[HERE]";
	}
}
