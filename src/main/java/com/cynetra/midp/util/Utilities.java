/*
 * Static helpers for a MIDP app: reading lines from readers and streams, replacing substrings,
 * showing alerts and forms, probing for a send key, and an HTTP POST. httpPost encodes its
 * parameters with writeUTF. It splits the response with readLineInto and collects lines until the
 * first empty one.
 */
package com.cynetra.midp.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class Utilities {

	// Read until <LF> or EOF, skipping <CR>; returns null if nothing was read, "" for an empty line
	public static String readLine(Reader reader) {
		StringBuffer sb = null;

		try {
			int i;

			while ((i = reader.read()) != -1) {
				char c = (char) i;

				if (sb == null) {
					// The buffer is created on the first character read, so a lone "\n" returns ""
					// while immediate end of stream returns null.
					sb = new StringBuffer(155);
				}

				if (c == '\r') {
					continue;
				}

				if (c == '\n') {
					break;
				}

				sb.append(c);
			}
		} catch (Exception ex) {}

		return sb == null ? null : sb.toString();
	}

	// Read until <LF> or EOF, skipping <CR>, writing result into given StringBuffer
	public static void readLineInto(InputStream instream, StringBuffer sb) throws IOException {
		int i;

		while ((i = instream.read()) != -1) {
			// Each byte becomes one char, so multi-byte UTF-8 sequences are not combined into
			// single characters.
			char c = (char) i;

			if (c == '\r') {
				continue;
			}

			if (c == '\n') {
				break;
			}

			sb.append(c);
		}
	}

	// Replace all occurrences of seek in subject with replaceWith
	public static String replace(String subject, String seek, String replaceWith) {
		if (subject == null || seek == null || replaceWith == null) {
			return subject;
		}

		// No match returns the same subject instance without building a buffer.
		if (subject.indexOf(seek) == -1) {
			return subject;
		}

		String input = subject;
		StringBuffer result = new StringBuffer(subject.length());

		// Each pass copies up to the match, appends the replacement and continues after the match:
		// ("aXbX", "X", "-") gives "a-b-".
		for (;;) {
			int i = input.indexOf(seek);

			if (i == -1) {
				result.append(input);
				break;
			}

			result.append(input.substring(0, i));
			result.append(replaceWith);
			input = input.substring(i + seek.length());
		}

		return result.toString();
	}

	public static boolean isSendKey(Canvas canvas) {
		try {
			// Key code -14 counts as a send key only if the device names it "Send"; any throwable
			// counts as false.
			if ("Send".equals(canvas.getKeyName(-14))) {
				return true;
			}
		} catch (Throwable t) {}

		return false;
	}

	public static void showAlert(String title, String message, Display display) {
		Alert alert = new Alert(title);
		// FOREVER keeps the alert up until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		alert.setString(message);
		display.setCurrent(alert);
	}

	public static void showForm(String title, String message, Display display) {
		Form form = new Form(title);
		form.append(message);
		display.setCurrent(form);
	}

	public static Vector httpPost(String url, String queryString, String[] params) throws IOException {
		Vector vec = new Vector(2);
		HttpConnection c = null;
		InputStream is = null;
		OutputStream os = null;

		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bs);

			for (int i = 0; i < params.length; ++i) {
				// Each parameter is written as a 2-byte length plus modified UTF-8. The body is
				// built in memory first so Content-Length is known before sending.
				dos.writeUTF(params[i]);
			}

			dos.close();

			byte[] data = bs.toByteArray();

			c = (HttpConnection) Connector.open(
				url + (queryString != null ?
						("?" + queryString) : ""));
			c.setRequestMethod(HttpConnection.POST);

			c.setRequestProperty(
				"Connection", "close");
			c.setRequestProperty(
				"Content-Length", Integer.toString(data.length));

			os = c.openOutputStream();

			os.write(data);
			os.flush();

			is = c.openInputStream();
			StringBuffer sb = new StringBuffer(5);

			for (;;) {
				sb.setLength(0);
				readLineInto(is, sb);

				// End of stream also leaves the buffer empty. The response "5\n42 hi\n" gives
				// ["5", "42 hi"], and anything after a blank line is dropped.
				if (sb.length() == 0) {
					break;
				}

				vec.addElement(sb.toString());
			}
		} finally {
			// Each close is guarded separately, so a null stream left by an early failure cannot
			// stop the others from closing.
			try {
				os.close();
			} catch (Exception ex) {}

			try {
				is.close();
			} catch (Exception ex) {}

			try {
				c.close();
			} catch (Exception ex) {}
		}

		return vec;
	}
}
