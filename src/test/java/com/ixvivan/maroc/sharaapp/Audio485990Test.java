/*
 * Robolectric tests of the Audio485990 activity running against a real AudioCacheService instance,
 * whose binder is registered with the shadow application so the activity's bind reaches it. Each
 * test starts the activity, runs its started services through TestSupport, and checks one of: the
 * list titles and the saved playlist file, a tap downloading a track into the cache while an HTML
 * row is not cached, or a long press showing track info in a dialog or a toast. The tests that
 * need content first save a playlist whose sourcePath points at a loopback HttpServer. The static
 * loaded playlist is cleared before and after each test.
 */
package com.ixvivan.maroc.sharaapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // The loaded playlist is held statically beyond an activity's life; clearing it makes each
        // start go through the saved file or the app's resources.
        Audio485990_PlaylistManager.setLoadedPlaylist( null ) ;
        cacheService = Robolectric.buildService( AudioCacheService.class ).create().get() ;
        // Binding resolves to this service instance, so the assertions on cacheService see
        // whatever the activity changed.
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
        // Runs the services the activity started during setup, so their work is finished before
        // the test checks anything.
        TestSupport.runStartedServices() ;
        return activity ;
    }

    /**
     * Builds "a;b;" from each adapter item's string form, so the expected strings depend on what
     * the items print.
     */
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
        // The first start finds no saved file, shows the three default titles, and writes
        // PLAYLIST_FILE.
        assertEquals( "Morning;Market;Evening;", titles( first ) ) ;
        assertTrue( app.getFileStreamPath( Audio485990.PLAYLIST_FILE ).exists() ) ;

        // Clearing the static copy makes the second start read the file saved by the first, which
        // the manager then reports as FRESH.
        Audio485990_PlaylistManager.setLoadedPlaylist( null ) ;
        Audio485990 second = start() ;
        assertEquals( "Morning;Market;Evening;", titles( second ) ) ;
        assertEquals( PlaylistStatus.FRESH, Audio485990_PlaylistManager.readStatus( app ) ) ;
    }

    /**
     * Saves a playlist whose source path is a loopback server with an audio track and an HTML
     * page, and starts the activity on it.
     */
    private Audio485990 startOn( HttpServer server ) throws Exception
    {
        // expand turns the relative names into URLs under sourcePath; the tests rebuild them with
        // TestSupport.url to use as cache keys.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( "test", "Test" ) ;
        expander.sourcePath = TestSupport.url( server, "/" ) ;
        Playlist playlist = expander.expand( new String[] { "track.mp3", "page.html" }, new String[] { "Track", "Page" },
                                             new String[] { "A track", "A page" }, new String[] { "audio/mpeg", "text/html" } ).build() ;
        // Saving before the start makes the activity load this playlist instead of the default
        // one.
        new Playlist.PlaylistFile( playlist ).save( app, Audio485990.PLAYLIST_FILE ) ;
        return start() ;
    }

    @Test
    public void tappingARowDownloadsItsAudioIntoTheCacheButNotAPage() throws Exception
    {
        byte[] audio = { 1, 2, 3, 4, 5 } ;
        HttpServer server = TestSupport.serve( "audio/mpeg", audio ) ;
        try
        {
            Audio485990 activity = startOn( server ) ;
            ListView list = activity.findViewById( R.id.playlist ) ;
            String track = TestSupport.url( server, "/track.mp3" ) ;
            // Tapping row 0 queues a download. The first await waits until it is pending,
            // runStartedServices runs the queued downloader, and the second await waits for
            // DOWNLOADED.
            shadowOf( list ).performItemClick( 0 ) ;
            TestSupport.await( () -> cacheService.isPending( track ) ) ;
            TestSupport.runStartedServices() ;
            TestSupport.await( () -> cacheService.getItem( track ).status == CacheItem.Status.DOWNLOADED ) ;
            // The cached file holds exactly the five bytes the server sent.
            assertArrayEquals( audio, Files.readAllBytes( Paths.get( cacheService.getItemPath( track ) ) ) ) ;

            // The second row answers with HTML; the activity stores the page body in lastBadHtml
            // instead of caching it.
            shadowOf( list ).performItemClick( 1 ) ;
            TestSupport.await( () -> activity.lastBadHtml != null ) ;
            assertEquals( TestSupport.PAGE, activity.lastBadHtml ) ;
            assertFalse( cacheService.isCached( TestSupport.url( server, "/page.html" ) ) ) ;
        }
        finally
        {
            server.stop( 0 ) ;
        }
    }

    @Test
    public void longPressShowsTrackInfoOrAToastWhenItCannotBeRead() throws Exception
    {
        HttpServer server = TestSupport.serve( "audio/mpeg", new byte[] { 1 } ) ;
        try
        {
            Audio485990 activity = startOn( server ) ;
            ListView list = activity.findViewById( R.id.playlist ) ;
            String track = TestSupport.url( server, "/track.mp3" ) ;
            // The metadata shadow looks answers up by data source, so these keys must match the
            // URL the activity hands to the retriever.
            ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist" ) ;
            ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album" ) ;
            ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001" ) ;
            list.getOnItemLongClickListener().onItemLongClick( list, null, 0, 0 ) ;
            // A progress dialog appears at once, while the info is fetched off the main thread.
            assertTrue( ShadowDialog.getLatestDialog() instanceof ProgressDialog ) ;
            TestSupport.await( () -> activity.showingTrackInfo ) ;
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog() ;
            assertTrue( dialog.isShowing() ) ;
            // The message lines are title, artist, album, year and description, in that order.
            assertEquals( "Track\nArtist\nAlbum\n2001\nA track", shadowOf( dialog ).getMessage().toString() ) ;

            String page = TestSupport.url( server, "/page.html" ) ;
            // Making the retriever throw for the page's data source leads to the path where no
            // info can be read, which shows a toast instead of a dialog.
            ShadowMediaMetadataRetriever.addException( DataSource.toDataSource( page, new HashMap<String, String>() ), new IllegalArgumentException() ) ;
            list.getOnItemLongClickListener().onItemLongClick( list, null, 1, 1 ) ;
            TestSupport.await( () -> ShadowToast.getLatestToast() != null ) ;
            assertEquals( app.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() ) ;
        }
        finally
        {
            server.stop( 0 ) ;
        }
    }
}
