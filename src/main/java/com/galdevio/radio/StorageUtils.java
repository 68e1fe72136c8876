/*
 * Answers two questions about external storage from one Environment state string. Reading also
 * accepts a read-only mount, while downloading and deleting need a full read-write mount.
 */
package com.galdevio.radio;

import android.os.Environment;

/** Whether the external storage that holds the downloads can be used. */
public class StorageUtils {
	/** Downloaded files can be read: the storage is mounted, perhaps read-only. */
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** Files can be downloaded and deleted: the storage is mounted for writing. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
