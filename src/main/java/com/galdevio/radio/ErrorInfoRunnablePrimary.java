/*
 * Fills a Podcast22965 activity's track-info fields from one AudioItem, using only its title and
 * description and blanking artist, album, year and shoutcast. It then replaces dialog 3 with
 * dialog 2 and logs an analytics event labelled "Error (AssetFileDescriptor)".
 */
package com.galdevio.radio;

final class ErrorInfoRunnablePrimary implements Runnable {
    final Podcast22965 podcast;
    final AudioItem item;

    ErrorInfoRunnablePrimary(Podcast22965 activity, AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // The dialog is prepared before the fields are written, so only updateTrackInfo sees the
        // new values.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
