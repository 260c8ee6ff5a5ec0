package com.dorbefen.locationmanager.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the log entries that TSLog.uploadLog sends: every entry, oldest first.
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }

    /**
     * Returns a new list of every entry, in the order given.
     */
    public <T> List<T> select(List<T> entries) {
        return new ArrayList<T>(entries);
    }
}
