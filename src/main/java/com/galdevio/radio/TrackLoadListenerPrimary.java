/*
 * Listener for one AudioItem on a Podcast22965 activity. A loaded ListenerStats goes with the item
 * to showTrackInfo. On results -3 or -1, the HTML is kept in lastBadHtml; other results are
 * ignored.
 */
package com.galdevio.radio;

final class TrackLoadListenerPrimary implements TrackInfoTask.PlaybackListener {
    final Podcast22965 podcast;
    final AudioItem item;

    TrackLoadListenerPrimary(Podcast22965 activity, AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(ListenerStats track) {
        podcast.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String html, int result) {
        if (result == -3 || result == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
