/*
 * Loads key=value pairs from a properties resource chosen by locale, and caches each table by base
 * name plus the locale actually found. Lookup falls back from the full locale to its two-letter
 * prefix, then to the base file. getBundle normalizes the locale and checks the cache. On a miss
 * it loads and stores the table under the resolved key. It then tries, in turn, the requested key,
 * that key cut at its last underscore, and the bare base name.
 */
package com.cynetra.midp.util;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public class LocalizedStrings {

	private Hashtable strings = new Hashtable();
	private String locale = "";

	private static Hashtable cache = new Hashtable();

	protected LocalizedStrings(String baseName, String localeName) {
		locale = localeName;
		Reader reader = null;

		try {
			String bundleName = "/" + baseName + "_" + locale + ".properties";
			// If opening throws, reader stays null and the shorter name below is tried.
			reader = new InputStreamReader(getClass().getResourceAsStream(bundleName));
		} catch (Exception ex) {}

		if (reader == null) {
			try {
				// "en_US" becomes "en"; a locale shorter than two characters throws here and falls
				// through to the base file.
				locale = locale.substring(0, 2);
				String bundleName = "/" + baseName + "_" + locale + ".properties";
				reader = new InputStreamReader(getClass().getResourceAsStream(bundleName));
			} catch (Exception ex) {}
		}

		if (reader == null) {
			// Cleared so that cacheKey stores this table under the bare base name.
			locale = "";
			String bundleName = "/" + baseName + ".properties";
			reader = new InputStreamReader(getClass().getResourceAsStream(bundleName));
		}

		try {
			String line;

			while ((line = Utilities.readLine(reader)) != null) {
				// Empty lines and comments are skipped.
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}

				// Splits at the first '=', without trimming: "a=b=c" gives key "a" and value
				// "b=c". Lines without '=' are ignored.
				int p = line.indexOf('=');

				if (p > -1) {
					String key = line.substring(0, p);
					String value = line.substring(p + 1, line.length());
					strings.put(key, value);
				}
			}
		} catch (Exception exRead) {} finally {
			try {
				reader.close();
			} catch (Exception ex) {}
		}
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * Returns null for a key the loaded file did not define.
	 */
	public String getString(String key) {
		return (String) strings.get(key);
	}

	public static LocalizedStrings getBundle(String baseName) {
		return getBundle(baseName, System.getProperty("microedition.locale"));
	}

	public static LocalizedStrings getBundle(String baseName, String localeName) {
		if (baseName == null) return null;

		if (localeName == null) {
			localeName = "";
		}

		// "en-US" becomes "en_US", matching the resource file naming.
		localeName = localeName.replace('-', '_');

		String searchName = cacheKey(baseName, localeName);
		LocalizedStrings tableFound = (LocalizedStrings) cache.get(searchName);

		if (tableFound == null) {
			tableFound = new LocalizedStrings(baseName, localeName);
			// A request for "fr_CA" that only found "fr" is stored under base_fr. The re-get of
			// base_fr_CA then misses, and the prefix lookup below finds base_fr.
			cache.put(cacheKey(baseName, tableFound.getLocale()), tableFound);
			tableFound = (LocalizedStrings) cache.get(searchName);

			if (tableFound == null) {
				int index = searchName.lastIndexOf('_');

				if (index > -1) {
					tableFound = (LocalizedStrings) cache.get(searchName.substring(0, index));
				}
			}

			if (tableFound == null) {
				tableFound = (LocalizedStrings) cache.get(baseName);
			}
		}

		return tableFound;
	}

	protected static String cacheKey(String baseName, String localeName) {
		// A null or empty locale gives the bare base name, as used for the fallback file.
		return (localeName != null && localeName.length() > 0) ?
			baseName + "_" + localeName : baseName;
	}
}
