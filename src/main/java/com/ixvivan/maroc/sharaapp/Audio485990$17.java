package com.ixvivan.maroc.sharaapp;

/**
 * Replaces the progress dialog 3 with the track info dialog 2, filled from the item and the
 * looked-up info.
 */
final class Audio485990$17
    implements TrackInfoCallback
{
    final AudioItem val$item ;
    final Audio485990 this$0 ;

    Audio485990$17( Audio485990 paramAudio485990 , AudioItem paramAudioItem)
    {
        super();
        this$0 = paramAudio485990;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo paramTrackInfo )
    {
        this$0.removeDialog( 3 );
        Audio485990.access$5300( this$0 );
        this$0.trackInfoTitle = val$item.title;
        // Null info blanks artist, album and year so values from a previous track are not shown.
        if ( paramTrackInfo != null )
        {
            this$0.trackInfoArtist = paramTrackInfo.artist;
            this$0.trackInfoAlbum = paramTrackInfo.album;
            this$0.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // This path never has a shoutcast value.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio485990.access$5100( this$0 );
        this$0.showingTrackInfo = true;
        Audio485990.access$5500( this$0 );
        this$0.showDialog( 2 );
    }
}
