/*
 * Reads the maxCombatZoom and minCombatZoom numbers from the game's configuration text and
 * rewrites maxCombatZoom in place, using percentages of a zoom factor where 200 means 2x. number()
 * locates exactly one entry for a key, and value() turns it into a positive finite double.
 * override() checks the new percent against the supported range and the configured minimum, then
 * replaces only the number's text. A missing, duplicated or invalid entry surfaces as an
 * IOException with a user-facing message.
 */
package org.ixnedex.port;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses and safely rewrites the game's combat maximum zoom parameter. */
public final class CombatViewSettings {
    public static final int DEFAULT_PERCENT = 200;
    public static final int MIN_PERCENT = 50;
    public static final int MAX_PERCENT = 1000;

    private CombatViewSettings() {}

    public static boolean isValid(int percent) {
        return percent >= MIN_PERCENT && percent <= MAX_PERCENT;
    }

    /** Exact BigDecimal input, never a nearest-double label. */
    public static String label(int percent) {
        // valueOf(percent, 2) divides by 100 exactly: 250 becomes 2.50, stripped to "2.5". For
        // 1000, toPlainString gives "10" rather than 1E+1.
        return BigDecimal.valueOf(percent, 2).stripTrailingZeros().toPlainString();
    }

    public static int parse(String text) throws IOException {
        try {
            // null becomes an empty string, which BigDecimal rejects with NumberFormatException.
            BigDecimal zoom = new BigDecimal(text == null ? "" : text.trim());
            BigDecimal percent = zoom.movePointRight(2);
            // intValueExact throws when a fraction remains, so "1.255" is rejected rather than
            // rounded, while "1.50" gives 150.
            int value = percent.intValueExact();
            if (!isValid(value)) throw new ArithmeticException();
            return value;
        } catch (NumberFormatException | ArithmeticException invalid) {
            throw new IOException("战斗最大视野须为 0.5 至 10 倍，最多两位小数。");
        }
    }

    public static int readPercent(String source) throws IOException {
        // Rounds to the nearest percent, so 1.234 reads as 123.
        return (int) Math.round(value(source, "maxCombatZoom") * 100.0);
    }

    public static String readLabel(String source) throws IOException {
        // Keep the existing JSON number's exact decimal representation.
        value(source, "maxCombatZoom");
        // The preceding value() call has already rejected a non-positive or non-finite entry, so
        // only the raw text of a usable number is returned.
        Matcher matcher = number(source, "maxCombatZoom");
        return new BigDecimal(matcher.group(2)).stripTrailingZeros().toPlainString();
    }

    /**
     * Once a percent has been chosen, retyping the current label is parsed as a percent rather
     * than mapped back to 0.
     */
    public static int selection(int selectedPercent, String currentLabel, String input)
            throws IOException {
        // Leaving the current label unchanged keeps the game's own value.
        return selectedPercent == 0 && currentLabel.equals(input.trim())
                ? 0 : parse(input);
    }

    public static String override(String source, int percent) throws IOException {
        // 0 returns the text unchanged, the same keep-the-game-value result that selection
        // produces.
        if (percent == 0) return source;
        if (!isValid(percent)) throw new IOException("战斗最大视野参数超出支持范围。");
        double minimum = value(source, "minCombatZoom");
        double selected = percent / 100.0;
        // Compared as doubles, so a minimum of 0.8 rejects 50 (0.5x) but accepts 80.
        if (selected < minimum) {
            throw new IOException("战斗最大视野不能低于游戏配置的最小视野（"
                    + minimum + " 倍）。");
        }
        Matcher matcher = number(source, "maxCombatZoom");
        StringBuilder patched = new StringBuilder(source);
        // Only group 2, the number itself, is replaced, so the indentation, key, spacing and any
        // trailing comma or comment are preserved.
        patched.replace(matcher.start(2), matcher.end(2), label(percent));
        return patched.toString();
    }

    private static double value(String source, String key) throws IOException {
        Matcher matcher = number(source, key);
        try {
            double value = Double.parseDouble(matcher.group(2));
            if (!Double.isFinite(value) || value <= 0) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException invalid) {
            throw new IOException("游戏配置的 " + key + " 数值无效。");
        }
    }

    private static Matcher number(String source, String key) throws IOException {
        // The quoted key must start a line after optional whitespace. The number must be followed
        // by a comma, brace, hash, line break or end of input, so text running on after the digits
        // does not match.
        Matcher matcher = Pattern.compile("(?m)^(\\s*)\\\"" + Pattern.quote(key)
                + "\\\"\\s*:\\s*(-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)"
                + "(?:[eE][+-]?[0-9]+)?)(?=\\s*[,}#\\r\\n]|\\s*$)").matcher(source);
        if (!matcher.find()) throw new IOException("游戏配置缺少有效的 " + key + " 参数。");
        // A second match means the key appears twice, and no entry is picked.
        if (matcher.find()) throw new IOException("游戏配置存在重复的 " + key + " 参数，未修改。");
        // Resetting and finding again puts the matcher back on the first match, whose groups
        // callers read.
        matcher.reset();
        matcher.find();
        return matcher;
    }
}
