/*
 * Shows a playlist in a list and acts on taps. On create it binds the audio cache service, listens
 * for the playlist manager's local broadcasts and asks the manager to load playlist.json. A
 * NOT_LOADED answer makes it build and expand a playlist from resources instead; the other answers
 * fill the list. A tap resolves the track and, on success, asks the bound cache service to
 * download the resolved file. A long press shows a progress dialog, reads the track's tags on a
 * worker thread and then shows dialog 2. If the 15 second timeout fires first, dialog 2 shows only
 * the title and description, and a read that throws shows a toast instead. The trackInfo fields
 * are shared state that the helper classes fill before buildTrackInfoText turns them into dialog
 * 2's message.
 */
package com.ixvivan.maroc.sharaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher activity: shows the playlist, resolves a tapped track and downloads it into the
 * audio cache, and shows a long-pressed track's info.
 */
public class Audio485990
    extends Activity
{
    /**
     * Used both as the file the manager loads and as the file it saves after expanding, so a
     * playlist built on a first start is what later starts load.
     */
    static final String PLAYLIST_FILE = "playlist.json" ;
    /**
     * Selected on the cache service as soon as the binding connects.
     */
    static final String CACHE_FILE = "audio_cache.json" ;
    /**
     * 15000 ms, or 15 s, after a long press the fallback shows dialog 2 without tags.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLISECS = 15000L ;
    /**
     * Extra names are this prefix plus a suffix, for example the prefix followed by FILENAME.
     */
    private static final String PLAYLIST_EXTRA = "com.ixvivan.maroc.sharaapp.PlaylistManager.extra." ;

    String lastBadHtml ;
    /**
     * These six fields are set by TrackInfoShower or TrackInfoFallback, and their order here is
     * the line order in dialog 2's text.
     */
    String trackInfoTitle = "" ;
    String trackInfoArtist = "" ;
    String trackInfoAlbum = "" ;
    String trackInfoYear = "" ;
    String trackInfoShoutcast = "" ;
    String trackInfoDescription = "" ;
    boolean showingTrackInfo ;

    /**
     * Read by onCreateDialog, so it must be rebuilt before dialog 2 is created.
     */
    private String trackInfoText = "" ;
    /**
     * Bound to the main looper, so the fallback timer and the worker thread's results both run on
     * the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler( Looper.getMainLooper() ) ;
    /**
     * The pending timeout of the latest long press, or null when none is waiting.
     */
    private Runnable trackInfoFallback ;
    /**
     * Kept in step with the adapter: list position n is audioItems index n.
     */
    private final List<AudioItem> audioItems = new ArrayList<>() ;
    private ArrayAdapter<String> adapter ;
    /**
     * Null until the binding connects and again after a disconnect.
     */
    private AudioCacheService cacheService ;
    private final ConnectivityChecker connectivityChecker = new ConnectivityChecker() ;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings( "unchecked" )
        public void onServiceConnected( ComponentName name , IBinder binder )
        {
            // The cast only works if the service returns a ServiceBinder of AudioCacheService; any
            // other binder throws ClassCastException here.
            cacheService = ( ( ServiceBinder<AudioCacheService> )binder ).getService() ;
            cacheService.selectCache( CACHE_FILE, false ) ;
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // While disconnected, taps still resolve tracks, but downloadResolved drops the
            // result.
            cacheService = null ;
        }
    } ;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context , Intent intent )
        {
            // Only NOT_LOADED builds a new playlist; LOADED and EXPANDED both show whatever
            // playlist the manager now holds.
            if ( ( Audio485990_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" ).equals( intent.getAction() ) )
                createPlaylist() ;
            else
                showPlaylist( Audio485990_PlaylistManager.getLoadedPlaylist() ) ;
        }
    } ;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState ) ;
        setContentView( R.layout.audio485990 ) ;
        ListView list = findViewById( R.id.playlist ) ;
        // The adapter holds only titles; the rest of each row's data lives in audioItems.
        adapter = new ArrayAdapter<>( this, android.R.layout.simple_list_item_1 ) ;
        list.setAdapter( adapter ) ;
        list.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent , View view , int position , long id )
            {
                AudioItem item = audioItems.get( position ) ;
                // The resolver reports to ResolvedTrackDownloader, which passes a resolved entry
                // on to downloadResolved.
                new TrackResolver( new ResolvedTrackDownloader( Audio485990.this ) ).execute( item ) ;
            }
        } ) ;
        list.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick( AdapterView<?> parent , View view , int position , long id )
            {
                showTrackInfo( audioItems.get( position ) ) ;
                // Returning true consumes the long press, so no click follows it.
                return true ;
            }
        } ) ;

        // Unregistered in onDestroy.
        registerReceiver( connectivityChecker, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) ) ;
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE ) ;

        // The receiver is registered before the load request below, so the answer cannot arrive
        // while nothing is listening.
        String prefix = Audio485990_PlaylistManager.getActionPrefix() + "broadcast." ;
        IntentFilter filter = new IntentFilter( prefix + "PLAYLIST_LOADED" ) ;
        filter.addAction( prefix + "PLAYLIST_EXPANDED" ) ;
        filter.addAction( prefix + "PLAYLIST_NOT_LOADED" ) ;
        // The filter accepts the manager's broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
        LocalBroadcastManager.getInstance( this ).registerReceiver( playlistReceiver, filter ) ;
        startService( Audio485990_PlaylistManager.createLoadIntent( this, PLAYLIST_FILE ) ) ;
    }

    @Override
    protected void onDestroy()
    {
        // Drops a pending fallback and any posted results, so none of them touches this activity
        // after it is gone.
        handler.removeCallbacksAndMessages( null ) ;
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( playlistReceiver ) ;
        unregisterReceiver( connectivityChecker ) ;
        unbindService( cacheConnection ) ;
        super.onDestroy() ;
    }

    /**
     * A first start: makes a playlist from the app's resources and has the manager expand it from
     * the app's arrays and save it, so the next start loads the saved file.
     */
    private void createPlaylist()
    {
        // A fresh playlist is set as the manager's loaded one before the EXPAND request is sent.
        Audio485990_PlaylistManager.setLoadedPlaylist( new Playlist( new Playlist.PlaylistFile(), this ) ) ;
        Intent intent = new Intent( Audio485990_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio485990_PlaylistManager.class ) ;
        // The four array resources from which the manager expands the playlist.
        intent.putExtra( PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files ) ;
        intent.putExtra( PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles ) ;
        intent.putExtra( PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions ) ;
        intent.putExtra( PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types ) ;
        intent.putExtra( PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE ) ;
        // The manager saves the result to FILENAME, which is playlist.json.
        intent.putExtra( PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true ) ;
        startService( intent ) ;
    }

    private void showPlaylist( Playlist playlist )
    {
        // A null playlist leaves the current list as it is.
        if ( playlist == null )
            return ;
        // Both lists are cleared together so that positions stay aligned.
        audioItems.clear() ;
        adapter.clear() ;
        for ( PlaylistItem item : playlist.items )
        {
            audioItems.add( new AudioItem( item.title, item.description, item.file ) ) ;
            adapter.add( item.title ) ;
        }
    }

    /**
     * Shows the progress dialog, with the fallback posted for when no answer comes in time, and
     * reads the item's tags off the main thread.
     */
    private void showTrackInfo( final AudioItem item )
    {
        // Cancels an earlier long press's timeout, so it cannot replace this press's dialog.
        stopWaitingForTrackInfo() ;
        showDialog( 3 ) ;
        final Runnable fallback = new TrackInfoFallback( this, item ) ;
        trackInfoFallback = fallback ;
        // If nothing cancels it first, the fallback runs after 15000 ms.
        handler.postDelayed( fallback, TRACK_INFO_TIMEOUT_MILLISECS ) ;
        // Setting a URL data source can block on the network, so the tags are read off the main
        // thread.
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null result is passed on too, and the shower then blanks artist, album and
                    // year.
                    final TrackInfo info = readTrackInfo( item.url ) ;
                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            new TrackInfoShower( Audio485990.this, item ).onTrackInfo( info ) ;
                        }
                    } ) ;
                }
                catch ( RuntimeException e )
                {
                    // The timeout is cancelled so it cannot show dialog 2 after the error toast.
                    handler.removeCallbacks( fallback ) ;
                    handler.post( new TrackInfoErrorToast( Audio485990.this ) ) ;
                }
            }
        } ).start() ;
    }

    /**
     * Null when the file names none of artist, album and year.
     */
    private static TrackInfo readTrackInfo( String url )
    {
        // The finally block releases the retriever on every path, including when setDataSource
        // throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever() ;
        try
        {
            retriever.setDataSource( url, new HashMap<String, String>() ) ;
            String artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ) ;
            String album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM ) ;
            String year = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR ) ;
            // For example, artist "X" with album and year both null returns TrackInfo("X", "",
            // ""); only all three null gives null.
            if ( ( artist == null ) && ( album == null ) && ( year == null ) )
                return null ;
            return new TrackInfo( ( artist != null ) ? artist : "", ( album != null ) ? album : "", ( year != null ) ? year : "" ) ;
        }
        finally
        {
            try
            {
                // release is declared to throw IOException; the values have already been read by
                // then, so it is ignored.
                retriever.release() ;
            }
            catch ( IOException ignored )
            {
            }
        }
    }

    private void downloadResolved( PlaylistItem item )
    {
        // The request is dropped when the service is not bound.
        if ( cacheService != null )
            cacheService.downloadItem( item.file ) ;
    }

    private void stopWaitingForTrackInfo()
    {
        if ( trackInfoFallback != null )
            handler.removeCallbacks( trackInfoFallback ) ;
        // Cleared even when nothing was pending, so a later call does nothing.
        trackInfoFallback = null ;
    }

    /**
     * Dialog 2's text: the six track-info fields, one a line, empty ones left out.
     */
    private void buildTrackInfoText()
    {
        StringBuilder text = new StringBuilder() ;
        for ( String value : new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription } )
        {
            // For example, title "A", album "B" and all the rest empty give "A\nB"; a newline goes
            // only before the second and later pieces.
            if ( ( value != null ) && ( value.length() > 0 ) )
                text.append( ( text.length() > 0 ) ? "\n" : "" ).append( value ) ;
        }
        trackInfoText = text.toString() ;
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // The message is fixed when the dialog is created, so callers call removeDialog(2) before
        // showDialog(2) to get fresh text.
        if ( id == 2 )
            return new AlertDialog.Builder( this ).setTitle( R.string.track_info ).setMessage( trackInfoText ).setPositiveButton( android.R.string.ok, null ).create() ;
        if ( id == 3 )
        {
            ProgressDialog dialog = new ProgressDialog( this ) ;
            // Indeterminate, since no progress is reported while the tags are read.
            dialog.setIndeterminate( true ) ;
            dialog.setMessage( getString( R.string.getting_track_info ) ) ;
            return dialog ;
        }
        // Any other id goes to the default handling.
        return super.onCreateDialog( id ) ;
    }

    /**
     * On success, hands the resolved entry to the activity to download.
     */
    private static final class ResolvedTrackDownloader
        implements TrackResolver.ResolveListener
    {
        final Audio485990 activity ;

        ResolvedTrackDownloader( Audio485990 activity )
        {
            this.activity = activity ;
        }

        @Override
        public final void onResolved( PlaylistItem item )
        {
            // Runs whatever thread TrackResolver calls onResolved on.
            activity.downloadResolved( item ) ;
        }

        @Override
        public final void onError( String text , int code )
        {
            // Only error codes -3 and -1 keep the string in lastBadHtml; other errors are ignored.
            if ( ( code == -3 ) || ( code == -1 ) )
                activity.lastBadHtml = text ;
        }
    }

    /**
     * Replaces the progress dialog 3 with the track info dialog 2, filled from the item and the
     * looked-up info.
     */
    private static final class TrackInfoShower
        implements TrackInfoCallback
    {
        final AudioItem item ;
        final Audio485990 activity ;

        TrackInfoShower( Audio485990 activity , AudioItem item )
        {
            this.activity = activity ;
            this.item = item ;
        }

        @Override
        public final void onTrackInfo( TrackInfo info )
        {
            // Dismisses the progress dialog and drops it, so the next showDialog(3) makes a new
            // one.
            activity.removeDialog( 3 ) ;
            // Cancels the timeout so it cannot replace this dialog later.
            activity.stopWaitingForTrackInfo() ;
            activity.trackInfoTitle = item.title ;
            // Null info blanks artist, album and year so values from a previous track are not shown.
            if ( info != null )
            {
                activity.trackInfoArtist = info.artist ;
                activity.trackInfoAlbum = info.album ;
                activity.trackInfoYear = info.year ;
            }
            else
            {
                activity.trackInfoArtist = "" ;
                activity.trackInfoAlbum = "" ;
                activity.trackInfoYear = "" ;
            }
            // This path never has a shoutcast value.
            activity.trackInfoShoutcast = "" ;
            activity.trackInfoDescription = item.description ;
            activity.buildTrackInfoText() ;
            activity.showingTrackInfo = true ;
            // Without this removeDialog, showDialog would reuse the dialog built earlier with the
            // previous track's text.
            activity.removeDialog( 2 ) ;
            activity.showDialog( 2 ) ;
        }
    }

    /**
     * Fallback when no track info is available. It shows dialog 2 with only the item's title and
     * description; all other fields are blank.
     */
    private static final class TrackInfoFallback
        implements Runnable
    {
        final AudioItem item ;
        final Audio485990 activity ;

        TrackInfoFallback( Audio485990 activity , AudioItem item )
        {
            this.activity = activity ;
            this.item = item ;
        }

        @Override
        public final void run()
        {
            // Dismisses the progress dialog; stopWaitingForTrackInfo here only clears the field,
            // since this runnable is the one that was pending.
            activity.removeDialog( 3 ) ;
            activity.stopWaitingForTrackInfo() ;
            // Dropped so dialog 2 is rebuilt with the text set below.
            activity.removeDialog( 2 ) ;
            activity.trackInfoTitle = item.title ;
            activity.trackInfoArtist = "" ;
            activity.trackInfoAlbum = "" ;
            activity.trackInfoYear = "" ;
            activity.trackInfoShoutcast = "" ;
            activity.trackInfoDescription = item.description ;
            activity.buildTrackInfoText() ;
            activity.showingTrackInfo = true ;
            activity.showDialog( 2 ) ;
        }
    }

    /**
     * Dismisses progress dialog 3 and shows a long toast.
     */
    private static final class TrackInfoErrorToast
        implements Runnable
    {
        final Audio485990 activity ;

        TrackInfoErrorToast( Audio485990 activity )
        {
            this.activity = activity ;
        }

        @Override
        public final void run()
        {
            // Only the progress dialog is dismissed; any earlier dialog 2 stays as it is.
            activity.removeDialog( 3 ) ;
            Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show() ;
        }
    }
}
