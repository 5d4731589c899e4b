/*
 * Maps a repeating shift pattern onto days: parsePattern turns free text into normalized codes via
 * normalize, tokenFor picks a day's code by its offset from a cycle start, and label, shortLabel
 * and count turn codes into display names and per-label tallies. Patterns are reparsed on every
 * call.
 */
package com.ixtevik.taghvimeshift.core;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class ShiftEngine {
    /**
     * Codes returned by normalize for recognized input; any other non-empty token passes through
     * unchanged.
     */
    public static final String DAY = "D";
    public static final String EVENING = "E";
    public static final String NIGHT = "N";
    public static final String OFF = "O";
    public static final String CUSTOM1 = "C1";
    public static final String CUSTOM2 = "C2";

    private ShiftEngine() {
    }

    public static String[] parsePattern(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            // Null or blank input yields a one-day OFF pattern, so callers never get an empty
            // array and tokenFor never takes a remainder by zero.
            return new String[]{OFF};
        }
        // Splits on runs of Latin or Arabic commas and semicolons, pipes or whitespace; a leading
        // separator leaves an empty first part, skipped below, so " D,N ;O" gives [D, N, O].
        String[] parts = raw.split("[,،;؛|\\s]+");
        String[] tokens = new String[parts.length];
        int count = 0;
        for (String part : parts) {
            if (part.trim().isEmpty()) {
                continue;
            }
            tokens[count++] = normalize(part);
        }
        if (count == 0) {
            return new String[]{OFF};
        }
        String[] result = new String[count];
        System.arraycopy(tokens, 0, result, 0, count);
        return result;
    }

    public static String normalize(String token) {
        String value = token == null ? "" : token.trim();
        String upper = value.toUpperCase(Locale.US);
        if (upper.equals(DAY) || value.equals("روز") || value.equals("روزکار")) {
            return DAY;
        }
        if (upper.equals(EVENING) || value.equals("عصر") || value.equals("عصرکار")) {
            return EVENING;
        }
        if (upper.equals(NIGHT) || value.equals("شب") || value.equals("شبکار")) {
            return NIGHT;
        }
        if (upper.equals(OFF) || upper.equals("R") || value.equals("استراحت") || value.equals("تعطیل")) {
            return OFF;
        }
        if (upper.equals(CUSTOM1) || upper.equals("NEW1") || value.equals("جدید۱") || value.equals("جدید1")) {
            return CUSTOM1;
        }
        if (upper.equals(CUSTOM2) || upper.equals("NEW2") || value.equals("جدید۲") || value.equals("جدید2")) {
            return CUSTOM2;
        }
        // Unrecognized tokens come back trimmed but otherwise unchanged; an empty token becomes
        // OFF.
        return value.isEmpty() ? OFF : value;
    }

    public static String tokenFor(long jdn, long cycleStart, String patternRaw) {
        String[] pattern = parsePattern(patternRaw);
        // Java's remainder is negative for days before cycleStart, so it is shifted into range:
        // with pattern D,N,O and cycleStart 100, day 98 gives -2, then 1, which is N.
        long diff = (jdn - cycleStart) % pattern.length;
        if (diff < 0) {
            diff += pattern.length;
        }
        return pattern[(int) diff];
    }

    public static String label(String token) {
        String t = normalize(token);
        if (DAY.equals(t)) {
            return "روزکار";
        }
        if (EVENING.equals(t)) {
            return "عصرکار";
        }
        if (NIGHT.equals(t)) {
            return "شبکار";
        }
        if (OFF.equals(t)) {
            return "استراحت";
        }
        if (CUSTOM1.equals(t)) {
            return "سفارشی ۱";
        }
        if (CUSTOM2.equals(t)) {
            return "سفارشی ۲";
        }
        // Unknown tokens fall back to the raw argument, not its normalized form.
        return token;
    }

    public static String shortLabel(String token) {
        String t = normalize(token);
        if (DAY.equals(t)) {
            return "ر";
        }
        if (EVENING.equals(t)) {
            return "ع";
        }
        if (NIGHT.equals(t)) {
            return "ش";
        }
        if (OFF.equals(t)) {
            return "ا";
        }
        if (CUSTOM1.equals(t)) {
            return "۱";
        }
        if (CUSTOM2.equals(t)) {
            return "۲";
        }
        return token.length() > 2 ? token.substring(0, 2) : token;
    }

    public static Map<String, Integer> count(long startJdn, long endJdn, long cycleStart, String patternRaw) {
        // Both ends are inclusive and may be given in either order; keys are labels in order of
        // first appearance.
        long min = Math.min(startJdn, endJdn);
        long max = Math.max(startJdn, endJdn);
        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
        for (long jdn = min; jdn <= max; jdn++) {
            String key = label(tokenFor(jdn, cycleStart, patternRaw));
            Integer old = result.get(key);
            result.put(key, old == null ? 1 : old + 1);
        }
        return result;
    }
}
