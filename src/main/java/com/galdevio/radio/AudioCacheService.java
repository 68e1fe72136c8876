/*
 * Keeps one AudioCacheMap of download records as the current cache and coordinates helper services
 * around it: FileDownloader fetches audio, AudioCacheLoader and AudioCacheSaver read and write
 * named caches, and AudioCacheUpdater records finished downloads in a cache other than the current
 * one. Requests arrive as start intents through onStartCommand or as direct calls on the instance
 * returned by onBind. Results come back as local broadcasts, which four inner receivers turn into
 * state changes and re-broadcasts under the AudioCache prefix. Shared state includes the static
 * cacheMap registry, currentCache and currentFileName, the in-flight save and load names,
 * pendingDownloads and foregroundCount. Status changes stamp lastChangeTime, a SAVED result stamps
 * lastSaveTime, and saveIfChanged compares the two.
 */
package com.galdevio.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.galdevio.radio.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Registry of cache maps keyed by file name, shared by every instance in the process. It stays
	 * null until the first registerCache call, so getCache returns null before then.
	 */
	private static Map<String, AudioCacheMap> cacheMap;

	private static final String SHARED_PREFS_NAME = "AudioCacheService";
	private static final String NOTFOUND_PREFIX = "notfound_";
	/**
	 * Passed as the first constructor argument to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	/**
	 * With a live service the save runs directly. Otherwise SAVE_CACHE is sent with
	 * ONLY_IF_CHANGED and no FILENAME, so the started service falls back to its currentFileName
	 * and saves only when hasUnsavedChanges is true.
	 */
	static void saveCache(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		}
		else {
			Intent serviceIntent = new Intent("com.galdevio.radio.AudioCache.action.SAVE_CACHE", null,
					context.getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("com.galdevio.radio.extra.ONLY_IF_CHANGED", true);
			context.startService(serviceIntent);
		}
	}
	/**
	 * A null or empty name is ignored, and a null cache removes the entry, which is how a name is
	 * unregistered. The registry is created lazily here.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if(fileName == null || fileName.length() <= 0) {
			return;
		}
		if (cacheMap == null) {
			cacheMap = new ConcurrentHashMap<>();
		}
		if (cacheMap != null) {
			if (cache != null) {
				cacheMap.put(fileName, cache);
			}
			else {
				cacheMap.remove(fileName);
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before any registration, or for an unknown name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
			return null;
		}
		return cacheMap.get(fileName);
	}
	/**
	 * Reads the flag stored under "notfound_" plus the file name in private preferences. A missing
	 * key reads as false. mergeAndDelete uses this flag to skip caches that were already merged or
	 * that the loader could not find.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return false;
		}

		SharedPreferences prefs =
				context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return false;
		}
		return prefs.getBoolean(NOTFOUND_PREFIX + fileName, false);
	}
	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background, so
	 * an isNotFound call made right afterwards already sees true.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}

		SharedPreferences prefs =
				context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) {
			return;
		}
		edit.putBoolean(NOTFOUND_PREFIX + fileName, true);

		edit.apply();
	}
	/**
	 * The empty string means no named cache yet. setCurrent then merges the unnamed default map
	 * into the new target instead of saving it.
	 */
	private String currentFileName = "";
	/**
	 * Cleared by loadFile when it matches. After any save outcome, the saver receiver loads this
	 * name if it is non-empty.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the save in flight. startSaver drops a second request for the same name, and only
	 * broadcasts carrying this name are accepted.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight. It is null until onCreate sets it to the empty string, and it is
	 * cleared only by a matching loader result or by onDestroy.
	 */
	private String loadingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Starts AudioCacheLoader for the name, and the outcome arrives at AudioCacheLoaderReceiver. A
	 * repeat request for a load still in flight is dropped, because loadingFileName stays set
	 * until a result clears it.
	 */
	final void loadFile(String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (fileName.equals(loadingFileName)) {
			return;
		}
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.galdevio.radio.extra.FILENAME", fileName);

		loadingFileName = fileName;
		startService(loadIntent);
		if (fileName.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs whose downloads this service started or saw begin. The set is replaced by null whenever
	 * it empties, so every reader must check for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Both times come from System.currentTimeMillis and start at zero, so no save is pending until
	 * the first status change or load.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Raised once per startDownload call that gets past the pending check. It is lowered by
	 * releaseForeground when that download ends or is refused.
	 */
	private int foregroundCount;
	/**
	 * One builder on channel "audio_cache" is shared by all downloads and changed in place. Values
	 * set by an earlier call, such as a progress bar from PROGRESS, stay in later builds unless
	 * that call overwrites them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	private void addPending(String fileName) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fileName);
	}
	/**
	 * False for a null URI or when no downloads are pending.
	 */
	final boolean isPending(String fileName) {
		return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
	}
	/**
	 * Attached to every map this service creates or reuses. A successful delete is re-broadcast as
	 * DELETED, and a failed one as ERROR with the path put into the message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fileName, String lastDeletedPath, boolean success) {
			if (success) {
				broadcastDeleted(fileName, lastDeletedPath);
			}
			else {
				broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, lastDeletedPath));
			}
		}
	};
	/**
	 * Optional outside listener, called after the broadcast for each status change.
	 */
	private StatusListener statusListener;
	/**
	 * Every status change reported by the current map stamps lastChangeTime, which makes
	 * hasUnsavedChanges true, and is then broadcast as STATUS_CHANGE.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, state);
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, state);
			}
		}
	};
	/**
	 * Field initializers run in order, so deleteListener, declared above, is already set here.
	 * statusCallback is attached later in onCreate.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Set in onCreate. Every broadcast helper and receiver uses it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Downloads go to the app's own folder on external storage.
		AudioCacheMap.cacheDir = new File(getExternalFilesDir(null), "audio").getPath();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id here has to match the one the
		// builder uses, or download notifications will not show on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel.setLockscreenVisibility(
					Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The EMPTY sentinel is replaced by a fresh map. statusCallback is then attached so that
		// changes are stamped and broadcast.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		currentCache.statusListener = statusCallback;

		// Each receiver is registered at most once, on the in-process LocalBroadcastManager. The
		// filters add CATEGORY_DEFAULT, and the senders also add it to their intents.
		if (downloaderReceiver == null) {
			// Define intent filters
			IntentFilter downloaderReceiverFilter = new IntentFilter("com.galdevio.radio.FileDownloader.broadcast.DOWNLOADED");
			downloaderReceiverFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.DOWNLOADING");
			downloaderReceiverFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.PROGRESS");
			downloaderReceiverFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.CANCELLED");
			downloaderReceiverFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.ERROR");
			downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverReceiverFilter = new IntentFilter("com.galdevio.radio.AudioCacheSaver.broadcast.SAVED");
			saverReceiverFilter.addAction("com.galdevio.radio.AudioCacheSaver.broadcast.CANCELLED");
			saverReceiverFilter.addAction("com.galdevio.radio.AudioCacheSaver.broadcast.ERROR");
			saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
				// A new receiver starts with no save in flight, so an earlier name cannot block
				// the next save.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderReceiverFilter = new IntentFilter("com.galdevio.radio.AudioCacheLoader.broadcast.LOADED");
			loaderReceiverFilter.addAction("com.galdevio.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderReceiverFilter.addAction("com.galdevio.radio.AudioCacheLoader.broadcast.CANCELLED");
			loaderReceiverFilter.addAction("com.galdevio.radio.AudioCacheLoader.broadcast.ERROR");
			loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterReceiverFilter = new IntentFilter("com.galdevio.radio.AudioCacheUpdater.broadcast.SAVED");
			updaterReceiverFilter.addAction("com.galdevio.radio.AudioCacheUpdater.broadcast.CANCELLED");
			updaterReceiverFilter.addAction("com.galdevio.radio.AudioCacheUpdater.broadcast.ERROR");
			updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
			}
		}
	}

	/**
	 * The receivers are removed first, so no late result can change state while the service is
	 * being torn down.
	 */
	@Override
	public void onDestroy() {
		// Unregister broadcast receivers
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFileName has just been cleared, so this save is not dropped as a duplicate, but
		// its SAVED result will no longer reach this instance.
		saveIfChanged();

		// The map may stay in the static registry, so its listeners are detached to drop
		// references to this destroyed service. switchCache attaches them again when the map is
		// reused.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/**
	 * START and SET_ITEM do nothing beyond starting the service. With START_NOT_STICKY the system
	 * does not recreate the service just to resume work that was cut short.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.galdevio.radio.AudioCache.action.START")) {
			// Nothing to do for this action
		} else if (action.equals("com.galdevio.radio.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache name. saveFile always
			// writes currentCache, registering it under whichever name is used.
			if ((fileName == null || fileName.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.galdevio.radio.extra.ONLY_IF_CHANGED", false);
			// The save is forced unless ONLY_IF_CHANGED is set. Example: with lastChangeTime 500
			// and lastSaveTime 700, a request with the flag saves nothing.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(fileName);
			}
		} else if (action.equals("com.galdevio.radio.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			// The loader result is applied only if this name is still currentFileName when LOADED
			// arrives.
			loadFile(fileName);
		}
		else if (action.equals("com.galdevio.radio.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action
		}
		else if (action.equals("com.galdevio.radio.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.galdevio.radio.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.galdevio.radio.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT");

			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.galdevio.radio.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
			deleteDownload(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true makes the system call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * fileName must not be null. For the same name nothing happens. Example: with the current name
	 * empty and two queued downloads, setCurrent("a") merges those two records into the map for
	 * "a", saving nothing. With current name "b", the "b" map is saved first.
	 */
	public final void setCurrent(String fileName) {
		if (fileName.length() <= 0) {
			return;
		}

		boolean savePrevious = true;
		boolean mergeCurrent = false;
		if (currentCache == null) {
			// No current cache
			savePrevious = false;
		}
		else {
			if (fileName.equals(currentFileName)) {
				// Same cache as current
				return;
			}
			if (currentFileName == null || currentFileName.length() <= 0) {
				savePrevious = false;
				mergeCurrent = true;
			}
		}
		if (savePrevious) {
			saveCurrent();
		}
		switchCache(fileName, mergeCurrent);
	}
	/**
	 * A registered map is reused, and its listeners are reattached because onDestroy detaches
	 * them. Otherwise a new map is registered and a load is started, and its data arrives later
	 * through LOADED. When merging, the current entries go into the reused or new map.
	 */
	private void switchCache(String newFileName, boolean loadQueuedCache) {
		// Try to find in cache map
		AudioCacheMap newCache = getCache(newFileName);
		if (newCache != null) {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusCallback;
		}
		if (newCache == null) {
			// create new
			newCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			newCache.statusListener = statusCallback;
			// The merge happens before registration and loading, so the map is already registered
			// under the new name when the load is started.
			if (loadQueuedCache && currentCache != null) {
				newCache.mergeFrom(currentCache);
			}
			registerCache(newFileName, newCache);
			loadFile(newFileName);
		}
		else if (loadQueuedCache) {
			// This skips merging a map into itself, which happens when the loader receiver
			// switches to the map that is already current.
			if (currentCache != null && newCache != currentCache) {
				newCache.mergeFrom(currentCache);
			}
		}
		currentCache = newCache;
		currentFileName = newFileName;
	}

	/**
	 * The map is registered first so it can be found by name through getCache once it is no longer
	 * current.
	 */
	private void saveCurrent() {
		registerCache(currentFileName, currentCache);
		saveFile(currentFileName);
	}
	private void saveFile(String fileName) {
		startSaver(fileName, currentCache);
	}

	/**
	 * lastSaveTime moves only when SAVED arrives, so calls made before then would start the saver
	 * again, but startSaver drops a request that repeats the save in flight.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			long currentTime = System.currentTimeMillis();
			startSaver(currentFileName, currentCache);
		}
	}
	/**
	 * ContextCompat uses startForegroundService from API 26 on, so the started saver is expected
	 * to call startForeground soon after it starts.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0 || map ==null) {
			return;
		}
		if (fileName.equals(savingFileName)) {
			return;
		}
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(fileName, map);
		saveIntent.putExtra("com.galdevio.radio.extra.FILENAME", fileName);

		savingFileName = fileName;

		ContextCompat.startForegroundService(this, saveIntent);
	}
	/**
	 * Each call posts under the same id that PROGRESS updates use, so all downloads share one
	 * notification.
	 */
	private void showForeground(Notification notificationBuilder) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notificationBuilder);
	}
	/**
	 * Clamped at zero so extra completion broadcasts cannot push the count negative. When the last
	 * tracked download ends, any status changes are saved and the shared notification is removed.
	 */
	private void releaseForeground() {
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();

			stopForeground(true);
		}
	}
	/**
	 * Example: a change at 1000 and the last save at 900 gives true; once SAVED arrives at 1200,
	 * it gives false.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}
	@Override
	public final int getProgress(String fromUri){
		if (currentCache != null) {
			return currentCache.getProgress(fromUri);
		}
		// -1 signals that there is no current map.
		return -1;
	}

	public final void setProgress(String fromUri, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(fromUri, progress);
		}
	}

	public final void setProgressWithStatus(String fromUri, int progress, CacheState state) {
		if (currentCache != null) {
			currentCache.setProgressWithStatus(fromUri, progress, state);
		}
	}

	public final void setState(String fromUri, CacheState status) {
		if (currentCache != null) {
			currentCache.setStatus(fromUri, status);
		}
	}
	public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay,
			final PendingIntent autoplayIntent) {
		// A URI already pending returns true before the foreground count is raised, so a repeated
		// request leaves the count balanced.
		if (isPending(fromUri)) {
			return true;
		}
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// Foreground starts before any check, so every early return below must call
		// releaseForeground to keep foregroundCount matched.
		showForeground(notification);

		if (currentCache == null) {
			releaseForeground();
			return false;
		}
		if (fromUri == null || fromUri.length() <= 0) {
			releaseForeground();
			return false;
		}
		// A record that says available while its file is gone falls through and is downloaded
		// again. Example: the entry points at ep1.mp3, the file was deleted, and status goes to
		// QUEUED.
		if (!overwrite && currentCache.isAvailable(fromUri)) {
			String toPath = currentCache.getPath(fromUri);
			File toFile = new File(toPath);
			if (toFile.exists()) {
				currentCache.setStatus(fromUri, CacheState.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				releaseForeground();
				return true;
			}
		}

		if (!StorageUtils.isExternalStorageAvailable()) {
			releaseForeground();
			return false;
		}
		// QUEUED is set before launching so listeners see the state before any DOWNLOADING
		// broadcast.
		currentCache.setStatus(fromUri, CacheState.QUEUED);
		File cacheDir = new File(currentCache.getCacheDir());
		// Make sure cache folder exists
		cacheDir.mkdirs();

		// The temporary path is stored in the record first, so getPath returns it for the TO_PATH
		// extra below.
		String toPath = currentCache.getTempPath(fromUri);
		currentCache.setPath(fromUri, toPath);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.galdevio.radio.extra.TO_PATH", currentCache.getPath(fromUri));
		downloadIntent.putExtra("com.galdevio.radio.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY", autoplay);
		// Result broadcasts carry this name back, and FileDownloaderReceiver compares it with
		// currentFileName to decide whether the download belongs to the current cache.
		downloadIntent.putExtra("com.galdevio.radio.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloadIntent.putExtra("com.galdevio.radio.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// Never overwrite an existing file in the cache
		downloadIntent.putExtra("com.galdevio.radio.extra.OVERWRITE", false);
		// An HTML response is rejected even though the accept header asks for audio.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");

		downloadIntent.putStringArrayListExtra("com.galdevio.radio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(downloadIntent);
		// The URI is marked pending only after the downloader has been started. Its success,
		// cancel or error result removes it and releases foreground.
		addPending(fromUri);
		return true;
	}

	public final void cancelDownload(String fromUri) {
		if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}
		// Only queued or running downloads are cancelled. The outcome arrives as a FileDownloader
		// CANCELLED broadcast.
		CacheState state = currentCache.getStatus(fromUri);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
			Intent cancelIntent = new Intent("com.galdevio.radio.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
			cancelIntent.putExtra("com.galdevio.radio.extra.TIMESTAMP", System.currentTimeMillis());
			cancelIntent.putExtra("com.galdevio.radio.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(cancelIntent);
		}
	}

	/**
	 * Returns true whenever the record is available, even if its path is empty and nothing is
	 * done. Deletion runs in a FileDeleteTask, and its callback updates the record and broadcasts
	 * the result.
	 */
	public final boolean deleteDownload(final String fromUri) {
		if (currentCache == null) {
			return false;
		}
		if (fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if (!StorageUtils.isExternalStorageAvailable()) {
			return false;
		}
		if (currentCache.isAvailable(fromUri)) {
			final String path = currentCache.getPath(fromUri);
			if (path != null && path.length() > 0) {
				File toFile = new File(path);
				if (toFile.exists()) {
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDelete(boolean success) {
							if (success) {
								currentCache.setAutoDelete(fromUri, false);
								currentCache.setStatus(fromUri, CacheState.READY);
								broadcastDeleted(fromUri, path);
							}
							else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					fileDeleteTask.execute(path);
				}
				else {
					currentCache.setAutoDelete(fromUri, false);
					currentCache.setStatus(fromUri, CacheState.READY);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	public final CacheItem getItem(String fromUri){
		if (currentCache != null) {
			return currentCache.getItem(fromUri);
		}
		// An empty item is returned rather than null when there is no current map.
		return CacheItem.empty();
	}
	/**
	 * contains asks the map whether the item is downloaded, while isCached asks whether it is
	 * available. These are two separate checks.
	 */
	public final boolean contains(String fromUri) {
		if (currentCache != null) {
			return currentCache.isDownloaded(fromUri);
		}
		return false;
	}
	public final boolean isCached(String fromUri) {
		if (currentCache != null) {
			return currentCache.isAvailable(fromUri);
		}
		return false;
	}
	/**
	 * Takes a file name, not a URI. It only joins the name to the cache folder and never looks up
	 * a record.
	 */
	public final String getPath(String fileName) {
		if (currentCache != null) {
			return new File(currentCache.getCacheDir(), fileName).getPath();
		}
		return "";
	}
	public final String getFileName(String fromUri) {
		if (currentCache != null) {
			return currentCache.getFileName(fromUri);
		}
		return "";
	}
	@Override
	public final CacheState getStatus(String fromUri) {
		if (currentCache != null) {
			return currentCache.getStatus(fromUri);
		}
		return CacheState.NONE;
	}
	public final String getCacheDirPath() {
		if (currentCache != null) {
			return currentCache.getCacheDir();
		}
		return "";
	}
	/**
	 * No PendingIntent is passed, so a DOWNLOADED result sends no autoplay intent even when
	 * autoplay is true.
	 */
	public final boolean download(final String fromUri, boolean autoplay) {
		return startDownload(fromUri, false, autoplay, null);
	}
	public final void setAutoDelete(String fromUri, boolean autoDelete) {
		if (currentCache != null) {
			currentCache.setAutoDelete(fromUri, autoDelete);
		}
	}
	/**
	 * fileName must not be null. Caches flagged not found and the current cache are skipped. The
	 * loader runs with MERGE_AND_DELETE, and the merge itself happens in AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(String fileName) {
		if (fileName.length() > 0) {
			if (isNotFound(this, fileName)) {
				return;
			}
			if (fileName.equals(currentFileName)) {
				return;
			}

			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.galdevio.radio.extra.FILENAME", fileName);
			loadIntent.putExtra("com.galdevio.radio.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}
	final void broadcastCancelled(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galdevio.radio.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galdevio.radio.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(localIntent);
	}
	/**
	 * The state is sent by its enum name, and state must not be null.
	 */
	private void broadcastStatusChange(String fromUri, CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdevio.radio.extra.STATUS", state.name());
		intent.putExtra("com.galdevio.radio.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galdevio.radio.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galdevio.radio.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(localIntent);
	}
	/**
	 * This form carries only an empty FILE extra, while broadcastErrorMessage carries FROM_URI and
	 * ERROR_MESSAGE, so ERROR listeners must handle both forms.
	 */
	final void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galdevio.radio.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galdevio.radio.extra.FILE", "");
		broadcastManager.sendBroadcast(localIntent);
	}
	final void broadcastErrorMessage(String fromUri, String message) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galdevio.radio.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galdevio.radio.extra.ERROR_MESSAGE", message);
		localIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(localIntent);
	}
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galdevio.radio.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.galdevio.radio.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}
	final void broadcastDownloaded(final String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.galdevio.radio.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}
	private void broadcastAlreadyInCache(final String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.galdevio.radio.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}
	/**
	 * Each outcome is accepted only if its FILENAME matches savingFileName. All three outcomes
	 * clear the in-flight name and start any queued load. Only SAVED moves lastSaveTime, so after
	 * a cancel or an error the changes still count as unsaved, and the next saveIfChanged tries
	 * again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galdevio.radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");

				if (fileName == null || !fileName.equals(savingFileName)) {
					// Not expecting this
					return;
				}
				lastSaveTime = System.currentTimeMillis();

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.galdevio.radio.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.galdevio.radio.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(savedIntent);
				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0) {
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
			else if ("com.galdevio.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");

				if (fileName == null || !fileName.equals(savingFileName)) {
					// Not expecting this
					return;
				}
				broadcastCancelled(fileName);
				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0) {
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
			else if ("com.galdevio.radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");

				if (fileName == null || !fileName.equals(savingFileName)) {
					// Not expecting this
					return;
				}
				broadcastError();
				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0) {
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}

		}
	}
	/**
	 * Handles results from AudioCacheLoader. Loads started by mergeAndDelete never set
	 * loadingFileName, so their FILE_NOT_FOUND and ERROR results skip the in-flight name check.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galdevio.radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0) {
					return;
				}
				boolean mergeAndDelete = intent.getBooleanExtra("com.galdevio.radio.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					boolean merged = false;
					// The current cache entries go into the loaded map, which becomes currentCache
					// under the unchanged currentFileName. The loaded file is then deleted from
					// the app's private files folder and flagged not found, and its name is
					// dropped from the registry so it is not merged again.
					if (fileName!= null && fileName.length() > 0 &&
							!fileName.equals(currentFileName)) {

						// Merge the current cache into the loaded one, then delete the loaded file
						AudioCacheMap newCache = getCache(fileName);
						if (newCache != null) {
							newCache.deleteListener = deleteListener;
							newCache.statusListener = statusCallback;
							if (newCache != currentCache && currentCache != null) {
								newCache.mergeFrom(currentCache);
							}
							currentCache = newCache;
							registerCache(currentFileName, currentCache);
							File file = getFileStreamPath(fileName);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDelete(boolean success) {
										// Result is ignored
									}
								});
								fileDeleteTask.execute(path);
							}
							markNotFound(AudioCacheService.this, fileName);
							if (fileName != null && fileName.length() > 0 && cacheMap != null) {
								cacheMap.remove(fileName);
							}
							merged = true;
						}
					}
					// A loaded name with no registered map merges nothing and sends no LOADED
					// broadcast.
					if (merged) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				}
				else if (fileName.equals(currentFileName)) {
					switchCache(fileName, true);
					if (fileName.equals(queuedFileName)) {
						queuedFileName = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					loadingFileName = "";
				}

			}
			else if ("com.galdevio.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");

				if (fileName == null || !fileName.equals(loadingFileName)) {
					// Not expecting this
					return;
				}
				broadcastCancelled(fileName);
				loadingFileName = "";
			}
			else if ("com.galdevio.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.galdevio.radio.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// The flag stops later mergeAndDelete calls for this name from starting the
					// loader again.
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if (fileName == null || !fileName.equals(loadingFileName)) {
						// Not expecting this
						return;
					}
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.galdevio.radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.galdevio.radio.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (fileName == null || !fileName.equals(loadingFileName)) {
						// Not expecting this
						return;
					}
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	/**
	 * isCurrentDownload is true when the broadcast carries the current cache name. Other downloads
	 * are handled only if the current map already reports the URI as downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String itemFileName = intent.getStringExtra("com.galdevio.radio.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentDownload = itemFileName != null && itemFileName.equals(currentFileName);

			// download has started
			if ("com.galdevio.radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// Ignore downloads that belong to another cache
				if (!isCurrentDownload && !currentCache.isDownloaded(fromUri)) {
					return;
				}
				String path = intent.getStringExtra("com.galdevio.radio.extra.TO_PATH");
				currentCache.setStatus(fromUri, CacheState.DOWNLOADING);
				addPending(fromUri);
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.galdevio.radio.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.galdevio.radio.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(downloadingIntent);
			}
			// download has succeeded
			else if ("com.galdevio.radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (isCurrentDownload || currentCache.isDownloaded(fromUri)) {
					String path = intent.getStringExtra("com.galdevio.radio.extra.TO_PATH");
					currentCache.setAutoDelete(fromUri, true);
					currentCache.setStatus(fromUri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.galdevio.radio.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
								// The autoplay intent is no longer valid; ignore it
							}
						}
					}
					// This is computed before the URI leaves pendingDownloads, because isPending
					// would return false afterwards and the foreground count would never be
					// released.
					boolean updateForeground = isCurrentDownload || isPending(fromUri);

					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, path);
					if (updateForeground) {
						releaseForeground();
					}
				}
				// A download tagged for another cache goes to AudioCacheUpdater, which records it
				// there. When the current map also has the URI, both this branch and the one above
				// run.
				if (!isCurrentDownload) {
					String path = intent.getStringExtra("com.galdevio.radio.extra.TO_PATH");
					if (itemFileName != null && !itemFileName.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							path != null && !path.isEmpty()) {
						// Let the updater record the download in the cache it belongs to
						Intent updaterIntent = new Intent("com.galdevio.radio.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);

						if (intent != null) {
							// Pass along any extras in the intent
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.galdevio.radio.extra.AUDIO_CACHE_FILENAME", itemFileName);
						updaterIntent.putExtra("com.galdevio.radio.extra.KEY", fromUri);
						updaterIntent.putExtra("com.galdevio.radio.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			else if ("com.galdevio.radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// Ignore downloads that belong to another cache
				if (!isCurrentDownload && !currentCache.isDownloaded(fromUri)) {
					return;
				}
				long progressBytes = intent.getLongExtra("com.galdevio.radio.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.galdevio.radio.extra.TOTAL_BYTES", 0);
				String destinationPath = intent.getStringExtra("com.galdevio.radio.extra.TO_PATH");
				String fileName = "";
				if (destinationPath != null) {
					// Strip the directory part of the path
					int slashIndex = destinationPath.lastIndexOf('/');
					if (slashIndex < 0) {
						slashIndex = destinationPath.lastIndexOf('\\');
					}
					if (slashIndex >= 0) {
						fileName = destinationPath.substring(slashIndex + 1);
					} else {
						fileName = destinationPath;
					}
				}
				// With a total of 0 bytes, the call becomes setProgress(0, 0, false), which shows
				// no progress bar.
				Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.galdevio.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// Ignore downloads that belong to another cache
				if (!isCurrentDownload && !currentCache.isDownloaded(fromUri)) {
					return;
				}
				// Status is set before the pending check, so a download the current map knows
				// about is marked cancelled even if this instance did not start it.
				currentCache.setStatus(fromUri, CacheState.CANCELLED);
				if (!isCurrentDownload && !isPending(fromUri)) {
					// Not expecting this
					return;
				}

				// Remove from pending and save cache changes
				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				releaseForeground();
			}
			else if ("com.galdevio.radio.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// Ignore downloads that belong to another cache
				if (!isCurrentDownload && !currentCache.isDownloaded(fromUri)) {
					return;
				}
				currentCache.setStatus(fromUri, CacheState.ERROR);
				// A non-empty message is forwarded with the URI. Otherwise the generic ERROR
				// broadcast with only an empty FILE extra is sent.
				String errorMessage = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.galdevio.radio.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
					errorIntent.putExtra("com.galdevio.radio.extra.ERROR_MESSAGE", errorMessage);
					broadcastManager.sendBroadcast(errorIntent);
				} else {
					broadcastError();
				}
				// Only downloads this cache started or tracks release foreground, which keeps
				// foregroundCount matched to startDownload calls.
				if (!isCurrentDownload && !isPending(fromUri)) {
					// Not expecting this
					return;
				}

				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				releaseForeground();
			}
		}
	}
	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache. Each result
	 * releases foreground only if its KEY is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// downloaded item saved to its cache
			if ("com.galdevio.radio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galdevio.radio.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				String path = intent.getStringExtra("com.galdevio.radio.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.galdevio.radio.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e) {
							// The autoplay intent is no longer valid; ignore it
						}
					}
				}

				// A download that was already released still gets its DOWNLOADED broadcast, but
				// the foreground count is not lowered a second time.
				if (!isPending(fromUri)) {
					broadcastDownloaded(fromUri, path);
					return;
				}

				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}

				broadcastDownloaded(fromUri, path);
				releaseForeground();
			}
			else if ("com.galdevio.radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galdevio.radio.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (!isPending(fromUri)) {
					// Not expecting this
					return;
				}

				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				// The cancelled update still counts as the end of the pending download, so
				// foreground is released.
				releaseForeground();
			}
			else if ("com.galdevio.radio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.galdevio.radio.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (!isPending(fromUri)) {
					// Not expecting this
					return;
				}

				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				// An update error ends the pending download, just as a cancel does, and broadcasts
				// nothing.
				releaseForeground();

			}
		}
	}
}
