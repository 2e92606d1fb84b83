/*
 * Loads key=value settings from classpath resources into one static table and answers lookups from
 * it, with optional {n} placeholder substitution. Every lookup first calls create, whose first
 * successful run reads system.properties and then message.properties through loadLocale; later
 * lookups reuse the table. A key read later overwrites the same key read earlier, and a missing
 * key comes back as "???key???".
 */
package mobi.calnovan;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class loads the properties file and manages them.
 */
public class ResourceBundle {
	private static Hashtable hash = new Hashtable();

	private static boolean systemPropertiesLoaded = false;

	private static String locale = null;

	public static void create() throws Exception {
		if (!systemPropertiesLoaded) {
			load("system.properties");
			// The flag is set before get("locale") runs, because get calls create again and would
			// otherwise loop back into load.
			systemPropertiesLoaded = true;
			loadLocale(get("locale"));
		}
	}

	private static void load(String propertiesFile) throws IOException {
		int i;
		InputStream inputStream = hash.getClass()
				.getResourceAsStream("/" +  propertiesFile);
		StringBuffer sb = new StringBuffer();
		Vector vector = new Vector();
		try {
			for (i = inputStream.read(); i != -1; i = inputStream.read()) {

				// Each byte is cast straight to a char, so no multi-byte decoding happens; a
				// trailing '\r' survives here but is removed by trim in parseString.
				if (((char) i) == '\n') {
					vector.addElement(sb.toString());
					sb = new StringBuffer();
				} else {
					sb.append(((char) i));
				}
			}
		} finally {
			inputStream.close();
		}
		// keep the last line when the file does not end with a newline
		if (sb.length() > 0) {
			vector.addElement(sb.toString());
		}
		parseVector(vector);
	}

	static void parseVector(Vector vector) {
		Enumeration e = vector.elements();
		while (e.hasMoreElements()) {
			parseString((String) e.nextElement());
		}
	}

	static void parseString(String s) {
		// Only the first '=' splits, so "a=b=c" stores key "a" with value "b=c"; lines without '='
		// are skipped.
		int i = s.indexOf('=');
		if (i == -1) {
			return;
		}
		String left = s.substring(0, i);

		String right = s.substring(i + 1, s.length());
		hash.put(left.trim(), right.trim());

	}

	public static void loadLocale(String newlocale) {

		newlocale = newlocale.trim();
		if (locale != null && newlocale.equals(locale)) {
			return;
		}
		try {
			load("message.properties");
		} catch (Exception e) {

		}
	}

	public static String get(String tag) {
		String s = getNull(tag);
		if (s == null) {
			return "???" + tag + "???";
		} else {
			return s;
		}
	}

	public static String getNull(String tag) {
		try {
			// Any failure while loading makes the lookup return null, which get turns into the
			// "???tag???" marker.
			create();
		} catch (Exception e) {
			return null;
		}
		return (String) hash.get(tag);
	}

	public static String get(String tag, String replaceVal) {
		return get(tag, new String[] { replaceVal });
	}

	public static String get(String tag, String szParams[]) {
		String s = getNull(tag);
		if (s == null) {
			return "???" + tag + "???";
		} else {
			// Placeholder {i} takes szParams[i], so "{0} of {1}" with ["2","5"] becomes "2 of 5".
			for (int i = 0; i < szParams.length; i++)
				s = replace(s, "{" + i + "}", szParams[i]);

			return s;
		}
	}

	private static String replace(String line, String oldString,
			String newString) {
		StringBuffer result = new StringBuffer();
		int i = line.indexOf(oldString);
		// Matches are replaced left to right without overlap, and inserted text is never searched
		// again.
		while (i != -1) {
			result.append(line.substring(0, i)).append(newString);
			line = line.substring(i + oldString.length());
			i = line.indexOf(oldString);
		}
		result.append(line);
		return result.toString();
	}
}
