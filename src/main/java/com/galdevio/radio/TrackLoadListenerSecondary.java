/*
 * Listener for one AudioItem on a Podcast22966 activity. A loaded ListenerStats goes with the item
 * to the static onTrackInfoLoaded. Results -3 and -1 store the HTML in lastBadHtml, and other
 * errors are dropped.
 */
package com.galdevio.radio;

final class TrackLoadListenerSecondary implements TrackInfoTask.PlaybackListener {
    final Podcast22966 podcast;
    final AudioItem item;

    TrackLoadListenerSecondary(Podcast22966 activity, AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(ListenerStats track) {
        Podcast22966.onTrackInfoLoaded(podcast, item, track);
    }

    @Override
    public final void onError(String html, int result) {
        if (result == -3 || result == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
