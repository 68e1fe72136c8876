/*
 * IntentService that loads a cache index off the main thread: it reads FILENAME, builds the map
 * with AudioCacheMap.load, registers it with AudioCacheService and reports the outcome by local
 * broadcast.
 */
package com.galdevio.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache index file for AudioCacheService and registers it under its name, then answers
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
		String action = "com.galdevio.radio.AudioCacheLoader.broadcast.LOADED";
		try {
			// When loading throws, nothing is registered under the name.
			AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException has to be caught before the general Exception, since it is a
			// subclass of it; a missing file gets its own answer rather than ERROR.
			action = "com.galdevio.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (Exception e) {
			e.printStackTrace();
			action = "com.galdevio.radio.AudioCacheLoader.broadcast.ERROR";
		}
		Intent localIntent = new Intent(action);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are copied back, so the receiver gets FILENAME and anything
		// else it sent.
		localIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
