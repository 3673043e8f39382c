/*
 * A background IntentService flattens a cache into Parcel bytes, stores them in a private file,
 * and reports the outcome with one broadcast carrying the file name.
 */
package com.braveza.love.songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE, as its parcel, to the app private file
 * EXTRA_FILENAME, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call early, so nothing is written and no broadcast is sent.
        if (intent == null) return;
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // The action starts as ERROR, so an IOException leaves it there; only a completed write
        // switches it to SAVED.
        final Intent result = new Intent("com.braveza.love.songs.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        final Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            result.setAction("com.braveza.love.songs.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // Recycling in finally returns the pooled Parcel whether or not the write succeeded.
            parcel.recycle();
        }
        sendBroadcast(result);
    }
}
