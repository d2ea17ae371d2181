/*
 * Keeps one SoundPool and a cache from asset path to sound id. init replaces any earlier pool and
 * empties the cache, LoadSoundEffect loads each path once and returns its id, and PlayEffect plays
 * an id. init must come first, because the other two use the context and pool it sets.
 */
package com.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Plays the short effects from the app's assets through one SoundPool. Each asset path is loaded
 * once and its sound id reused.
 */
public class SoundManager {
    private static Context context;
    private static SoundPool soundPool;
    private static HashMap<String, Integer> sounds = new HashMap<String, Integer>();

    public static void init(Context c) {
        if (soundPool != null) {
            soundPool.release();
        }
        context = c.getApplicationContext();
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        sounds.clear();
    }

    public static int LoadSoundEffect(String path) {
        Integer id = sounds.get(path);
        if (id == null) {
            try {
                AssetFileDescriptor afd = context.getAssets().openFd(path);
                id = soundPool.load(afd, 1);
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed open or load returns 0 and caches nothing, so the next call tries the
                // path again.
                return 0;
            }
            sounds.put(path, id);
        }
        return id;
    }

    public static void PlayEffect(int id, boolean loop) {
        // loop true passes a loop count of -1, which repeats until stopped; false plays once.
        soundPool.play(id, 1, 1, 1, loop ? -1 : 0, 1);
    }
}
