/*
 * Sends every message to android.util.Log under one tag and also keeps a timestamped line in a
 * static list that all callers share and that is guarded by locking on the list. keep prunes
 * entries past maxHistory days each time it adds one. uploadLog copies the kept lines under the
 * lock and posts them on BackgroundGeolocation's executor. error, warn, header and boxRow only
 * format strings that callers pass to the logger.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * The library's log: each entry goes to android.util.Log and, while at or under the log level, is kept
 * for uploadLog as long as the process lives and for at most maxHistory days. Level 0 keeps none.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;
    /**
     * 86,400,000 ms, held as a long so that maxHistory * DAY_MS is computed in long arithmetic.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    private static final String RULE = "═══════════════════════════════════════════════════════════";

    public static final Logger logger = new Logger();

    private static final List<Entry> entries = new ArrayList<Entry>();
    private static int logLevel = LOG_LEVEL_VERBOSE;
    private static int maxHistory = 3;

    private static class Entry {
        final long time;
        final String line;

        Entry(long time, String line) {
            this.time = time;
            this.line = line;
        }
    }

    public static class Logger {
        public void error(String message) {
            error(message, null);
        }

        public void error(String message, Throwable error) {
            Log.e(TAG, message, error);
            keep(LOG_LEVEL_ERROR, "ERROR", message, error);
        }

        public void warn(String message) {
            Log.w(TAG, message);
            keep(LOG_LEVEL_WARNING, "WARN", message, null);
        }

        public void info(String message) {
            Log.i(TAG, message);
            keep(LOG_LEVEL_INFO, "INFO", message, null);
        }

        public void debug(String message) {
            debug(message, null);
        }

        public void debug(String message, Throwable error) {
            Log.d(TAG, message, error);
            keep(LOG_LEVEL_DEBUG, "DEBUG", message, error);
        }
    }

    private static void keep(int level, String label, String message, Throwable error) {
        // Levels run from 1 (error) to 5 (verbose); with logLevel 3, debug (4) is dropped while
        // error, warn and info are kept.
        if (level > logLevel) {
            return;
        }
        long now = System.currentTimeMillis();
        // The line is the ISO-8601 instant, the label and the message; for
        // logger.error(TSLog.error("x")) it ends in "ERROR [ERROR] x".
        String line = Instant.ofEpochMilli(now) + " " + label + " " + message;
        if (error != null) {
            line += "\n" + Log.getStackTraceString(error);
        }
        // uploadLog and destroyLog take the same lock.
        synchronized (entries) {
            entries.add(new Entry(now, line));
            Iterator<Entry> it = entries.iterator();
            // Pruning walks from the oldest entry and stops at the first one inside the window.
            // With maxHistory 3 the cutoff is now minus 259,200,000 ms; while maxHistory is 0 or
            // more, the entry just added is never removed.
            while (it.hasNext() && it.next().time < now - maxHistory * DAY_MS) {
                it.remove();
            }
        }
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    public static String error(String message) {
        return "[ERROR] " + message;
    }

    public static String warn(String message) {
        return "[WARNING] " + message;
    }

    public static String header(String title) {
        // Example: header("Sync") gives a newline, then ╔ plus the rule, ║ Sync, and ╠ plus the
        // rule, each on its own line.
        return "\n╔" + RULE + "\n║ " + title + "\n╠" + RULE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /**
     * POSTs the entries that the query selects to url, as a JSON array of lines.
     */
    public static void uploadLog(Context context, final String url, SQLQuery query, final TSCallback callback) {
        // Lines are copied on the caller's thread under the lock, so entries logged after this
        // call are not sent; with SQLQuery as it stands, every kept entry is selected.
        final JSONArray lines = new JSONArray();
        synchronized (entries) {
            for (Entry entry : query.select(entries)) {
                lines.put(entry.line);
            }
        }
        // Runs after any sync already queued on the single-thread executor, and the callback is
        // called on that thread.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BackgroundGeolocation.post(url, lines.toString());
                    callback.onSuccess();
                } catch (IOException e) {
                    callback.onFailure(e.toString());
                }
            }
        });
    }

    public static void destroyLog() {
        synchronized (entries) {
            entries.clear();
        }
    }
}
