/*
 * Plain holder of one stats reading; the shared EMPTY instance has all counts 0 and an empty
 * title, so a real reading that happens to be all zero is still not taken for none.
 */
package com.galdevio.radio;

/** A stream server's listener stats, as its SHOUTcast /7.html gives them. */
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats();

	public int currentListeners;
	/** Not 0 while the server has a source on the air. */
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** In kbit/s. */
	public int bitrate;
	/**
	 * Package-private: only code in this package sets the title, while the counts are public.
	 */
	String songTitle = "";

	/** The stats that stand for none; the screens compare with it by identity. */
	public static ListenerStats empty() {
		return EMPTY;
	}

	/** The song on the air; "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
