/*
 * Marks one finished download in a cache file and saves it, then reports SAVED or ERROR. The map
 * registered with AudioCacheService is used when there is one, so a screen holding that map sees
 * the change at once; otherwise the file is loaded, changed and saved without being registered.
 */
package com.galdevio.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: records a finished download (KEY at PATH) in the cache named
 * AUDIO_CACHE_FILENAME, which need not be the one in use, and saves that cache. Answers SAVED or
 * ERROR with the request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back too. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
		String fileName = intent.getStringExtra("com.galdevio.radio.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.galdevio.radio.extra.KEY");
		String action = "com.galdevio.radio.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			// An unregistered cache is read from its file; a missing file throws, and the answer
			// becomes ERROR.
			if (cache == null) {
				cache = AudioCacheMap.load(this, fileName);
			}
			// Path, then autoDelete, then status: a statusListener told of DOWNLOADED already
			// finds the entry available with its file name.
			cache.setPath(key, intent.getStringExtra("com.galdevio.radio.extra.PATH"));
			// autoDelete makes isAvailable true and lets eviction delete the file later.
			cache.setAutoDelete(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.save(this, fileName);
		}
		catch (Exception e) {
			e.printStackTrace();
			action = "com.galdevio.radio.AudioCacheUpdater.broadcast.ERROR";
		}
		stopForeground(true);
		Intent localIntent = new Intent(action);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
