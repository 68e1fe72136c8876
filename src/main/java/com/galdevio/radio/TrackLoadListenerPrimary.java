package com.galdevio.radio;

/**
 * Listener for the first podcast screen's track load. A loaded track is handed to the activity's
 * showTrackInfo.
 */
final class TrackLoadListenerPrimary implements MediaTrackLoader.PlaybackListener {
    final Podcast22965 podcast;
    final AudioItem item;

    TrackLoadListenerPrimary(Podcast22965 activity, AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(MediaTrack track) {
        Podcast22965.showTrackInfo(podcast, item, track);
    }

    @Override
    public final void onLoadResult(String html, int result) {
        if (result == -3 || result == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
