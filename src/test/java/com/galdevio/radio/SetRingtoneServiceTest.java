/*
 * Calls SetRingtoneService's onHandleIntent directly on one track of the Audio148944 playlist and
 * checks everything the call leaves behind. There must be a byte-for-byte copy of the asset in the
 * public notifications folder and one media store row for it. The default notification sound must
 * point at that row, and there must be a single RINGTONE_SET broadcast. A small ContentProvider
 * registered under the media store authority records the inserted rows so that they can be
 * inspected.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/** Stands in for the system's media store, which Robolectric lacks: keeps the rows, tells their type. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Inserted rows, in order. A row's id is its index plus one, so the first insert gets id
		 * 1.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() { return true; }
		/**
		 * Appends the new row count to the given URI. For example, the first insert into a media
		 * URI gets that URI with /1, which getType maps back to rows.get(0).
		 */
		public Uri insert(Uri uri, ContentValues row) { rows.add(row); return ContentUris.withAppendedId(uri, rows.size()); }
		/**
		 * Turns the id back into an index: id 1 reads rows.get(0). An id with no row throws
		 * IndexOutOfBoundsException.
		 */
		public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		/**
		 * Queries give no cursor, and updates and deletes touch nothing; only inserts are checked
		 * here.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		public int update(Uri uri, ContentValues row, String where, String[] args) { return 0; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
	}

	/** Started as Audio148944's set-as-sound starts it (Audio148944.setAsRingtoneOrSound), for its bundled theme. */
	@Test
	public void makesAScreensAssetTrackTheNotificationSound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Registered under MediaStore.AUTHORITY, so the service's inserts into media store URIs
		// land in this instance.
		MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		final List<String> heard = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("com.galdevio.radio.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.galdevio.radio.SetRingtoneService.ERROR");
		// An intent matches only if every category it carries is in the filter, so adding this
		// lets broadcasts that carry CATEGORY_DEFAULT through as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		// The screen's playlist, built as its onCreate builds it.
		Playlist playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio148944_track_files,
				R.array.Audio148944_track_titles, R.array.Audio148944_track_descriptions, R.array.Audio148944_track_types).build();
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The track at index 1 is expected to be the one titled "Station theme", whose asset is
		// audio/theme.ogg.
		intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_ITEM", playlist.getItem(1));
		intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.galdevio.radio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// create() runs onCreate. onHandleIntent is then called directly, so the work has finished
		// on the test thread when it returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// A local broadcast sent asynchronously is delivered by a main-looper handler, so the
		// looper is idled before heard is checked.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "theme.ogg");
		try (InputStream asset = app.getAssets().open("audio/theme.ogg")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		ContentValues row = media.rows.get(0);
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Station theme", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		// The default notification sound must be the media URI for the copy's path, with the id
		// the first insert returned, which is 1.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), 1),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		// Exactly one broadcast, RINGTONE_SET, must arrive; an ERROR broadcast would also be
		// recorded here and fail the check.
		assertEquals(Arrays.asList("com.galdevio.radio.SetRingtoneService.RINGTONE_SET"), heard);
	}
}
