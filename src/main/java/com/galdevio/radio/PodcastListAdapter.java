/*
 * Binds each playlist row as AudioListAdapter does, then fills a status label and an elapsed-time
 * label using the row's URI and the audio cache. setCache swaps the cache and redraws every row;
 * while the cache is null, both labels stay blank.
 */
package com.galdevio.radio;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

/**
 * The rows of a podcast screen's playlist: those of AudioListAdapter, with each episode's state in
 * the audio cache and its saved play position.
 */
public class PodcastListAdapter extends AudioListAdapter {

	/**
	 * These add nothing to the base listener types.
	 */
	public interface OnRowClickListener extends ItemClickListener {
	}

	public interface OnRowContextListener extends ContextMenuListener {
	}

	private AudioCacheApi cache;

	/** The cache may be null until the screen is bound to it. */
	public PodcastListAdapter(Context context, OnRowClickListener clickListener, OnRowContextListener menuListener, Playlist playlist, AudioCacheApi cache, int rowLayout) {
		super(context, clickListener, menuListener, playlist, rowLayout);
		this.cache = cache;
	}

	/** The cache the rows read; null when the screen lost it. */
	public void setCache(AudioCacheApi cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		String uri = playlist.getUri(position);
		// Progress is in milliseconds, and formatElapsedTime takes seconds: 95000 becomes 95,
		// shown as 01:35. A progress of 0 leaves the label empty.
		int progress = cache != null ? cache.getProgress(uri) : 0;
		((TextView) holder.itemView.findViewById(R.id.row_status)).setText(cache != null ? cache.getStatus(uri).getLabel(context) : "");
		((TextView) holder.itemView.findViewById(R.id.row_progress)).setText(progress > 0 ? DateUtils.formatElapsedTime(progress / 1000) : "");
	}
}
