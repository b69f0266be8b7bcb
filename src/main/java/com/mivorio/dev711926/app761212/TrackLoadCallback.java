/*
 * Takes a StreamInfoTask result for Audio276761. A result, null included, goes to showTrackInfo. A
 * bad or non-status page keeps the stream's uri in lastBadHtml.
 */
package com.mivorio.dev711926.app761212;

/**
 * Audio276761's answer to a live stream's StreamInfoTask: it shows the track-info dialog with
 * the stream's statistics, or with the title and description alone when there are none.
 */
final class TrackLoadCallback implements StreamInfoTask.ResultListener {
    final Audio276761 owner;
    final AudioItem item;

    TrackLoadCallback(Audio276761 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResponse result) {
        // result is null after any failure, and showTrackInfo is left to show the title and
        // description alone.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // ERROR_FETCH is not recorded, so a stream whose host could not be reached can be asked
        // again.
        switch (errorCode) {
            case StreamInfoTask.ERROR_BAD_NUMBER:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                // The host answers no usable status page, so the uri is kept in lastBadHtml and
                // not asked again.
                owner.lastBadHtml = streamUri;
                break;
        }
    }
}
