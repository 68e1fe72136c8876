/*
 * Called back with metadata for one AudioItem on a Podcast22965 activity. It fills title and
 * description from the item and artist, album and year from the metadata. It then replaces dialog
 * 3 with dialog 2 and logs a "MediaMetadata" event.
 */
package com.galdevio.radio;

final class MetadataLoadListenerPrimary implements TrackInfoTask.MetadataListener {
    final Podcast22965 podcast;
    final AudioItem item;

    MetadataLoadListenerPrimary(Podcast22965 activity, AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left at earlier values.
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
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
