/*
 * Unit tests of helper classes: LineWrapper's breaks, Tokenizer's skipping and returning of
 * delimiters, LocalizedStrings' locale fallback, and Utilities.replace and readLine.
 */
package com.cynetra.midp.bingo;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import com.cynetra.midp.ui.LineWrapper;
import com.cynetra.midp.util.LocalizedStrings;
import com.cynetra.midp.util.Tokenizer;
import com.cynetra.midp.util.Utilities;

public class RulesTest {
    @Test
    public void lineWrapperBreaksAtSpacesAndNewlines() throws Exception {
        // Launching the emulator makes Font available.
        Phone.launch();
        Font font = Font.getDefaultFont();
        // At the width of "ab cd", lines break at spaces and at the newline.
        assertEquals("ab cd|ef|ab cd|ab", wrap(font, "ab cd ef\nab cd ab", font.stringWidth("ab cd")));
        // A word with no space breaks where the width runs out.
        assertEquals("abc|def", wrap(font, "abcdef", font.stringWidth("abc")));
    }

    private static String wrap(Font font, String text, int width) {
        LineWrapper wrapper = new LineWrapper();
        wrapper.init(font, text, width);
        StringBuffer lines = new StringBuffer();
        for (int start = 0, end; (end = wrapper.nextLineEnd()) != -1; start = end) {
            lines.append(lines.length() > 0 ? "|" : "").append(text.substring(start, end).trim());
        }
        return lines.toString();
    }

    @Test
    public void tokenizerSkipsOrReturnsDelimiters() {
        Tokenizer tokens = new Tokenizer();
        // A run of delimiters counts as one gap, and nextElement() and hasMoreElements() give the
        // same results as the token methods.
        tokens.init("7  12,x", " ,");
        assertEquals("7", tokens.nextToken());
        assertTrue(tokens.hasMoreTokens());
        assertEquals("12", tokens.nextToken());
        assertEquals("x", tokens.nextElement());
        assertFalse(tokens.hasMoreElements());
        try {
            tokens.nextToken();
            fail();
        } catch (NoSuchElementException expected) {
        }

        // With true, each delimiter comes back as its own token and the empty text between two
        // commas yields none.
        tokens.init("a,,b", ",", true);
        StringBuffer all = new StringBuffer();
        while (tokens.hasMoreTokens()) {
            all.append('[').append(tokens.nextToken()).append(']');
        }
        assertEquals("[a][,][,][b]", all.toString());
    }

    @Test
    public void localizedStringsFallBackToTheLanguageThenTheBase() {
        // fr-CA resolves to fr. That bundle answers null for "only", even though the base has it.
        LocalizedStrings french = LocalizedStrings.getBundle("Rules", "fr-CA");
        assertEquals("fr", french.getLocale());
        assertEquals("fr", french.getString("word"));
        assertNull(french.getString("only"));

        LocalizedStrings german = LocalizedStrings.getBundle("Rules", "de");
        // de resolves to the base, reported as locale "".
        assertEquals("", german.getLocale());
        assertEquals("base", german.getString("word"));
        assertEquals("after a blank line", german.getString("only"));
        assertNull(german.getString("missing"));
    }

    @Test
    public void replaceAndReadLine() {
        assertEquals("1 and 1 of {1}", Utilities.replace("{0} and {0} of {1}", "{0}", "1"));
        String same = "no match";
        // With no match, replace() returns the same instance.
        assertSame(same, Utilities.replace(same, "{0}", "1"));

        // Lines may end in \r\n or \n, an empty line reads as "", and the end of input gives null.
        StringReader reader = new StringReader("a b\r\n\nc\n");
        assertEquals("a b", Utilities.readLine(reader));
        assertEquals("", Utilities.readLine(reader));
        assertEquals("c", Utilities.readLine(reader));
        assertNull(Utilities.readLine(reader));
    }
}
