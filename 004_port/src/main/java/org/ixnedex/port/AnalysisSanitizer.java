/*
 * Turns captured diagnostic text and tab-separated trace lines into a restricted form for analysis
 * export. Each key=value field is checked against a numeric, boolean or symbolic key set, or one
 * of a few special keys, and every other key is dropped. Free text goes through safeText, which
 * redacts secrets, URIs, paths, e-mail and IP addresses and serial-like tokens, then strips
 * control characters. diagnosticLine reduces a stack-trace line to a frame, remaining_frames or
 * exception_class field, and returns null for anything else. exportLine checks a line's timestamp,
 * role, generation and event header, then rebuilds the line from the fields that value accepts.
 */
package org.ixnedex.port;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Enforces the local line schema and field allowlist for analysis capture. */
public final class AnalysisSanitizer {
	/**
	 * MAX_VALUE_CHARS caps each sanitized value, and times 16 (4096) it caps the raw text safeText
	 * scans; MAX_LINE_CHARS caps whole lines given to diagnosticLine and exportLine.
	 */
	static final int MAX_VALUE_CHARS = 256;
	static final int MAX_LINE_CHARS = 2048;

	private AnalysisSanitizer() {}

	/**
	 * Splits on single spaces, so the key lists below must keep exactly one space between names.
	 */
	private static Set<String> keys(String values) {
		return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values.split(" "))));
	}

	private static final Set<String> NUMERIC = keys(
			"sdk code page_bytes pid uptime_ms ui_delay_ms rss_kib system_available_bytes "
			+ "system_total_bytes thermal_status heap_used_bytes heap_max_bytes "
			+ "heap_committed_bytes trim_level reason status pss_kib timestamp elapsed_ms gc_count gc_time_ms "
			+ "gc_delta_count gc_delta_time_ms thread_count daemon_thread_count peak_thread_count "
			+ "frame_age_ms frame_gap_ms frame_count frame_samples ui_age_ms fps fps_ceiling target_fps "
			+ "thread_id blocked_count waited_count stack_frames dropped_lines error_count rotation_count count bytes "
			+ "duration_ms dropped_bytes since_ms width height"
	);
	private static final Set<String> BOOLEAN = keys(
			"foreground low_memory alive enabled recovered available truncated graphics_compatibility"
	);
	private static final Set<String> SYMBOLIC = keys(
			"version game_version java_version mod_id mod_version abi activity state scene paused background "
			+ "phase limit_reason thermal_policy thread_state renderer source category module offset"
	);
	/**
	 * Event names are a lowercase letter followed by up to 63 lowercase letters, digits, '_', '.'
	 * or '-', so at most 64 characters.
	 */
	private static final Pattern EVENT =
			Pattern.compile("[a-z][a-z0-9_.-]{0,63}");
	/**
	 * Accepts plain decimals only: an optional minus, 1 to 19 digits and an optional fraction of 1
	 * to 6 digits; "1.5" passes and "1e3" fails.
	 */
	private static final Pattern NUMBER =
			Pattern.compile("-?[0-9]{1,19}(?:\\.[0-9]{1,6})?");

	static boolean role(String value) {
		return "launcher".equals(value) || "game".equals(value) || "jvm".equals(value);
	}

	/**
	 * A name that fails the pattern or contains a serial-like token becomes the fixed event
	 * "diagnostic".
	 */
	static String event(String value) {
		return value != null
				&& EVENT.matcher(value).matches()
				&& !containsSerial(value) ? value : "diagnostic";
	}

	/**
	 * Matches four groups of 4 to 8 alphanumerics joined by ASCII hyphens or the dashes U+2010 to
	 * U+2015, not touching other alphanumerics; "ABCD-1234-EFGH-5678" matches.
	 */
	private static final Pattern SERIAL_GROUPS =
			Pattern.compile(
					"(?i)(?<![a-z0-9])[a-z0-9]{4,8}(?:[-\\u2010-\\u2015][a-z0-9]{4,8}){3}(?![a-z0-9])"
			);
	/**
	 * Matches a standalone alphanumeric run of exactly 16, 20, 24 or 32 characters; a 17-character
	 * run is left alone.
	 */
	private static final Pattern SERIAL_COMPACT =
			Pattern.compile(
					"(?i)(?<![a-z0-9])(?:[a-z0-9]{16}|[a-z0-9]{20}|[a-z0-9]{24}|[a-z0-9]{32})"
							+ "(?![a-z0-9])"
			);
	private static boolean containsSerial(String value) {
		return SERIAL_GROUPS.matcher(value).find()
				|| SERIAL_COMPACT.matcher(value).find();
	}

	private static final Pattern URI =
			Pattern.compile("(?i)(?:[a-z][a-z0-9+.-]{1,15}://|www\\.)[^\\s<>\\\"']+");
	/**
	 * Drive-letter or UNC-prefixed paths run to the end of the text or to the next angle bracket
	 * or quote, so any words after them are consumed too.
	 */
	private static final Pattern WINDOWS_PATH =
			Pattern.compile("(?i)(?:[a-z]:[\\\\/]|\\\\\\\\)[^\\r\\n<>\\\"]*");
	/**
	 * A slash that does not follow a word character and is not followed by a second slash starts a
	 * path running to the end; URIs are replaced earlier, so their "//" is already gone.
	 */
	private static final Pattern UNIX_PATH =
			Pattern.compile("(?<![a-zA-Z0-9_])/(?!/)[^\\r\\n<>\\\"]*");
	private static final Pattern EMAIL =
			Pattern.compile("[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}");
	private static final Pattern IP =
			Pattern.compile("(?<![0-9])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?::[0-9]{1,5})?(?![0-9])");
	private static final Pattern SECRET =
			Pattern.compile(
				"(?is)\\b(?:serial|licen[cs]e|activation|password|passwd|token|secret|pairing|account|"
				+ "username)\\s*[:=].*"
			);
	/**
	 * UTC ISO-8601 timestamp with milliseconds, required as the first field of every exported
	 * line.
	 */
	private static final Pattern TIME =
			Pattern.compile(
					"[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z"
			);

	/**
	 * Converts diagnostic text to a bounded, printable form with secrets, URIs, paths, e-mail
	 * addresses, IP addresses and serial-like tokens redacted. Oversized input is first cut back to
	 * its last space within the first 4096 characters, or withheld when it has none.
	 */
	public static String safeText(String value) {
		if (value == null) return "";
		if (value.length() > MAX_VALUE_CHARS * 16) {
			int prefixEnd = value.substring(0, MAX_VALUE_CHARS * 16).lastIndexOf(' ');
			value = prefixEnd >= 0
					? value.substring(0, prefixEnd)
					: "[omitted]";
		}
		// Line breaks are flattened first, and SECRET's ".*" matches any line terminator, so it
		// removes everything after the key up to the end of the whole text.
		String text = value
				.replace('\r', ' ')
				.replace('\n', ' ')
				.replace('\t', ' ')
				.replace('\0', ' ');
		// Order matters: SECRET runs first so a key's whole tail goes before other patterns split
		// it, and URI runs before UNIX_PATH so a scheme's slashes are not treated as a path.
		text = SECRET.matcher(text).replaceAll("[redacted]");
		text = URI.matcher(text).replaceAll("[uri]");
		text = WINDOWS_PATH.matcher(text).replaceAll("[path]");
		text = UNIX_PATH.matcher(text).replaceAll("[path]");
		text = EMAIL.matcher(text).replaceAll("[email]");
		text = IP.matcher(text).replaceAll("[address]");
		text = SERIAL_GROUPS.matcher(text).replaceAll("[redacted]");
		text = SERIAL_COMPACT.matcher(text).replaceAll("[redacted]");
		// The MAX_VALUE_CHARS limit applies after redaction and counts only kept characters; ISO
		// controls, the Unicode line and paragraph separators and the bidirectional embedding and
		// override characters are dropped.
		StringBuilder result = new StringBuilder(Math.min(text.length(), MAX_VALUE_CHARS));
		for (int i = 0; i < text.length() && result.length() < MAX_VALUE_CHARS; i++) {
			char character = text.charAt(i);
			if (!Character.isISOControl(character)
					&& character != '\u2028'
					&& character != '\u2029'
					&& character != '\u202A'
					&& character != '\u202B'
					&& character != '\u202D'
					&& character != '\u202E'
					&& character != '\u202C') {
				result.append(character);
			}
		}
		return result.toString();
	}

	/**
	 * Returns the canonical text for an allowed key, or null to drop the field; raw may be a boxed
	 * value or text, and exportLine always passes text.
	 */
	static String value(String key, Object raw) {
		if (key == null || raw == null) return null;
		if (NUMERIC.contains(key)) {
			if (raw instanceof Byte
					|| raw instanceof Short
					|| raw instanceof Integer
					|| raw instanceof Long) return raw.toString();
			if (raw instanceof Float || raw instanceof Double) {
				// Floats are written without an exponent or trailing zeros, so 2.50 becomes "2.5"
				// and 1.0E10 becomes "10000000000"; results with more than six fraction digits,
				// such as 0.1234567, fail NUMBER and are dropped.
				double number = ((Number) raw).doubleValue();
				if (Double.isNaN(number) || Double.isInfinite(number)) return null;
				String plain = BigDecimal.valueOf(number)
						.stripTrailingZeros()
						.toPlainString();
				return NUMBER.matcher(plain).matches() ? plain : null;
			}
			if (!(raw instanceof String)) return null;
			String number = (String) raw;
			// The longest string NUMBER can match is 1 + 19 + 1 + 6 = 27 characters, so anything
			// past 32 is rejected before the regex runs.
			if (number.length() > 32) return null;
			return NUMBER.matcher(number).matches() ? number : null;
		}
		if (BOOLEAN.contains(key)) {
			// Accepts the Boolean constants or the exact lowercase strings; "TRUE" or "1" is
			// dropped.
			if (raw == Boolean.TRUE || "true".equals(raw)) return "true";
			if (raw == Boolean.FALSE || "false".equals(raw)) return "false";
			return null;
		}
		if (!(raw instanceof String)) return null;
		String text = (String) raw;
		// model is free text, so it gets redaction through safeText but no character allowlist.
		if ("model".equals(key)) return safeText(text);
		// Symbolic values are limited to 128 ASCII letters, digits, '_', '.', '-', '+' or spaces,
		// and safeText still runs so serial-like or address-like tokens among them are redacted.
		if (SYMBOLIC.contains(key)) {
			if (text.length() > 128) return null;
			for (int i = 0; i < text.length(); i++) {
				char value = text.charAt(i);
				if (!((value >= 'a' && value <= 'z')
						|| (value >= 'A' && value <= 'Z')
						|| (value >= '0' && value <= '9')
						|| value == '_'
						|| value == '.'
						|| value == '-'
						|| value == '+'
						|| value == ' ')) return null;
			}
			return safeText(text);
		}
		if ("exception_class".equals(key)) return className(text);
		if ("frame".equals(key)) return frame(text);
		// remaining_frames comes from diagnosticLine and must be a plain number.
		if ("remaining_frames".equals(key)) return NUMBER.matcher(text).matches() ? text : null;
		return null;
	}

	/**
	 * Accepts Java identifier characters plus '.' and '$' and rejects ignorable characters that
	 * could hide text; segment structure is not checked, so "a..b" passes.
	 */
	static String className(String value) {
		if (value == null || value.isEmpty() || value.length() > 256) return null;
		for (int i = 0; i < value.length(); i++) {
			char current = value.charAt(i);
			if (Character.isIdentifierIgnorable(current)
					|| !Character.isJavaIdentifierPart(current) && current != '.' && current != '$') {
				return null;
			}
		}
		return value;
	}

	/**
	 * Accepts "Class.method(File.ext:line)", with an optional prefix up to the last '/' that is
	 * dropped from the output, plus the "(Native Method)" and "(Unknown Source)" forms.
	 */
	private static String frame(String value) {
		if (value == null || value.length() > 512) return null;
		int open = value.indexOf('(');
		int close = value.lastIndexOf(')');
		// open must be at least 1 so that a method name exists, and the last ')' must be the final
		// character.
		if (open < 1 || close != value.length() - 1) return null;
		String method = value.substring(0, open);
		int separator = method.lastIndexOf('/');
		if (separator >= 0) method = method.substring(separator + 1);
		// Angle brackets are not identifier characters, so constructor names are rewritten only
		// for validation; the returned text keeps "<init>" and "<clinit>".
		String className = method.replace("<init>", "init").replace("<clinit>", "clinit");
		if (className(className) == null) return null;
		String location = value.substring(open + 1, close);
		if ("Native Method".equals(location) || "Unknown Source".equals(location)) {
			return method + "(" + location + ")";
		}
		// The last colon splits file from line: "Foo.java:42" gives "Foo.java" and "42", and
		// "Foo.java" alone gives an empty line.
		int colon = location.lastIndexOf(':');
		String file = colon < 0 ? location : location.substring(0, colon);
		String line = colon < 0 ? "" : location.substring(colon + 1);
		int extension = file.lastIndexOf('.');
		// The extension must be a JVM source suffix, the base name a valid class name, and the
		// line empty or up to 10 digits with an optional minus.
		if (extension <= 0
				|| !file.substring(extension + 1).matches("java|kt|kts|scala|clj|groovy")
				|| className(file.substring(0, extension)) == null
				|| !(line.isEmpty() || line.matches("-?[0-9]{1,10}"))) return null;
		return method + "(" + file + (line.isEmpty() ? "" : ":" + line) + ")";
	}

	/**
	 * Maps one stack-trace line to a single field string, or to null when the line is not a frame,
	 * a count or an exception header.
	 */
	public static String diagnosticLine(String line) {
		if (line == null || line.length() > MAX_LINE_CHARS) return null;
		String text = line.trim();
		if (text.startsWith("at ")) {
			String frame = frame(text.substring(3));
			return frame == null ? null : "frame=" + frame;
		}
		if (text.matches("\\.\\.\\. [0-9]{1,8} more")) {
			// "... 12 more" gives "remaining_frames=12": the substring skips the 4-character "...
			// " and drops the 5-character " more".
			return "remaining_frames=" + text.substring(4, text.length() - 5);
		}
		if (text.startsWith("Caused by: ")) text = text.substring(11);
		else if (text.startsWith("Suppressed: ")) text = text.substring(12);
		int delimiter = text.indexOf(':');
		// Drops the message after the first colon, so "Caused by: java.io.IOException: disk"
		// leaves "java.io.IOException".
		if (delimiter >= 0) text = text.substring(0, delimiter);
		if (text.endsWith("Exception") || text.endsWith("Error") || text.endsWith("Throwable")) {
			String className = className(text);
			return className == null ? null : "exception_class=" + className;
		}
		return null;
	}

	/** Rebuilds a line from its header and allowlisted fields; unknown or unsafe fields are dropped. */
	static String exportLine(String line, String expectedRole) {
		if (line == null || line.length() > MAX_LINE_CHARS) return null;
		// Limit -1 keeps trailing empty fields, so they count toward the 28-field cap.
		String[] fields = line.split("\t", -1);
		// The four header fields are timestamp, a role equal to expectedRole, a valid generation
		// and an event name, so at most 24 key=value fields follow.
		if (fields.length < 4
				|| fields.length > 28
				|| !TIME.matcher(fields[0]).matches()
				|| !expectedRole.equals(fields[1])
				|| !AnalysisControl.validGeneration(fields[2])
				|| !EVENT.matcher(fields[3]).matches()
				|| containsSerial(fields[3])) return null;
		StringBuilder output = new StringBuilder(fields[0])
				.append('\t')
				.append(fields[1])
				.append('\t')
				.append(fields[2])
				.append('\t')
				.append(fields[3]);
		for (int i = 4; i < fields.length; i++) {
			int delimiter = fields[i].indexOf('=');
			// A field without '=' or with an empty key is skipped; the value is everything after
			// the first '='.
			if (delimiter <= 0) continue;
			String key = fields[i].substring(0, delimiter);
			String safe = value(key, fields[i].substring(delimiter + 1));
			if (safe != null) output.append('\t').append(key).append('=').append(safe);
		}
		return output.toString();
	}
}
