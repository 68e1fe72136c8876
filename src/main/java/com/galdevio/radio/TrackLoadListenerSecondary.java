package com.galdevio.radio;

/**
 * Listener for the second podcast screen's track load. A loaded track is handed to the activity's
 * showTrackInfo.
 */
final class TrackLoadListenerSecondary implements MediaTrackLoader.PlaybackListener {
    final Podcast22966 podcast;
    final AudioItem item;

    TrackLoadListenerSecondary(Podcast22966 activity, AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(MediaTrack track) {
        Podcast22966.showTrackInfo(podcast, item, track);
    }

    @Override
    public final void onLoadResult(String html, int result) {
        if (result == -3 || result == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
