package com.ixvivan.maroc.sharaapp;

/**
 * The playback side's hooks: the playlist manager hands it each playlist it loads or expands,
 * and it keeps the last one. Playback itself is not part of this program.
 */
public class AudioService
{
    private static volatile Playlist playlist ;

    static void onPlaylistLoaded( Playlist loaded )
    {
        playlist = loaded ;
    }

    static void onPlaylistExpanded( Playlist expanded )
    {
        playlist = expanded ;
    }
}
