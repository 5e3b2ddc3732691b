package com.ixvivan.maroc.sharaapp;

/**
 * One row of the activity's list: a track's title, description and url.
 */
final class AudioItem
{
    final String title ;
    final String description ;
    final String url ;

    AudioItem( String title , String description , String url )
    {
        this.title = title ;
        this.description = description ;
        this.url = url ;
    }
}
