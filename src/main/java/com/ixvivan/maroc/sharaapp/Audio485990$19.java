package com.ixvivan.maroc.sharaapp;

import android.widget.Toast;

/**
 * Dismisses progress dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audio485990$19
    implements Runnable
{
    final Audio485990 this$0 ;

    Audio485990$19(Audio485990 paramAudio485990)
    {
        super();
        this$0 = paramAudio485990;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
    }
}
