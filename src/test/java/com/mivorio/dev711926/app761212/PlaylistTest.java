/*
 * Checks Playlist's order rules on lists of plain asset tracks. A shuffled pass must visit every
 * track once, starting from the current one. movePrevious and advance wrap only under ALL_TRACKS,
 * and ONE_TRACK holds a track that ended but not a manual skip. isSamePlaylist and sameAs compare
 * lists differently.
 */
package com.mivorio.dev711926.app761212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playing order that AudioService and the screens rest on: shuffle, repeat and the ends of
 * the list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Tracks are named t0.wav up to t(size-1).wav, so two lists of one size hold alike tracks
     * under the same id.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            tracks.add(new AudioItem("t" + i + ".wav", "T" + i, "", AudioItem.Source.ASSET));
        }
        return new Playlist("Folder/list", tracks);
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist list = playlist(6);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The index is set before shuffle, so the shuffled order must begin at track 4. Each later
        // MANUAL advance must land on an index not yet seen, until advance returns false at the
        // end.
        list.setCurrentIndex(4);
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(list.getCurrentIndex());
        while (list.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        // The folder is the part of the id before the slash.
        assertEquals("Folder", list.folder);
    }

    @Test
    public void theEndsGoRoundOnlyWhenRepeatingAll() {
        Playlist list = playlist(3);
        list.setCurrentIndex(0);
        // Trace for three tracks. Going back from 0 fails and stays at 0. Under ALL_TRACKS it
        // wraps to 2, and an ended track wraps on to 0. Under ONE_TRACK an ended track stays at 0,
        // but a manual skip moves to 1.
        assertFalse(list.movePrevious());
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.movePrevious());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void samePlaylistIsTheSameIdAndTracks() {
        Playlist list = playlist(3);
        Playlist copy = playlist(3);
        copy.setCurrentIndex(2);
        // The two lists match by id and tracks even though their current indexes differ, yet
        // sameAs still tells them apart.
        assertTrue(list.isSamePlaylist(copy));
        assertFalse(list.isSamePlaylist(playlist(2)));
        assertFalse(list.isSamePlaylist(null));
        assertFalse(list.sameAs(copy));
    }
}
