/*
 * Immutable holder for one track's id, name, stream URL and lyrics. The fields are final and set
 * only in the constructor, and each getter returns its field unchanged.
 */
package com.obrerix.musicstreaming.mp3play.music.mexico.calibre50;

import java.io.Serializable;

/**
 * One track of the queue that PlayerService plays; the queue travels in the start intent under
 * SONGS, so it is Serializable.
 */
public class ItemListTrack implements Serializable {
    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    /**
     * Stores the four values as given without checks, so any of them may be null.
     */
    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
