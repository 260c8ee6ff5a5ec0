/*
 * Shows a title and message joined by a newline as one long toast when run; being a Runnable, it
 * can be queued and shown later, as the licence test sees after the main looper idles.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a licence failure to the user.
 */
public class LicenseFailureNotifier implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public LicenseFailureNotifier(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
