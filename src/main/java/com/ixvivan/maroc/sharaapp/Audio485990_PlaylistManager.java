/*
 * A background service that loads, expands and saves a single shared playlist, one request at a
 * time on its worker thread. Each outcome is sent to other components through local broadcasts. A
 * status value is kept in a field and also persisted in SharedPreferences, so static helpers can
 * read it from any context without a service instance. Cancellation arrives through onStartCommand
 * on the main thread, which sets volatile flags and cancels the active file store or expander that
 * the worker checks after each step. The playlist that was loaded or expanded is kept in a static
 * field, so a later SAVE or EXPAND request works on it.
 */
package com.ixvivan.maroc.sharaapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485990_PlaylistManager
    extends IntentService
{
    private LocalBroadcastManager broadcastManager ;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled ;
    private volatile Playlist.PlaylistFile fileStore ;
    private volatile Playlist.PlaylistExpander expander ;
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it, while SAVE and
     * EXPAND read it.
     */
    private static Playlist loadedPlaylist ;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

    public Audio485990_PlaylistManager()
    {
        super( "Audio485990_PlaylistManager" ) ;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is, unlike
     * the one-day default used when the extra is missing.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.LOAD", null, context, Audio485990_PlaylistManager.class ) ;
        intent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME", filename ) ;
        intent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L ) ;

        return intent;
    }

    /**
     * Returns null whenever no FRESH playlist is built, leaving the reason in the status field.
     * That status may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the read did not finish.
     * The store is kept in a field so onDestroy and onStartCommand can cancel it.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
        Playlist playlist = null ;
        this.fileStore = new Playlist.PlaylistFile() ;
        try
        {
            long now = System.currentTimeMillis() ;

            this.fileStore.load( this, filename ) ;
            // The playlist is only built when the store finished reading, in the DONE state.
            // Otherwise null is returned and the status stays LOADING.
            if ( ( !this.fileStore.isActive() ) && ( this.fileStore.loadState == Playlist.PlaylistFile.LoadState.DONE ) )
            {
                // Example: with a one-day maximum, a file modified two hours ago has an age of
                // 7,200,000 ms and is FRESH. A file dated in the future gets a negative age and is
                // STALE.
                long age = now - this.fileStore.lastModified ;
                // A non-positive maximum age accepts a playlist of any age
                if ( ( maxAgeMillisecs <= 0L ) || ( ( age >= 0L ) && ( age <= maxAgeMillisecs ) ) )
                {
                    playlist = new Playlist( this.fileStore, this ) ;
                    setStatus( PlaylistStatus.FRESH ) ;

                    AudioService.onPlaylistLoaded( playlist ) ;
                }
                else
                {
                    setStatus( PlaylistStatus.STALE ) ;
                }
            }
        }
        catch ( FileNotFoundException e )
        {
            setStatus( PlaylistStatus.NOT_FOUND ) ;
        }
        catch ( IOException e )
        {
            e.printStackTrace() ;
            setStatus( PlaylistStatus.ERROR_LOADING ) ;
        }

        return playlist ;
    }

    /**
     * Reads the persisted copy, so it reflects the last status set by any instance. A missing key
     * gives UNKNOWN, and a stored name that is not an enum constant makes valueOf throw.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        SharedPreferences preferences = context.getSharedPreferences( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager", Context.MODE_PRIVATE ) ;
        String name = PlaylistStatus.UNKNOWN.name() ;
        if ( ( preferences != null ) && ( preferences.contains( "STATUS" ) ) )
            name = preferences.getString( "STATUS", name ) ;

        return PlaylistStatus.valueOf( name ) ;
    }

    public static String getActionPrefix()
    {
        return "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager." ;
    }

    static void setLoadedPlaylist( Playlist playlist )
    {
        loadedPlaylist = playlist ;
    }

    /**
     * A null or empty playlist name or file name skips the write and goes straight to
     * ERROR_SAVING. An IOException falls through to the same error path after the stack trace is
     * printed.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( ( playlist != null ) && ( filename != null ) && ( !"".equals( filename ) ) )
        {
            setStatus( PlaylistStatus.SAVING ) ;
            this.fileStore = new Playlist.PlaylistFile( playlist ) ;
            try
            {
                this.fileStore.save( this, filename ) ;
                setStatus( PlaylistStatus.SAVED ) ;

                broadcastPlaylistSaved( filename ) ;
                return ;
            }
            catch ( IOException e )
            {
                e.printStackTrace() ;
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING ) ;
        broadcastError( filename, null ) ;
    }

    /**
     * Both copies must be updated before any broadcast, because broadcastError reads the field to
     * fill its STATUS extra.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status ;
        putStatus( "STATUS", status ) ;
    }

    private void broadcastPlaylistSaved( String filename )
    {
        Intent intent = new Intent() ;
        intent.setAction( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.broadcast.PLAYLIST_SAVED" ) ;
        intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
        intent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME", filename ) ;
        this.broadcastManager.sendBroadcast( intent ) ;
    }

    private void putStatus( String key, PlaylistStatus status )
    {
        SharedPreferences preferences = getSharedPreferences( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager", Context.MODE_PRIVATE ) ;
        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit() ;
            if ( editor != null )
            {
                editor.putString( key, status.name() ) ;
                // commit writes synchronously, so a receiver that calls readStatus after the
                // broadcast sees the new value.
                editor.commit() ;
            }
        }
    }

    private void broadcastError( String filename, String playlistId )
    {
        Intent intent = new Intent() ;
        intent.setAction( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.broadcast.ERROR" ) ;
        intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
        intent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.STATUS", this.status.name() ) ;
        if ( filename != null )
            intent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME", filename ) ;
        if ( playlistId != null )
            intent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.PLAYLIST_ID", playlistId ) ;
        this.broadcastManager.sendBroadcast( intent ) ;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist ;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        return readStatus( context ) == PlaylistStatus.EXPANDING ;
    }

    /**
     * EXPANDING counts as loading here and as busy in isBusy, while LOADING and SAVING count for
     * only one of the two.
     */
    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context ) ;

        return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) ;
    }

    static boolean isBusy( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context ) ;

        return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) ;
    }

    @Override
    public void onCreate()
    {
        super.onCreate() ;
        this.broadcastManager = LocalBroadcastManager.getInstance( this ) ;
    }

    @Override
    public void onDestroy()
    {
        // An active read or write is marked CANCELLED when the service is destroyed, except while
        // saving, so a save in progress is not interrupted. A queued or running expansion is
        // cancelled as well.
        if ( ( this.status != PlaylistStatus.SAVING ) && ( this.fileStore != null ) && ( ( this.fileStore.loadState == Playlist.PlaylistFile.LoadState.READING ) || ( this.fileStore.loadState == Playlist.PlaylistFile.LoadState.WRITING ) ) )
        {
            this.fileStore.loadState = Playlist.PlaylistFile.LoadState.CANCELLED ;
        }
        if ( ( this.expander != null ) && ( ( this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING ) || ( this.expander.state == Playlist.PlaylistExpander.ExpandState.QUEUED ) ) )
        {
            this.expander.cancel() ;
        }

        super.onDestroy() ;
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Runs on the worker thread, so requests queued by startService are handled one after
        // another.
        if ( intent != null )
        {
            String action = intent.getAction() ;
            if ( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.LOAD".equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING ) ;
                String filename = intent.getStringExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME" ) ;
                // Without the extra, the maximum age is one day.
                long maxAgeMillisecs = intent.getLongExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS ) ;
                // An empty or missing file name reports ERROR_LOADING without touching the file
                // store.
                if ( ( filename == null ) || ( "".equals( filename ) ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING ) ;
                    broadcastError( filename, null ) ;
                }
                else
                {
                    Playlist playlist = loadPlaylist( filename, maxAgeMillisecs ) ;
                    // A cancel flag, or a store or expander that is still active after the load
                    // returns, means the work was interrupted. That reports CANCELLED_LOADING even
                    // when a playlist was built.
                    if ( ( this.cancelled ) || ( ( this.fileStore != null ) && ( this.fileStore.isActive() ) ) || ( ( this.expander != null ) && ( this.expander.isActive() ) ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
                        broadcastError( filename, null ) ;
                    }
                    else if ( playlist != null )
                    {
                        Intent broadcast = new Intent() ;
                        broadcast.setAction( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.broadcast.PLAYLIST_LOADED" ) ;
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
                        // The static playlist is stored before the broadcast goes out, so
                        // receivers that call getLoadedPlaylist see it.
                        setLoadedPlaylist( playlist ) ;
                        broadcast.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME", filename ) ;
                        broadcast.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId ) ;
                        this.broadcastManager.sendBroadcast( broadcast ) ;
                    }
                    else
                    {
                        Intent broadcast = new Intent() ;
                        broadcast.setAction( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ) ;
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
                        // The STATUS extra carries the reason set in loadPlaylist, such as STALE
                        // or NOT_FOUND.
                        broadcast.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.STATUS", this.status.name() ) ;
                        broadcast.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME", filename ) ;
                        this.broadcastManager.sendBroadcast( broadcast ) ;
                    }
                }
            }
            else if ( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.EXPAND".equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING ) ;
                Playlist loaded = getLoadedPlaylist();
                if ( loaded != null )
                {
                    String playlistId = loaded.playlistId;
                    int filesResId = intent.getIntExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILES_RES_ID", 0 ) ;
                    int titlesResId = intent.getIntExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.TITLES_RES_ID", 0 ) ;
                    int descriptionsResId = intent.getIntExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 ) ;
                    int trackTypesResId = intent.getIntExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 ) ;
                    String filename = intent.getStringExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME" ) ;
                    // A missing FILENAME extra is null, which passes this test. In that case
                    // savePlaylist reports ERROR_SAVING after the expansion succeeds.
                    boolean saveAfterExpanding = ( !"".equals( filename ) ) && ( intent.getBooleanExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) ;

                    Playlist expanded = null;
                    if ( this.cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
                        broadcastError( null, loaded.playlistId ) ;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if ( resources != null )
                        {
                            // The expander inherits the location and mode fields of the loaded
                            // playlist before it expands the four resource arrays into a new
                            // playlist.
                            this.expander = new Playlist.PlaylistExpander( loaded.playlistId, loaded.name ) ;
                            String[] files = resources.getStringArray( filesResId ) ;
                            String[] titles = resources.getStringArray( titlesResId ) ;
                            String[] descriptions = resources.getStringArray( descriptionsResId ) ;
                            String[] trackTypes = resources.getStringArray( trackTypesResId ) ;
                            this.expander.basePath = loaded.basePath ;
                            this.expander.folderName = loaded.folderName ;

                            this.expander.sourcePath = loaded.sourcePath;
                            this.expander.mode = loaded.mode;
                            expanded = this.expander.expand( files, titles, descriptions, trackTypes ).build() ;
                        }
                    }

                    // An expander still active after expand returns counts as cancelled, taking
                    // priority over a built result.
                    if ( ( ( this.expander != null ) && ( this.expander.isActive() ) ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
                        broadcastError( null, playlistId ) ;
                    }
                    else if ( expanded != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED ) ;

                        AudioService.onPlaylistExpanded( expanded ) ;
                        Intent broadcast = new Intent() ;
                        broadcast.setAction( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ) ;
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
                        // The expanded playlist replaces the loaded one before broadcasting and
                        // before the optional save, which writes this same object.
                        setLoadedPlaylist( expanded ) ;
                        broadcast.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId ) ;
                        this.broadcastManager.sendBroadcast( broadcast ) ;
                        if ( saveAfterExpanding )
                            savePlaylist( expanded, filename ) ;
                    }
                    else if ( !this.cancelled )
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
                        broadcastError( null, playlistId ) ;
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
                    broadcastError( null, null ) ;
                }
            }
            else if ( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.SAVE".equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING ) ;
                // SAVE writes whatever the last LOAD or EXPAND left in the static field. It
                // reports ERROR_SAVING if that field is null.
                Playlist playlist = loadedPlaylist ;
                String filename = intent.getStringExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME" ) ;
                savePlaylist( playlist, filename ) ;
            }
            else if ( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.CANCEL".equals( action ) )
            {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can interrupt a request the
     * worker is handling right now. It marks the file store cancelled, cancels the expander and
     * stops the service, and the intent is still passed on to the parent class.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            String action = intent.getAction() ;
            if ( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.CANCEL".equals( action ) )
            {
                this.cancelled = true ;
                if ( this.fileStore != null )
                {
                    this.fileStore.loadState = Playlist.PlaylistFile.LoadState.CANCELLED ;
                }
                if ( this.expander != null )
                {
                    this.expander.cancel() ;
                }
                stopSelf() ;
            }
        }
        return super.onStartCommand( intent, flags, startId ) ;
    }
}
