/*
 * Takes the result of a metadata lookup and shows the track info dialog. The dialog combines the
 * item's title and description with the artist, album and year from the metadata, or blanks when
 * no metadata came back.
 */
package com.galdevio.radio;

final class TrackInfoMetadataListener implements TrackInfoTask.MetadataListener {
    final Audio501008 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Audio501008 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata info) {
        owner.removeDialog(3);
        Audio501008.stopTrackInfoLookup(owner);
        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with these three fields set to empty strings
        // instead of null.
        if (null != info) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio501008.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        // Prepared only after the text has been updated.
        Audio501008.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
