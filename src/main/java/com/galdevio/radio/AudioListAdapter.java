/*
 * RecyclerView adapter that draws a Playlist, one row per track, reading titles, the current index
 * and playerState from the shared Playlist whenever a row is bound. Clicks and context menu
 * requests are forwarded with the holder's adapter position at the moment of the event, not the
 * position it had when bound. setPlaylist swaps the list and redraws every row.
 */
package com.galdevio.radio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: each shows its track's title; the current track's is
 * bold, with the playback state beside it. A click and a long press are passed on with the row's
 * position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		/** Fills the context menu of the row at position. */
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final ImageView state;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (ImageView) row.findViewById(R.id.row_state);
		}
	}

	final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Changes inside the playlist show only after a notify call; setPlaylist makes one for a swap.
	 */
	Playlist playlist;
	private final int rowLayout;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track of a row, null for a position out of range. */
	public AudioItem getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time; RecyclerView gives NO_POSITION (-1) for a
				// row being removed, and that value is passed on unchanged.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.title.setText(playlist.getItem(position).title);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Only the current row shows a state; every other row is treated as Stopped, which hides
		// its icon.
		AudioService.PlaybackState state = current ? playlist.playerState : AudioService.PlaybackState.Stopped;
		holder.state.setVisibility(state == AudioService.PlaybackState.Stopped ? View.GONE : View.VISIBLE);
		// Preparing and Playing both show the play icon and only Paused shows pause; for example,
		// a current row in Preparing shows a visible play icon.
		holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}
}
