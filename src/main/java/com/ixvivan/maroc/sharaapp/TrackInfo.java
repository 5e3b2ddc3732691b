package com.ixvivan.maroc.sharaapp;

/**
 * What a track's file says of itself: artist, album and year.
 */
final class TrackInfo
{
    final String artist ;
    final String album ;
    final String year ;

    TrackInfo( String artist , String album , String year )
    {
        this.artist = artist ;
        this.album = album ;
        this.year = year ;
    }
}
