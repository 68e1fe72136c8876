/*
 * Handles one request per intent on the IntentService worker thread. The intent carries the
 * AudioItem, an optional asset folder and a RingtoneManager type. Any IOException or
 * RuntimeException at any step switches the reply to ERROR, and the reply always goes out as a
 * local broadcast with the DEFAULT category.
 */
package com.galdevio.radio;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its audio to
 * the shared folder of that kind of sound, registers the copy with the media store and makes it
 * the default, then broadcasts RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.galdevio.radio.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means TYPE_RINGTONE, and any type other than ALARM or NOTIFICATION also
		// uses the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = PREFIX + "RINGTONE_SET";
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// If the folder cannot be made, the failure shows up as an IOException when the output
			// file is opened.
			dir.mkdirs();
			// The copy takes the last path segment of the item's URI as its name, so an existing
			// file of that name is overwritten.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// With an asset folder, the path is relative to it: folder "a" and uri "b.mp3" open
			// "a/b.mp3". A local file opens by path, and anything else opens as a URL.
			try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
					: item.isLocalFile() ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
				 OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			// DATA ties the media store row to the copy's path. The MIME type comes from the file
			// extension and can be null when the extension is unknown.
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			Uri uri = getContentResolver().insert(contentUri, values);
			// When insert gives no URI, the row is looked up by file path and then updated with
			// these values.
			if (uri == null) {
				try (Cursor c = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
						MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
					if (c == null || !c.moveToFirst())
						throw new IOException("Media store entry not found");
					uri = ContentUris.withAppendedId(contentUri, c.getLong(0));
				}
				getContentResolver().update(uri, values, null, null);
			}
			// Only the default of the chosen type changes.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			result = PREFIX + "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
