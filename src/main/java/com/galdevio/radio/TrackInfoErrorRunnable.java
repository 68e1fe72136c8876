/*
 * Shows the track info dialog for an item using only the item's own title and description, with
 * artist, album, year and stream fields blank. It first dismisses dialog 3 and stops the lookup,
 * then logs the event as an AssetFileDescriptor error.
 */
package com.galdevio.radio;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio501008 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio501008 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audio501008.stopTrackInfoLookup(owner);
        // The dialog is prepared before its fields are filled, whereas TrackInfoMetadataListener
        // prepares it after updating the text.
        Audio501008.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio501008.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
