package com.cynetra.midp.ui;

import javax.microedition.lcdui.Font;

/**
 * Splits text into lines no wider than maxWidth, breaking at whitespace (chars <= 32) or a
 * newline. init() resets it for reuse.
 */
public final class LineWrapper {

	private Font font;
	private int maxWidth;
	private String text;
	private int offset;

	public void init(Font font, String text, int maxWidth) {
		this.font = font;
		this.text = text;
		this.maxWidth = maxWidth;
		this.offset = 0;
	}

	// Advance past the next wrapped line and return the new offset, or -1 if no text is left.
	public int nextLineEnd() {
		int tokenEnd = this.offset;
		int length = this.text.length();

		// No more text.
        if (this.offset >= length) {
			return -1;
		}

		int lineEnd;
		int lineStart = this.offset;

		for (;;) {
			// Scan for whitespace.
			while (tokenEnd < length && this.text.charAt(tokenEnd) > 32) {
				tokenEnd++;
			}

			// If a single token is larger than max width, truncate it one character at a time.
			lineEnd = tokenEnd;
			int w = this.font.stringWidth(this.text.substring(lineStart, lineEnd));

			// Only a token that starts the line is cut. A long token later in a line is moved
			// whole to the next line.
			if (this.offset == lineStart && w > this.maxWidth) {
				do {
					tokenEnd--;
					w = this.font.stringWidth(this.text.substring(lineStart, tokenEnd));
				} while (w > this.maxWidth);

				// The cut falls inside the word, so no separator is skipped. A line keeps at
				// least one character.
				this.offset = Math.max(tokenEnd, lineStart + 1);
				return this.offset;
			}

			if (w <= this.maxWidth) {
				this.offset = lineEnd;
			}

			if (w > this.maxWidth || lineEnd >= length
					|| this.text.charAt(lineEnd) == '\n') {
				break;
			}

			// Line would fit within maximum width; try adding the next token.
			tokenEnd++;
		}

		// Skips the single separator after the line. For "ab cd" where only "ab" fits, 3 is
		// returned and the next line starts at "cd".
		if (this.offset < length) {
			this.offset = this.offset + 1;
		}

		return this.offset;
	}
}
