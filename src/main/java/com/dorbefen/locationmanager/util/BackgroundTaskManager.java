/*
 * Hands out increasing task ids, each backed by its own partial wake lock that stays in the map
 * until stopBackgroundTask removes and releases it. Both methods synchronize on the singleton, so
 * the id counter and the map stay consistent across threads.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the CPU awake, with a partial wake lock, while a background task runs.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /**
     * Holds a wake lock until stopBackgroundTask; returns the task's id.
     */
    public synchronized int startBackgroundTask(Context context) {
        // Pre-increment makes the first id 1, so 0 is never handed out.
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task" + taskId);
        wakeLock.acquire();
        wakeLocks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // An unknown or already stopped id finds nothing in the map and is ignored, and isHeld
        // keeps a lock that is no longer held from being released again.
        PowerManager.WakeLock wakeLock = wakeLocks.remove(taskId);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
