/*
 * Downloads one URL to a file per queued intent on the IntentService worker thread, and reports
 * each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) that
 * carries the request's own extras. onHandleIntent reads the extras and calls downloadFile, which
 * holds a Wi-Fi lock, opens the connection and streams the body through a
 * DownloadProgressListener. Cancel intents are acted on at once in onStartCommand on the main
 * thread. It sets the shared volatile flags, which the worker sees through onProgress's return
 * value and after downloadFile returns. broadcastManager is set in onCreate, before any broadcast
 * is sent.
 */
package com.galdevio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written from the main thread (onStartCommand, onDestroy) and read by the worker, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Identify the running request, so that a cancel can be matched against it.
	 */
	private volatile long requestTimestamp;
	private volatile String sourceUri;
	LocalBroadcastManager broadcastManager;
	/**
	 * Listener of the latest download, kept so that a cancel or onDestroy can flag it.
	 */
	DownloadProgressListener listener;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns the target file, or the existing file untouched when overwrite is false and it
	 * already exists. Returns null after an ERROR broadcast when an IOException occurs. When path
	 * is a directory, the file name is guessed from the URL.
	 */
	private File downloadFile(String spec, String path, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent originalIntent) {
		File file = null;
	    
	    if (spec != null && path != null) {
	        file = new File(path);
	        if (file.isDirectory()) {
	            String filename = URLUtil.guessFileName(spec, null, null);
	            if (filename == null) {
	    	        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
	            }
	            file = new File(file, filename);
	        }
	        
	        // No network access here; onHandleIntent then reports DOWNLOADED for the existing
	        // file.
	        if ((!overwrite) && file.exists()) {
	            return file;
	        }
	        
	        WifiManager.WifiLock wifiLock = null;
	        wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,"Radio-FileDownloader");
	        try {
		        if (wifiLock != null) {
	    	    	// Not reference-counted, so the single release in the finally block frees it.
	    	    	wifiLock.setReferenceCounted(false);
	    	    	try {
	    	        	wifiLock.acquire();
	    	   	    }
	    	   	    catch (UnsupportedOperationException ex) {
	    	   	    	ex.printStackTrace();
	    	   	    }
		        }
		        
		        String toPath = file.getAbsolutePath();
		        
				// Sent before the connection is opened, so receivers see it even when the request
				// then fails.
				Intent localIntent = new Intent();
				localIntent.setAction("com.galdevio.radio.FileDownloader.broadcast.DOWNLOADING");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        if (originalIntent != null) {
		        	Bundle extras = originalIntent.getExtras();
		        	if (extras != null) {
		        		localIntent.putExtras(extras);
		        	}
		        }
		        localIntent.putExtra("com.galdevio.radio.extra.FROM_URI", spec);
		        localIntent.putExtra("com.galdevio.radio.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(localIntent);
				
				// The listener gets a copy of the request intent so each PROGRESS broadcast can
				// echo its extras.
				listener = new DownloadProgressListener(spec, new Intent(originalIntent));
				if (spec == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				// A null connection is treated below as not found.
				HttpURLConnection connection = HttpUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					// A content type that matches the unacceptable list ends as an ERROR through
					// the catch below, since FileNotFoundException is an IOException.
					if (unacceptableContentTypes != null && HttpUtils.matchesContentType(connection, unacceptableContentTypes)) {
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpUtils.download(connection, file, listener);
				} else {
					throw new FileNotFoundException(spec);
				}
	        }
	        catch (IOException ex) {
	        	ex.printStackTrace();
	        	file = null;
	        	broadcastError(spec, ex.getMessage(), originalIntent);
	        }
	        finally {
		        // isHeld avoids releasing a lock whose acquire failed.
		        if (wifiLock != null && wifiLock.isHeld()) {
			        wifiLock.release();
		        }
	        }
	    }
	    
	    return file;
	}
    
    /**
     * The request's extras are copied first, so the FROM_URI put afterwards replaces any the
     * request carried.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galdevio.radio.FileDownloader.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
        	Bundle extras = originalIntent.getExtras();
        	if (extras != null) {
        		localIntent.putExtras(extras);
        	}
        }
        localIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(localIntent);
    }
    
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galdevio.radio.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
        	Bundle extras = originalIntent.getExtras();
        	if (extras != null) {
        		localIntent.putExtras(extras);
        	}
        }
        localIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.galdevio.radio.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(localIntent);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stops a running download at its next progress callback.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; its queued copy has nothing left to do.
		if ("com.galdevio.radio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Reset for each request so an earlier cancel does not stop this one.
		cancelled = false;
		sourceUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
		// Defaults to 0, which turns off the age check in onStartCommand.
		requestTimestamp = intent.getLongExtra("com.galdevio.radio.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.galdevio.radio.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.galdevio.radio.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.galdevio.radio.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.galdevio.radio.extra.OVERWRITE", true);
		
		// A missing source or target is reported as ERROR with no download attempt.
		if (sourceUri == null || toPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableContentTypes, overwrite, intent);
		
		// Checked before the file, so a cancelled download reports CANCELLED even if downloadFile
		// returned a file.
		if (cancelled) {
			broadcastCancelled(sourceUri, intent);
			return;
		}
		
		// A null file means an ERROR was already broadcast.
		if (file != null) {
			String fromUri = sourceUri;
			String finalPath = file.getAbsolutePath();
			
			Intent localIntent = new Intent();
			localIntent.setAction("com.galdevio.radio.FileDownloader.broadcast.DOWNLOADED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        if (intent != null) {
	        	Bundle extras = intent.getExtras();
	        	if (extras != null) {
	        		localIntent.putExtras(extras);
	        	}
	        }
	        localIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
	        localIntent.putExtra("com.galdevio.radio.extra.TO_PATH", finalPath);
			broadcastManager.sendBroadcast(localIntent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.galdevio.radio.FileDownloader.action.CANCEL")) {
				final String onUrl = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.galdevio.radio.extra.TIMESTAMP", 0L);
				// For example, a request timestamp of 1000 and a cancel timestamp of 900 gives
				// false, so an older cancel cannot stop a newer request; 0 on either side skips
				// the check.
				final boolean timestampOk = (timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp);
				// A cancel without FROM_URI stops whatever is running; otherwise its URI must be
				// non-empty and equal sourceUri.
				if (onUrl == null || (onUrl.length() > 0 && onUrl.equals(sourceUri) && timestampOk)) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					broadcastCancelled(sourceUri, intent);
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Turns HttpUtils.download callbacks into PROGRESS broadcasts and passes the cancel flag back
	 * to it.
	 */
	final class DownloadProgressListener implements HttpUtils.ProgressListener {
		DownloadProgressListener(String sourceUri, Intent originalIntent) {
			this.sourceUri = sourceUri;
			this.originalIntent = originalIntent;
		}
		private String sourceUri;
		private Intent originalIntent;
		boolean cancelled;
		private long totalBytes;
		
		/**
		 * For example, 100,000,000 total bytes gives 5,000,000, while 10,000,000 gives 500,000, so
		 * the 2,097,152 minimum applies; totalBytes is 0 until setTotalBytes is called, which also
		 * gives the minimum.
		 */
		@Override
		public final int bufferSize() {
			// 5% of total, minimum = 2MB
			return Math.max((int)(0.05d * (double)totalBytes), 2097152);
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more PROGRESS broadcasts are sent; the flag is returned to the
			// caller of onProgress.
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(
					sourceUri,
					progressBytes,
					totalBytes,
					originalIntent
				);
			}
			
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
	
	/**
	 * totalBytes is the value setTotalBytes last stored, or 0 if it was never called.
	 */
	private void broadcastProgress(String fromUri, long totalReadBytes, long totalBytes, Intent originalIntent) {
	    Intent localIntent = new Intent();
	    localIntent.setAction("com.galdevio.radio.FileDownloader.broadcast.PROGRESS");
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // if original intent was sent, pass along same extras back to broadcast listener
	    if (originalIntent != null) {
	    	Bundle extras = originalIntent.getExtras();
	    	if (extras != null) {
	    		localIntent.putExtras(extras);
	    	}
	    }
	    localIntent.putExtra("com.galdevio.radio.extra.FROM_URI", fromUri);
	    localIntent.putExtra("com.galdevio.radio.extra.PROGRESS_BYTES", totalReadBytes);
	    localIntent.putExtra("com.galdevio.radio.extra.TOTAL_BYTES", totalBytes);
	    
	    // Broadcasts the Intent containing the download's progress
	    broadcastManager.sendBroadcast(localIntent);
	}
}
