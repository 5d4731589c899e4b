/*
 * Lists the update channels, each pairing a stored key with a Persian display label. fromKey maps
 * a stored key back to its constant.
 */
package com.ixtevik.taghvimeshift.update;

public enum UpdateSource {
  GOOGLE_PLAY("google_play", "گوگل‌پلی"),
  BAZAAR("bazaar", "بازار"),
  MYKET("myket", "مایکت"),
  DIRECT("direct", "دانلود مستقیم"),
  ASK("ask", "هر بار سؤال شود");

  public final String key;
  public final String label;

  UpdateSource(String key, String label) {
    this.key = key;
    this.label = label;
  }

  /**
   * Linear match on key. A null or unknown key returns fallback, which may itself be null.
   */
  public static UpdateSource fromKey(String key, UpdateSource fallback) {
    for (UpdateSource source : values()) {
      if (source.key.equals(key)) return source;
    }
    return fallback;
  }
}
