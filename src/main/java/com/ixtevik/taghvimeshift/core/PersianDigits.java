package com.ixtevik.taghvimeshift.core;

/** Replaces ASCII digits with Persian ones and leaves every other character as it is. */
public final class PersianDigits {
    private PersianDigits() {
    }

    public static String of(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out.append(c >= '0' && c <= '9' ? (char) ('۰' + (c - '0')) : c);
        }
        return out.toString();
    }

    public static String of(int n) {
        return of(String.valueOf(n));
    }

    public static String of(Object o) {
        return of(String.valueOf(o));
    }
}
