package com.ixvivan.maroc.sharaapp;

import android.app.Application;
import android.content.ComponentName;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class Audio485990Test
{
    private Application app ;
    private AudioCacheService cacheService ;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication() ;
        Audio485990_PlaylistManager.setLoadedPlaylist( null ) ;
        cacheService = Robolectric.buildService( AudioCacheService.class ).create().get() ;
        shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( app, AudioCacheService.class ), cacheService.onBind( null ) ) ;
    }

    @After
    public void tearDown()
    {
        Audio485990_PlaylistManager.setLoadedPlaylist( null ) ;
    }

    private Audio485990 start() throws Exception
    {
        Audio485990 activity = Robolectric.buildActivity( Audio485990.class ).setup().get() ;
        TestSupport.runStartedServices() ;
        return activity ;
    }

    private static String titles( Audio485990 activity )
    {
        ListView list = activity.findViewById( R.id.playlist ) ;
        StringBuilder text = new StringBuilder() ;
        for ( int i = 0 ; i < list.getAdapter().getCount() ; i++ )
            text.append( list.getAdapter().getItem( i ) ).append( ';' ) ;
        return text.toString() ;
    }

    @Test
    public void startShowsThePlaylistAndSavesItForTheNextStart() throws Exception
    {
        Audio485990 first = start() ;
        assertEquals( "Morning;Market;Evening;", titles( first ) ) ;
        assertTrue( app.getFileStreamPath( Audio485990.PLAYLIST_FILE ).exists() ) ;

        Audio485990_PlaylistManager.setLoadedPlaylist( null ) ;
        Audio485990 second = start() ;
        assertEquals( "Morning;Market;Evening;", titles( second ) ) ;
        assertEquals( PlaylistStatus.FRESH, Audio485990_PlaylistManager.readStatus( app ) ) ;
    }
}
