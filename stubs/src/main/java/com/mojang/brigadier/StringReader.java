// Stand-in for Brigadier's StringReader: a cursor over one command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) {
		this.string = string;
	}

	public StringReader(StringReader other) {
		this.string = other.string;
		this.cursor = other.cursor;
	}

	public String getString() {
		return string;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public String getRemaining() {
		return string.substring(cursor);
	}

	public boolean canRead(int length) {
		return cursor + length <= string.length();
	}

	public boolean canRead() {
		return canRead(1);
	}

	public char peek() {
		return string.charAt(cursor);
	}

	public void skip() {
		cursor++;
	}

	public void skipWhitespace() {
		while (canRead() && Character.isWhitespace(peek())) skip();
	}

	/** Reads up to the next space or the end of the line. */
	public String readUnquotedString() {
		// Brigadier stops at any character outside letters, digits and _ - . +; this stub reads
		// every non-space character.
		int start = cursor;
		while (canRead() && peek() != ' ') skip();
		return string.substring(start, cursor);
	}

	public boolean readBoolean() throws CommandSyntaxException {
		int start = cursor;
		String value = readUnquotedString();
		if (value.isEmpty()) throw error("Expected bool", start);
		if (value.equals("true")) return true;
		if (value.equals("false")) return false;
		cursor = start;
		throw error("Invalid bool, expected true or false but found '" + value + "'", start);
	}

	public float readFloat() throws CommandSyntaxException {
		int start = cursor;
		// Brigadier reads only digits, '.' and '-'; here the whole word must match.
		String value = readUnquotedString();
		if (value.isEmpty()) throw error("Expected float", start);
		try {
			if (!value.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")) throw new NumberFormatException(value);
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			cursor = start;
			throw error("Invalid float '" + value + "'", start);
		}
	}

	public CommandSyntaxException error(String message, int at) {
		return new CommandSyntaxException(message, string, at);
	}
}
