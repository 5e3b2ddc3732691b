package com.ixvivan.maroc.sharaapp;

/**
 * Gets the track info looked up for an item, or null when the file has none.
 */
interface TrackInfoCallback
{
    void onTrackInfo( TrackInfo info ) ;
}
