/*
 * Does the same job for a Podcast22966 activity through its static helpers. It clears the pending
 * task and item, writes the title and description, and blanks the other fields. It then resets the
 * scroll and swaps dialog 3 for dialog 2, logging the same analytics event.
 */
package com.galdevio.radio;

final class ErrorInfoRunnableSecondary implements Runnable {
    final Podcast22966 podcast;
    final AudioItem item;

    ErrorInfoRunnableSecondary(Podcast22966 activity, AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast22966.clearTrackInfoTask(podcast);
        Podcast22966.clearPendingItem(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast22966.resetTrackInfoScroll(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
