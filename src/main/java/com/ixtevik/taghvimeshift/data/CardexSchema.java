/*
 * Defines the cardex table, which holds one row per day keyed by the date text, with note, rest,
 * leave, swap and overtime fields. CREATE builds the full current table for a new database.
 * upgrade brings an older table up to the same column set through the small Store interface,
 * adding only the columns it lacks.
 */
package com.ixtevik.taghvimeshift.data;

public final class CardexSchema {
    public static final int VERSION = 7;

    /**
     * Every column except the key is NOT NULL with a default, so an insert that names only date
     * and jdn still gets empty strings and 0 flags.
     */
    public static final String CREATE =
            "CREATE TABLE cardex ("
                    + "date TEXT PRIMARY KEY, "
                    + "jdn INTEGER NOT NULL, "
                    + "note TEXT NOT NULL DEFAULT '', "
                    + "note_time TEXT NOT NULL DEFAULT '', "
                    + "note_ink TEXT NOT NULL DEFAULT '', "
                    + "rest_enabled INTEGER NOT NULL DEFAULT 0, "
                    + "rest_start TEXT NOT NULL DEFAULT '', "
                    + "rest_end TEXT NOT NULL DEFAULT '', "
                    + "leave_enabled INTEGER NOT NULL DEFAULT 0, "
                    + "leave_start TEXT NOT NULL DEFAULT '', "
                    + "leave_end TEXT NOT NULL DEFAULT '', "
                    + "swap_enabled INTEGER NOT NULL DEFAULT 0, "
                    + "swap_note TEXT NOT NULL DEFAULT '', "
                    + "swap_time TEXT NOT NULL DEFAULT '', "
                    + "overtime_enabled INTEGER NOT NULL DEFAULT 0, "
                    + "overtime_start TEXT NOT NULL DEFAULT '', "
                    + "overtime_end TEXT NOT NULL DEFAULT '', "
                    + "swap_shift_code TEXT NOT NULL DEFAULT '', "
                    + "rest_full_shift INTEGER NOT NULL DEFAULT 0, "
                    + "leave_full_shift INTEGER NOT NULL DEFAULT 0, "
                    + "overtime_shift_code TEXT NOT NULL DEFAULT '', "
                    + "overtime_day_offset INTEGER NOT NULL DEFAULT 99, "
                    + "overtime_type TEXT NOT NULL DEFAULT ''"
                    + ")";

    private CardexSchema() {
    }

    /**
     * Lets upgrade run against any database wrapper: hasColumn is checked first, and exec is
     * called only when a column is missing.
     */
    public interface Store {
        boolean hasColumn(String column);

        void exec(String sql);
    }

    /**
     * Safe to repeat, because each add is skipped when the column exists, so on a current table
     * nothing executes. It never adds date, note, the rest, leave and swap columns or overtime
     * start and end, so it relies on those existing already.
     */
    public static void upgrade(Store store) {
        add(store, "note_ink", "TEXT NOT NULL DEFAULT ''");
        add(store, "swap_shift_code", "TEXT NOT NULL DEFAULT ''");
        add(store, "rest_full_shift", "INTEGER NOT NULL DEFAULT 0");
        add(store, "leave_full_shift", "INTEGER NOT NULL DEFAULT 0");
        add(store, "overtime_shift_code", "TEXT NOT NULL DEFAULT ''");
        add(store, "overtime_day_offset", "INTEGER NOT NULL DEFAULT 99");
        add(store, "overtime_type", "TEXT NOT NULL DEFAULT ''");
    }

    /**
     * SQLite refuses to add a NOT NULL column without a non-null default, so each definition
     * passed here carries its DEFAULT. The column name and definition are spliced into the SQL
     * text as given.
     */
    private static void add(Store store, String column, String definition) {
        if (!store.hasColumn(column)) store.exec("ALTER TABLE cardex ADD COLUMN " + column + " " + definition);
    }
}
