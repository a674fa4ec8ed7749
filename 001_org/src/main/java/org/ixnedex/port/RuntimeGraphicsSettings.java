package org.ixnedex.port;

import java.io.IOException;
import java.util.Map;

/**
 * Turns off antialiasing in the game's settings text (aaSamplesOverride set to 0, queryMaxAASamples
 * set to false) and verifies that no other entry changed.
 */
public final class RuntimeGraphicsSettings {

	private RuntimeGraphicsSettings() {
	}

	public static String disableAntialiasing(String json) throws IOException {
		Map<String, Object> values = ModMetadata.Json.parse(json, true);
		Object samples = values.get("aaSamplesOverride");
		if (values.containsKey("aaSamplesOverride")
				&& (!(samples instanceof ModMetadata.Json.NumberText) || !samples.toString().matches("-?(?:0|[1-9][0-9]*)"))) {
			throw new IOException("游戏配置的 aaSamplesOverride 必须是整数，未修改。");
		}
		if (values.containsKey("queryMaxAASamples") && !(values.get("queryMaxAASamples") instanceof Boolean)) {
			throw new IOException("游戏配置的 queryMaxAASamples 必须是布尔值，未修改。");
		}
		String updated = set(json, values, "aaSamplesOverride", "0");
		// Re-parses first so that the second call sees the first key as present, which adds a
		// comma when inserting and keeps offsets correct.
		updated = set(updated, ModMetadata.Json.parse(updated, true), "queryMaxAASamples", "false");
		// Expected result: the original entries with both keys forced to their new values, added
		// if they were absent.
		values.put("aaSamplesOverride", new ModMetadata.Json.NumberText("0"));
		values.put("queryMaxAASamples", Boolean.FALSE);
		Map<String, Object> updatedValues = ModMetadata.Json.parse(updated, true);
		// A count mismatch means an edit created or removed an entry.
		if (updatedValues.size() != values.size()) {
			throw new IOException("抗锯齿设置校验失败，未修改。");
		}
		for (String name : values.keySet()) {
			if (!updatedValues.containsKey(name)
					|| !ModMetadata.Json.stringify(values.get(name)).equals(ModMetadata.Json.stringify(updatedValues.get(name)))) {
				throw new IOException("抗锯齿设置影响了其他配置，未修改。");
			}
		}
		return updated;
	}

	private static String set(String json, Map<String, Object> values, String key, String value) throws IOException {
		// A missing key goes right after the root brace, with a comma only when the object already
		// had entries; for example "{}" becomes "{\n\t\"aaSamplesOverride\":0\n}".
		if (!values.containsKey(key)) {
			int root = skipSpace(json, 0);
			if (root == json.length() || json.charAt(root) != '{') {
				throw new IOException("游戏配置缺少根对象。");
			}
			return json.substring(0, root + 1) + "\n\t\"" + key + "\":" + value
					+ (values.isEmpty() ? "\n" : ",\n") + json.substring(root + 1);
		}
		int index = 0;
		int depth = 0;
		// Tracks bracket depth and skips quoted strings, including escapes, so braces inside
		// strings do not change the depth.
		while (index < json.length()) {
			index = skipSpace(json, index);
			if (index == json.length()) break;
			char current = json.charAt(index);
			if (current == '{' || current == '[') {
				depth++;
				index++;
			} else if (current == '}' || current == ']') {
				depth--;
				index++;
			} else if (current == '"' || current == '\'') {
				char quote = current;
				int start = index++;
				while (index < json.length()) {
					char next = json.charAt(index++);
					if (next == '\\') index++;
					else if (next == quote) break;
				}
				// Depth 1 means a key of the root object; the raw key is parsed inside a small
				// object so escapes and quote style are compared by the parsed name, not the raw
				// text.
				if (depth == 1) {
					int colon = skipSpace(json, index);
					if (colon != json.length() && json.charAt(colon) == ':'
							&& ModMetadata.Json.parse("{" + json.substring(start, index) + ":false}", true).containsKey(key)) {
						int valueStart = skipSpace(json, colon + 1);
						int valueEnd = valueStart;
						// The value token ends at whitespace, a comma, a semicolon, a closing
						// brace or a comment start; in "aaSamplesOverride": 4, only the 4 becomes
						// 0.
						while (valueEnd < json.length()) {
							char next = json.charAt(valueEnd);
							if (next <= ' ' || next == ',' || next == ';' || next == '}'
									|| next == '#' || next == '/') break;
							valueEnd++;
						}
						return json.substring(0, valueStart) + value + json.substring(valueEnd);
					}
				}
			} else {
				index++;
			}
		}
		throw new IOException("无法准确定位游戏配置的 " + key + "，未修改。");
	}

	private static int skipSpace(String json, int index) throws IOException {
		while (index < json.length()) {
			char current = json.charAt(index);
			// A BOM is skipped only at position 0; every character up to and including space
			// counts as whitespace.
			if (current <= ' ' || index == 0 && current == '\uFEFF') {
				index++;
			} else if (current == '#' || current == '/' && index + 1 < json.length() && json.charAt(index + 1) == '/') {
				while (index < json.length() && json.charAt(index) != '\n' && json.charAt(index) != '\r') index++;
			} else if (current == '/' && index + 1 < json.length() && json.charAt(index + 1) == '*') {
				index += 2;
				int end = json.indexOf("*/", index);
				if (end < 0) throw new IOException("游戏配置存在未闭合注释。");
				index = end + 2;
			} else {
				return index;
			}
		}
		return index;
	}
}
