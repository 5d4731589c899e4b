/*
 * Saves or deletes one day's record through a caller-supplied `Store`, calling `changed` after
 * every write or delete.
 */
package com.ixtevik.taghvimeshift.data;

import com.ixtevik.taghvimeshift.core.PersianDate;

import java.util.Map;

public final class CardexMutations {
    private CardexMutations() {
    }

    /**
     * Works on a copy, so the caller's record is left as it was. A date that cannot be parsed
     * throws before the store is touched, and a record left empty after normalizing removes the
     * row.
     */
    public static void save(CardexRecord input, Store store) {
        if (input == null) throw new IllegalArgumentException("Cardex is required");
        CardexRecord record = input.copy();
        record.normalizeOperational();
        record.jdn = PersianDate.parse(record.date).toJdn();
        if (record.isEmpty()) store.delete(record.date); else store.write(CardexCodec.sqlValues(record));
        store.changed();
    }

    public static void delete(String date, Store store) {
        store.delete(date);
        store.changed();
    }

    public interface Store {
        void write(Map<String, Object> values);

        void delete(String date);

        void changed();
    }
}
