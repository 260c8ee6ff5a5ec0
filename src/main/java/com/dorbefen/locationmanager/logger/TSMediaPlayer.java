/*
 * Looks up a raw sound resource by name and plays it once through a shared singleton, releasing
 * each player when its sound ends.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's debug sounds.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    /**
     * Plays the app's raw sound of that name, where one exists.
     */
    public void debug(Context context, String name) {
        int sound = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name, so an unknown name plays
        // nothing.
        if (sound == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, sound);
        if (player != null) {
            // The method keeps no reference to the player, so the completion listener is what
            // frees it once playback finishes.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }
}
