/*
 * Rebuilds an AudioCacheMap from the bytes of an app private file on the IntentService worker
 * thread, then reports the outcome as a broadcast. The result intent starts out as the ERROR
 * broadcast and becomes LOADED only after the map is inside it. So every handled intent sends
 * exactly one broadcast, and a null intent sends none.
 */
package com.braveza.love.songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app private file EXTRA_FILENAME, and
 * broadcasts LOADED with it in EXTRA_AUDIO_CACHE, or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final Intent result = new Intent("com.braveza.love.songs.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        final Parcel parcel = Parcel.obtain();
        // A file name with no file behind it makes openFileInput throw FileNotFoundException, an
        // IOException, so that case also ends as ERROR.
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
            // The buffer is sized from the file's length so that readFully takes in the whole
            // saved parcel in one call.
            final byte[] data = new byte[(int) getFileStreamPath(fileName).length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so without this rewind
            // createFromParcel would start reading after the map.
            parcel.setDataPosition(0);
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
            result.setAction("com.braveza.love.songs.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            // A file that is not a saved map ends here too.
            e.printStackTrace();
        } finally {
            // The parcel is recycled on every path, including the failing ones, once the map has
            // been read out of it.
            parcel.recycle();
        }
        sendBroadcast(result);
    }
}
