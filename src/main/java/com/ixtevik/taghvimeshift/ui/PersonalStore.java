/*
 * Keeps a personal planner list as one JSON array string under "items" in a private preferences
 * file, with a "next" counter for new ids. Every public method is synchronized on the class and
 * rereads, rebuilds and commits the whole array. Saving, removing and importing keep PersonalAlarm
 * in step: save syncs the saved item after commit, remove cancels first, and import cancels the
 * old ids before replacing the list and reschedules afterwards. Export and import also carry the
 * string entries of the separate shift audio preferences file.
 */
package com.ixtevik.taghvimeshift.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local planner store kept as JSON in private SharedPreferences. */
public final class PersonalStore {
  private static final String FILE = "ixtevik_personal_planner";

  private PersonalStore() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  /**
   * A missing or unparsable value yields an empty array instead of an error, so callers can
   * iterate without checks.
   */
  public static synchronized JSONArray all(Context c) {
    try {
      return new JSONArray(prefs(c).getString("items", "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  /**
   * Each call parses a fresh copy, so changes to the returned object persist only through save.
   */
  public static synchronized JSONObject get(Context c, int id) {
    JSONArray a = all(c);
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o != null && o.optInt("id") == id) return o;
    }
    return null;
  }

  public static synchronized int save(Context c, JSONObject o) {
    String title = o.optString("title", "").trim();
    // The title is trimmed first, so it must hold 1 to 140 characters after trimming, and the
    // trimmed form is what gets stored.
    if (title.length() == 0 || title.length() > 140) {
      throw new IllegalArgumentException("عنوان نامعتبر");
    }
    JSONArray a = all(c);
    JSONArray out = new JSONArray();
    int id = o.optInt("id", 0);
    // An id of zero or less marks a new item, which takes the stored counter; with next at 7 the
    // item gets id 7 and next becomes 8.
    if (id <= 0) {
      id = prefs(c).getInt("next", 1);
      if (id > 500000) throw new IllegalStateException("ID overflow");
    }
    // The 500-item cap applies only to new items, so existing items can still be edited at the
    // cap.
    if (a.length() >= 500 && o.optInt("id", 0) <= 0)
      throw new IllegalStateException("Too many tasks");
    try {
      o.put("id", id);
      o.put("title", title);
      // Copying every other id and then appending the object replaces an existing entry and moves
      // it to the end.
      for (int i = 0; i < a.length(); i++) {
        JSONObject old = a.optJSONObject(i);
        if (old != null && old.optInt("id") != id) out.put(old);
      }
      out.put(o);
      // Math.max keeps the counter from moving backwards when an old item is resaved; resaving id
      // 3 while next is 10 keeps 10.
      if (!prefs(c)
          .edit()
          .putString("items", out.toString())
          .putInt("next", Math.max(id + 1, prefs(c).getInt("next", 1)))
          .commit()) throw new IllegalStateException("Persist failed");
      PersonalAlarm.syncOne(c, o);
      return id;
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  public static synchronized void remove(Context c, int id) {
    PersonalAlarm.cancel(c, id);
    JSONArray a = all(c);
    JSONArray out = new JSONArray();
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o != null && o.optInt("id") != id) out.put(o);
    }
    prefs(c).edit().putString("items", out.toString()).commit();
  }

  /**
   * Going through save means a stored item with an invalid title makes save throw, which is only
   * logged, and the done flag is not written.
   */
  public static synchronized void setDone(Context c, int id, boolean done) {
    JSONObject o = get(c, id);
    if (o == null) return;
    try {
      o.put("done", done);
      save(c, o);
    } catch (Exception e) {
      Log.e("IXTEVIK_PERSONAL", "Done", e);
    }
  }

  /**
   * Only an entry matching both id and time is flagged, and this write bypasses save, so there is
   * no title check and no alarm sync.
   */
  public static synchronized void markFired(Context c, int id, long when) {
    JSONArray a = all(c);
    for (int i = 0; i < a.length(); i++) {
      try {
        JSONObject o = a.getJSONObject(i);
        if (o.optInt("id") == id && o.optLong("when") == when) {
          o.put("fired", true);
          prefs(c).edit().putString("items", a.toString()).commit();
          return;
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * A failure part way leaves a partly filled object rather than throwing.
   */
  public static synchronized JSONObject exportJson(Context c) {
    JSONObject r = new JSONObject();
    try {
      r.put("items", all(c));
      r.put("next", prefs(c).getInt("next", 1));
      JSONObject audio = new JSONObject();
      for (Map.Entry<String, ?> e :
          c.getSharedPreferences("ixtevik_shift_audio", Context.MODE_PRIVATE).getAll().entrySet())
        if (e.getValue() instanceof String) audio.put(e.getKey(), e.getValue());
      r.put("shiftAudio", audio);
    } catch (Exception ignored) {
    }
    return r;
  }

  public static synchronized void importJson(Context c, JSONObject j) {
    if (j == null) return;
    // The break makes this loop run at most once, acting as an if.
    for (JSONArray old = all(c); old != null && old.length() > 0; ) {
      for (int i = 0; i < old.length(); i++) {
        JSONObject o = old.optJSONObject(i);
        if (o != null) PersonalAlarm.cancel(c, o.optInt("id"));
      }
      break;
    }
    JSONArray in = j.optJSONArray("items");
    JSONArray out = new JSONArray();
    int next = 0;
    if (in != null)
      for (int i = 0; i < Math.min(500, in.length()); i++) {
        JSONObject o = in.optJSONObject(i);
        // Only the first 500 entries are checked, and those without a positive id or with a blank
        // or over-long title are dropped.
        if (o == null
            || o.optInt("id") <= 0
            || o.optString("title").trim().length() == 0
            || o.optString("title").length() > 140) continue;
        out.put(o);
        next = Math.max(next, o.optInt("id"));
      }
    // With imported ids up to 12 and an imported next of 5, the counter becomes 13.
    prefs(c)
        .edit()
        .putString("items", out.toString())
        .putInt("next", Math.max(next + 1, j.optInt("next", 1)))
        .commit();
    JSONObject audio = j.optJSONObject("shiftAudio");
    if (audio != null) {
      // The audio file is cleared and replaced only when the import carries a shiftAudio object.
      SharedPreferences.Editor e =
          c.getSharedPreferences("ixtevik_shift_audio", Context.MODE_PRIVATE).edit().clear();
      Iterator<String> it = audio.keys();
      while (it.hasNext()) {
        String k = it.next();
        e.putString(k, audio.optString(k));
      }
      e.commit();
    }
    PersonalAlarm.reschedule(c);
  }
}
