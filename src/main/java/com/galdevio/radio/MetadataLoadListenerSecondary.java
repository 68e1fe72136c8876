package com.galdevio.radio;

/**
 * Shows dialog 2 with the loaded metadata for one item, after closing dialog 3.
 */
final class MetadataLoadListenerSecondary implements TrackInfoTask.MetadataListener {
    final Podcast22966 podcast;
    final AudioItem item;

    MetadataLoadListenerSecondary(Podcast22966 activity, AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        podcast.removeDialog(3);
        // Ends the look-up before this item's values are written.
        Podcast22966.clearTrackInfoTask(podcast);
        podcast.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, never null.
        if (meta != null) {
            podcast.trackInfoArtist = meta.artist;
            podcast.trackInfoAlbum = meta.album;
            podcast.trackInfoYear = meta.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The fields must all be set before resetTrackInfoScroll, and showingTrackInfo before the
        // dialog is prepared and shown.
        Podcast22966.resetTrackInfoScroll(podcast);
        podcast.showingTrackInfo = true;
        Podcast22966.clearPendingItem(podcast);
        podcast.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
