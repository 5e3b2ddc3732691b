package com.ixvivan.maroc.sharaapp;

/**
 * Fallback when no track info is available. It shows dialog 2 with only the item's title and
 * description; all other fields are blank.
 */
final class Audio485990$18
    implements Runnable
{
    final AudioItem val$item ;
    final Audio485990 this$0 ;

    Audio485990$18( Audio485990 paramAudio485990 , AudioItem paramAudioItem)
    {
        super();
        this$0 = paramAudio485990;
        val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        Audio485990.access$5300( this$0 );
        Audio485990.access$5500( this$0 );
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio485990.access$5100( this$0 );
        this$0.showingTrackInfo = true;
        this$0.showDialog( 2 );
    }
}
