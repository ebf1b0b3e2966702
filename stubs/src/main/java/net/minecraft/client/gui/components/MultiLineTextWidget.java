// Stand-in for Minecraft's MultiLineTextWidget: text wrapped to a width and cut to a number of rows.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public final class MultiLineTextWidget extends AbstractWidget {
	private final Font font;
	private int maxWidth = Integer.MAX_VALUE;
	private int maxRows = Integer.MAX_VALUE;

	public MultiLineTextWidget(Component message, Font font) {
		super(0, 0, 0, 0, message);
		this.font = font;
		setMessage(message);
	}

	public MultiLineTextWidget setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		setMessage(getMessage());
		return this;
	}

	public MultiLineTextWidget setMaxRows(int maxRows) {
		this.maxRows = maxRows;
		setMessage(getMessage());
		return this;
	}

	@Override
	public void setMessage(Component message) {
		super.setMessage(message);
		List<String> rows = new ArrayList<>();
		String text = message.getString();
		if (!text.isEmpty()) {
			for (String line : text.split("\n", -1)) wrap(line, rows);
		}
		// Each message line wraps at word breaks to the maximum width; rows past the maximum are cut.
		List<String> shown = rows.subList(0, Math.min(rows.size(), maxRows));
		width = shown.stream().mapToInt(font::width).max().orElse(0);
		height = shown.size() * font.lineHeight;
	}

	private void wrap(String line, List<String> rows) {
		StringBuilder row = new StringBuilder();
		for (String word : line.split(" ", -1)) {
			if (!row.isEmpty() && font.width(row + " " + word) > maxWidth) {
				rows.add(row.toString());
				row.setLength(0);
			} else if (!row.isEmpty()) {
				row.append(' ');
			}
			row.append(word);
		}
		rows.add(row.toString());
	}
}
