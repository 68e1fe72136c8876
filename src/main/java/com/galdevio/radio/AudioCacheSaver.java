/*
 * IntentService that writes a registered AudioCacheMap to the app's private files while a
 * foreground notification is shown, then reports SAVED or ERROR by local broadcast. The map must
 * already be registered with AudioCacheService under the same FILENAME.
 */
package com.galdevio.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under FILENAME to that file, then answers
 * SAVED or ERROR with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The notification is shown only for the length of the write; stopForeground(true) below
		// removes it.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
		String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
		String action = "com.galdevio.radio.AudioCacheSaver.broadcast.SAVED";
		try {
			AudioCacheService.getCache(fileName).save(this, fileName);
		}
		catch (IOException e) {
			// Only IOException turns the answer into ERROR.
			e.printStackTrace();
			action = "com.galdevio.radio.AudioCacheSaver.broadcast.ERROR";
		}
		stopForeground(true);
		Intent localIntent = new Intent(action);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader, only FILENAME is sent back, not the whole request.
		localIntent.putExtra("com.galdevio.radio.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
