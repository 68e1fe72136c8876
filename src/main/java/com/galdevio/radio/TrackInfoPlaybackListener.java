/*
 * Passes the outcome of a stream lookup to the owner: a loaded track is shown through
 * showStreamTrackInfo, and after an error the returned HTML is kept.
 */
package com.galdevio.radio;

final class TrackInfoPlaybackListener implements TrackInfoTask.PlaybackListener {
    final Audio501008 owner;
    final AudioItem item;

    TrackInfoPlaybackListener(Audio501008 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ListenerStats iceInfo) {
        Audio501008.showStreamTrackInfo(owner, item, iceInfo);
    }

    @Override
    public final void onError(String badHtml, int responseCode) {
        // Only response codes -3 and -1 store the HTML; any other code leaves lastBadHtml
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = badHtml;
        }
    }
}
