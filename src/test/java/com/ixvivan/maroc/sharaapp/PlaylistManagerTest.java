/*
 * Tests drive the playlist manager service with intents and check two outputs: the local
 * broadcasts it sends and the status it stores. A receiver registered in setUp records each
 * broadcast as its action suffix plus any status extra. run joins those records with the stored
 * status into one string that each test compares. The loaded playlist is static state on the
 * manager, so setUp and tearDown both clear it. The cases cover expanding, loading, saving,
 * cancelling and the flags read from the stored status.
 */
package com.ixvivan.maroc.sharaapp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest
{
    /**
     * Commands use PREFIX plus "action." and replies use PREFIX plus "broadcast.", so a single
     * prefix ties the test to the manager's action names.
     */
    private static final String PREFIX = Audio485990_PlaylistManager.getActionPrefix() ;
    private static final String EXTRA = "com.ixvivan.maroc.sharaapp.PlaylistManager.extra." ;

    private Application app ;
    /**
     * Filled by the receiver on the main looper; run clears it before each command, so it holds
     * only that command's broadcasts.
     */
    private final List<String> received = new ArrayList<>() ;
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String status = intent.getStringExtra( EXTRA + "STATUS" ) ;
            // Skipping PREFIX plus ten characters drops "broadcast.", so PREFIX +
            // "broadcast.ERROR" carrying status ERROR_SAVING is recorded as "ERROR ERROR_SAVING".
            received.add( intent.getAction().substring( PREFIX.length() + 10 ) + ( ( status != null ) ? " " + status : "" ) ) ;
        }
    } ;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication() ;
        // Clears the static playlist so none is left over from an earlier test, since expand fails
        // without one.
        Audio485990_PlaylistManager.setLoadedPlaylist( null ) ;
        IntentFilter filter = new IntentFilter() ;
        for ( String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" } )
            filter.addAction( PREFIX + "broadcast." + action ) ;
        // Broadcasts carrying the default category still match, and an intent with no category
        // matches either way.
        filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
        LocalBroadcastManager.getInstance( app ).registerReceiver( receiver, filter ) ;
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance( app ).unregisterReceiver( receiver ) ;
        Audio485990_PlaylistManager.setLoadedPlaylist( null ) ;
    }

    private Intent intent( String action )
    {
        // Explicit intent aimed at the manager class with no data URI, so only the action and
        // extras steer it.
        return new Intent( PREFIX + "action." + action, null, app, Audio485990_PlaylistManager.class ) ;
    }

    private Intent expandIntent( String fileName )
    {
        // Points the manager at the app's four parallel resource arrays and asks it to save the
        // expanded playlist under fileName.
        return intent( "EXPAND" ).putExtra( EXTRA + "FILES_RES_ID", R.array.playlist_files )
                                 .putExtra( EXTRA + "TITLES_RES_ID", R.array.playlist_titles )
                                 .putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions )
                                 .putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types )
                                 .putExtra( EXTRA + "FILENAME", fileName )
                                 .putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true ) ;
    }

    /** Runs the intent in a new manager and returns the broadcasts it sent, then its stored status. */
    private String run( Intent intent )
    {
        // Clearing first keeps broadcasts from a previous run in the same test out of the result.
        received.clear() ;
        TestSupport.run( Audio485990_PlaylistManager.class, intent ) ;
        // Local broadcasts are posted to the main looper, so they reach the receiver only after
        // this idle.
        shadowOf( Looper.getMainLooper() ).idle() ;
        // Yields strings such as "PLAYLIST_EXPANDED;PLAYLIST_SAVED / SAVED", with broadcasts in
        // order before the slash and the stored status after it.
        return String.join( ";", received ) + " / " + Audio485990_PlaylistManager.readStatus( app ) ;
    }

    private static String describe( Playlist playlist )
    {
        StringBuilder text = new StringBuilder() ;
        // One "file,title,description,type;" entry per item, so both order and every field must
        // match.
        for ( PlaylistItem item : playlist.items )
            text.append( item.file ).append( ',' ).append( item.title ).append( ',' ).append( item.description ).append( ',' ).append( item.trackType ).append( ';' ) ;
        return text.toString() ;
    }

    private void assertFlags( boolean loading, boolean busy, boolean expanding )
    {
        assertEquals( loading, Audio485990_PlaylistManager.isLoading( app ) ) ;
        assertEquals( busy, Audio485990_PlaylistManager.isBusy( app ) ) ;
        assertEquals( expanding, Audio485990_PlaylistManager.isExpanding( app ) ) ;
    }

    @Test
    public void expandBuildsTheAppsPlaylistSavesItAndLoadsItBack()
    {
        // An empty playlist must already be loaded, because expanding with none loaded ends in
        // ERROR_EXPANDING.
        Audio485990_PlaylistManager.setLoadedPlaylist( new Playlist( new Playlist.PlaylistFile(), app ) ) ;
        assertEquals( "PLAYLIST_EXPANDED;PLAYLIST_SAVED / SAVED", run( expandIntent( "list.json" ) ) ) ;
        assertFlags( false, false, false ) ;

        Resources res = app.getResources() ;
        String[] files = res.getStringArray( R.array.playlist_files ) ;
        StringBuilder expected = new StringBuilder() ;
        // Each expected file is the playlist_source_path string followed by the raw array entry,
        // so expanding prepends that path to every file name.
        for ( int i = 0 ; i < files.length ; i++ )
            expected.append( app.getString( R.string.playlist_source_path ) ).append( files[ i ] ).append( ',' )
                    .append( res.getStringArray( R.array.playlist_titles )[ i ] ).append( ',' )
                    .append( res.getStringArray( R.array.playlist_descriptions )[ i ] ).append( ',' )
                    .append( res.getStringArray( R.array.playlist_track_types )[ i ] ).append( ';' ) ;
        assertEquals( expected.toString(), describe( Audio485990_PlaylistManager.getLoadedPlaylist() ) ) ;
        // The manager and AudioService must hold the very same Playlist object, not a copy.
        assertSame( Audio485990_PlaylistManager.getLoadedPlaylist(), ReflectionHelpers.getStaticField( AudioService.class, "playlist" ) ) ;

        // With the static playlist cleared, the load can only succeed from the saved list.json,
        // and FRESH shows it was recent enough.
        Audio485990_PlaylistManager.setLoadedPlaylist( null ) ;
        assertEquals( "PLAYLIST_LOADED / FRESH", run( Audio485990_PlaylistManager.createLoadIntent( app, "list.json" ) ) ) ;
        assertEquals( expected.toString(), describe( Audio485990_PlaylistManager.getLoadedPlaylist() ) ) ;
    }

    @Test
    public void loadReportsMissingNamelessAndStalePlaylists() throws Exception
    {
        // A missing file gives NOT_FOUND, while a LOAD with no file name gives ERROR_LOADING.
        assertEquals( "PLAYLIST_NOT_LOADED NOT_FOUND / NOT_FOUND", run( Audio485990_PlaylistManager.createLoadIntent( app, "none.json" ) ) ) ;
        assertEquals( "ERROR ERROR_LOADING / ERROR_LOADING", run( intent( "LOAD" ) ) ) ;

        try ( FileOutputStream out = app.openFileOutput( "old.json", Context.MODE_PRIVATE ) )
        {
            out.write( "{\"items\":[]}".getBytes( "UTF-8" ) ) ;
        }
        File file = app.getFileStreamPath( "old.json" ) ;
        // The file is two minutes old and the limit is one minute, so 120000 exceeds 60000 and the
        // load reports STALE without setting a playlist.
        assertTrue( file.setLastModified( System.currentTimeMillis() - 120000L ) ) ;
        Intent load = Audio485990_PlaylistManager.createLoadIntent( app, "old.json" ).putExtra( EXTRA + "MAX_AGE_MILLISECS", 60000L ) ;
        assertEquals( "PLAYLIST_NOT_LOADED STALE / STALE", run( load ) ) ;
        assertNull( Audio485990_PlaylistManager.getLoadedPlaylist() ) ;
    }

    @Test
    public void expandWithoutLoadedPlaylistFails()
    {
        assertEquals( "ERROR ERROR_EXPANDING / ERROR_EXPANDING", run( expandIntent( "list.json" ) ) ) ;
    }

    @Test
    public void saveWritesTheLoadedPlaylistAndNeedsAFileName()
    {
        Audio485990_PlaylistManager.setLoadedPlaylist( new Playlist( new Playlist.PlaylistFile(), app ) ) ;
        assertEquals( "PLAYLIST_SAVED / SAVED", run( intent( "SAVE" ).putExtra( EXTRA + "FILENAME", "saved.json" ) ) ) ;
        assertTrue( app.getFileStreamPath( "saved.json" ).exists() ) ;
        assertEquals( "ERROR ERROR_SAVING / ERROR_SAVING", run( intent( "SAVE" ) ) ) ;
    }

    @Test
    public void cancelStopsLaterLoadAndExpand()
    {
        Audio485990_PlaylistManager.setLoadedPlaylist( new Playlist( new Playlist.PlaylistFile(), app ) ) ;
        // One service instance gets three commands with start ids 1 to 3; waiting for stopSelf
        // with id 3 means the last command has been handled.
        ServiceController<Audio485990_PlaylistManager> controller = Robolectric.buildService( Audio485990_PlaylistManager.class ).create() ;
        controller.withIntent( intent( "CANCEL" ) ).startCommand( 0, 1 ) ;
        controller.withIntent( Audio485990_PlaylistManager.createLoadIntent( app, "none.json" ) ).startCommand( 0, 2 ) ;
        controller.withIntent( expandIntent( "list.json" ) ).startCommand( 0, 3 ) ;
        TestSupport.await( () -> shadowOf( controller.get() ).getStopSelfId() == 3 ) ;
        shadowOf( Looper.getMainLooper() ).idle() ;
        // CANCEL sends no broadcast of its own, but it makes each later load and expand fail with
        // a cancelled error.
        assertEquals( "[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", received.toString() ) ;
        assertEquals( PlaylistStatus.CANCELLED_EXPANDING, Audio485990_PlaylistManager.readStatus( app ) ) ;
        // The cancelled expand never saved, so no list.json exists.
        assertFalse( app.getFileStreamPath( "list.json" ).exists() ) ;
        assertFlags( false, false, false ) ;
    }

    @Test
    public void busyFlagsFollowTheStoredStatus()
    {
        String[] statuses = { "LOADING", "EXPANDING", "SAVING" } ;
        boolean[][] flags = { { true, false, false }, { true, true, true }, { false, true, false } } ;
        for ( int i = 0 ; i < statuses.length ; i++ )
        {
            // Writes the status straight into the manager's preferences file: LOADING sets only
            // loading, EXPANDING sets all three flags, SAVING sets only busy.
            app.getSharedPreferences( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager", 0 ).edit().putString( "STATUS", statuses[ i ] ).commit() ;
            assertFlags( flags[ i ][ 0 ], flags[ i ][ 1 ], flags[ i ][ 2 ] ) ;
        }
    }
}
