/*
 * Splits a string into tokens separated by any character from a delimiter set; in
 * return-delimiters mode, each delimiter also comes back as its own one-character token. init
 * resets all state, so one instance can be reused for new input. hasMoreTokens stores the next
 * token start, and nextToken reuses it instead of scanning again. maxDelimiter lets both scans
 * skip the indexOf lookup for characters above the largest delimiter.
 */
package com.cynetra.midp.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class Tokenizer implements Enumeration {

	private int position;
	private int nextStart;
	private int textLength;
	private String input;
	private String delimiters;
	private boolean returnDelimiters;
	private boolean hasLookahead;
	private char maxDelimiter;

	private void findMaxDelimiter() {
		if (delimiters == null) {
			maxDelimiter = (char) 0;
		} else {
			char m = 0;
	
			for (int i = 0; i < delimiters.length(); ++i) {
				char c = delimiters.charAt(i);
	
				if (m < c) {
					m = c;
				}
			}
	
			maxDelimiter = m;
		}
	}

	public void init(String str, String delim, boolean returnDelims) {
		this.position = 0;
		this.nextStart = -1;
		this.hasLookahead = false;
		this.input = str;
		this.textLength = str.length();
		this.delimiters = delim;
		this.returnDelimiters = returnDelims;
		findMaxDelimiter();
	}

	public void init(String str, String delim) {
		init(str, delim, false);
	}

	private int skipDelimiters(int startPos) {
		if (delimiters == null) {
			throw new NullPointerException();
		}

		int position = startPos;

		// In return-delimiters mode nothing is skipped, because delimiters are tokens themselves.
		while (!returnDelimiters && position < textLength) {
			char c = input.charAt(position);
		
			if ((c > maxDelimiter) || (delimiters.indexOf(c) < 0)) {
				break;
			}

			position++;
		}
		return position;
	}

	private int scanTokenEnd(int startPos) {
		int position = startPos;

		while (position < textLength) {
			char c = input.charAt(position);

			if ((c <= maxDelimiter) && (delimiters.indexOf(c) >= 0)) {
				break;
			}

			position++;
		}

	    // If the token would be empty because it starts on a delimiter, that single delimiter is
	    // returned: "a,b" yields "a", ",", "b".
	    if (returnDelimiters && startPos == position) {
			char c = input.charAt(position);

			if ((c <= maxDelimiter) && (delimiters.indexOf(c) >= 0)) {
			    position++;
			}
	    }

		return position;
	}

	public boolean hasMoreTokens() {
		nextStart = skipDelimiters(position);
		return (nextStart < textLength);
	}

	public String nextToken() {
		// Reuses the start found by a preceding hasMoreTokens; otherwise delimiters are skipped
		// afresh.
		position = (nextStart >= 0 && !hasLookahead) ? nextStart : skipDelimiters(position);
		
		hasLookahead = false;
		nextStart = -1;
		
		if (position >= textLength) {
			// Reached when only delimiters, or nothing, remain after position.
			throw new NoSuchElementException();
		}

		int start = position;
		position = scanTokenEnd(position);
		return input.substring(start, position);
	}

	// Enumeration method
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	// Enumeration method
	public Object nextElement() {
		return nextToken();
	}
}
