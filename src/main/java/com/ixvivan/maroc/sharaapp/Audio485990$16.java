package com.ixvivan.maroc.sharaapp;

/**
 * On success, hands the resolved entry for this item to the activity.
 */
final class Audio485990$16
    implements TrackResolver.ResolveListener
{
    final AudioItem val$item ;
    final Audio485990 this$0 ;

    Audio485990$16( Audio485990 paramAudio485990 , AudioItem paramAudioItem)
    {
        super();
        this$0 = paramAudio485990;
        val$item = paramAudioItem;
    }

    @Override
    public final void onResolved( PlaylistItem paramPlaylistItem )
    {
        Audio485990.access$3300( this$0, val$item, paramPlaylistItem );
    }

    @Override
    public final void onError( String paramString , int paramInt )
    {
        // Only error codes -3 and -1 keep the string in lastBadHtml; other errors are ignored.
        if ( ( paramInt == -3 ) || ( paramInt == -1 ) )
            this$0.lastBadHtml = paramString ;
    }
}
