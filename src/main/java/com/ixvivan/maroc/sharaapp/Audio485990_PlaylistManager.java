package com.ixvivan.maroc.sharaapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step's status is persisted so other components can read it through readStatus, and each outcome
 * is sent as a local broadcast. CANCEL is handled in onStartCommand on the main thread, since a
 * queued intent would only run after the current work.
 */
public class Audio485990_PlaylistManager
    extends IntentService
{
    private LocalBroadcastManager broadcastManager ;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled ;
    private volatile Playlist.PlaylistFile fileStore ;
    private volatile Playlist.PlaylistExpander expander ;
    /**
     * Static, so the playlist outlives this service instance within the process.
     */
    private static Playlist loadedPlaylist ;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

    public Audio485990_PlaylistManager()
    {
        super( "Audio485990_PlaylistManager" ) ;
    }

    /**
     * A maximum age of 0 makes the load accept a saved playlist of any age.
     */
    static Intent createLoadIntent( Context paramContext, String paramString )
    {
        Intent localIntent = new Intent( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.LOAD", null, paramContext, Audio485990_PlaylistManager.class ) ;
        localIntent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME", paramString ) ;
        localIntent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L ) ;

        return localIntent;
    }

    private Playlist loadPlaylist( String paramString, long paramLong )
    {
        Playlist localPlaylist = null ;
        this.fileStore = new Playlist.PlaylistFile() ;
        if ( this.fileStore != null )
            try
            {
                long l = System.currentTimeMillis() ;

                this.fileStore.load( this, paramString ) ;
                // The playlist is only built when the store finished reading, in the DONE state.
                // Otherwise null is returned and the status stays LOADING.
                if ( ( !this.fileStore.isActive() ) && ( this.fileStore.loadState == Playlist.PlaylistFile.LoadState.DONE ) )
                {
                    // A negative age, from a modification time ahead of the clock, counts as stale
                    // unless any age is accepted.
                    long age = l - this.fileStore.lastModified ;
                    // A non-positive maximum age accepts a playlist of any age
                    if ( ( paramLong <= 0L ) || ( ( age >= 0L ) && ( age <= paramLong ) ) )
                    {
                        localPlaylist = new Playlist( this.fileStore, this ) ;
                        setStatus( PlaylistStatus.FRESH ) ;

                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded( localPlaylist ) ;
                    }
                    else
                    {
                        setStatus( PlaylistStatus.STALE ) ;
                    }
                }
            }
            catch ( FileNotFoundException localFileNotFoundException )
            {
                setStatus( PlaylistStatus.NOT_FOUND ) ;
            }
            catch ( IOException localIOException )
            {
                localIOException.printStackTrace() ;
                setStatus( PlaylistStatus.ERROR_LOADING ) ;
            }

        return localPlaylist ;
    }

    static PlaylistStatus readStatus( ContextWrapper paramContextWrapper )
    {
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager", 0 ) ;
        String str = PlaylistStatus.UNKNOWN.name() ;
        if ( ( localSharedPreferences != null ) && ( localSharedPreferences.contains( "STATUS" ) ) )
            str = localSharedPreferences.getString( "STATUS", str ) ;

        // valueOf throws IllegalArgumentException if the stored name is not a current constant.
        return PlaylistStatus.valueOf( str ) ;
    }

    public static String getActionPrefix()
    {
        return "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager." ;
    }

    static void setLoadedPlaylist( Playlist paramPlaylist )
    {
        loadedPlaylist = paramPlaylist ;
    }

    private void savePlaylist( Playlist paramPlaylist, String paramString )
    {
        // A null or empty filename skips saving and ends in ERROR_SAVING with an error broadcast.
        if ( ( paramPlaylist != null ) && ( paramString != null ) && ( !"".equals( paramString ) ) )
        {
            setStatus( PlaylistStatus.SAVING ) ;
            this.fileStore = new Playlist.PlaylistFile( paramPlaylist ) ;
            if ( this.fileStore == null )
                return ;
            try
            {
                this.fileStore.save( this, paramString ) ;
                setStatus( PlaylistStatus.SAVED ) ;

                broadcastPlaylistSaved( paramString ) ;
                return ;
            }
            catch ( IOException localIOException )
            {
                localIOException.printStackTrace() ;
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING ) ;
        broadcastError( paramString, null ) ;
    }

    /**
     * Keeps the field and the persisted copy in step. broadcastError reports the field, so
     * setStatus must run before it.
     */
    private void setStatus( PlaylistStatus paramPlaylistStatus )
    {
        this.status = paramPlaylistStatus ;
        putStatus( "STATUS", paramPlaylistStatus ) ;
    }

    private void broadcastPlaylistSaved( String paramString )
    {
        Intent localIntent = new Intent() ;
        localIntent.setAction( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.broadcast.PLAYLIST_SAVED" ) ;
        localIntent.addCategory( "android.intent.category.DEFAULT" ) ;
        localIntent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME", paramString ) ;
        this.broadcastManager.sendBroadcast( localIntent ) ;
    }

    private void putStatus( String paramString, PlaylistStatus paramPlaylistStatus )
    {
        SharedPreferences localSharedPreferences = getSharedPreferences( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager", 0 ) ;
        if ( localSharedPreferences != null )
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit() ;
            if ( localEditor != null )
            {
                localEditor.putString( paramString, paramPlaylistStatus.name() ) ;
                // commit writes synchronously, so readStatus elsewhere sees the new status as soon
                // as this returns; blocking is acceptable on the worker thread.
                localEditor.commit() ;
            }
        }
    }

    private void broadcastError( String paramString1, String paramString2 )
    {
        Intent localIntent = new Intent() ;
        localIntent.setAction( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.broadcast.ERROR" ) ;
        localIntent.addCategory( "android.intent.category.DEFAULT" ) ;
        localIntent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.STATUS", this.status.name() ) ;
        if ( paramString1 != null )
            localIntent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME", paramString1 ) ;
        if ( paramString2 != null )
            localIntent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.PLAYLIST_ID", paramString2 ) ;
        this.broadcastManager.sendBroadcast( localIntent ) ;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist ;
    }

    static boolean isExpanding( ContextWrapper paramContextWrapper )
    {
        return readStatus( paramContextWrapper ) == PlaylistStatus.EXPANDING ;
    }

    static boolean isLoading( ContextWrapper paramContextWrapper )
    {
        PlaylistStatus localPlaylistStatus = readStatus( paramContextWrapper ) ;

        return ( localPlaylistStatus == PlaylistStatus.LOADING ) || ( localPlaylistStatus == PlaylistStatus.EXPANDING ) ;
    }

    static boolean isBusy( ContextWrapper paramContextWrapper )
    {
        PlaylistStatus localPlaylistStatus = readStatus( paramContextWrapper ) ;

        return ( localPlaylistStatus == PlaylistStatus.SAVING ) || ( localPlaylistStatus == PlaylistStatus.EXPANDING ) ;
    }

    @Override
    public void onCreate()
    {
        super.onCreate() ;
        // Created before any intent is handled; every broadcast in this class depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance( this ) ;
    }

    @Override
    public void onDestroy()
    {
        // An in-progress read or write is marked cancelled unless a save is running, which is left
        // to finish.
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
    protected void onHandleIntent( Intent paramIntent )
    {
        if ( paramIntent != null )
        {
            String str1 = paramIntent.getAction() ;
            if ( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.LOAD".equals( str1 ) )
            {
                setStatus( PlaylistStatus.LOADING ) ;
                String str2 = paramIntent.getStringExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME" ) ;
                // Without the extra, the maximum age is one day (86400000 ms).
                long l = paramIntent.getLongExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L ) ;
                if ( ( str2 == null ) || ( "".equals( str2 ) ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING ) ;
                    broadcastError( str2, null ) ;
                }
                else
                {
                    Playlist localPlaylist = loadPlaylist( str2, l ) ;
                    // Cancellation wins over a result. A store or expander still active after the
                    // load is also treated as cancelled.
                    if ( ( this.cancelled ) || ( ( this.fileStore != null ) && ( this.fileStore.isActive() ) ) || ( ( this.expander != null ) && ( this.expander.isActive() ) ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
                        broadcastError( str2, null ) ;
                    }
                    else if ( localPlaylist != null )
                    {
                        if ( localPlaylist != null )
                        {
                            Intent localIntent = new Intent() ;
                            localIntent.setAction( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.broadcast.PLAYLIST_LOADED" ) ;
                            localIntent.addCategory( "android.intent.category.DEFAULT" ) ;
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // see the new playlist.
                            setLoadedPlaylist( localPlaylist ) ;
                            localIntent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME", str2 ) ;
                            localIntent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.playlistId ) ;
                            this.broadcastManager.sendBroadcast( localIntent ) ;
                        }
                    }
                    else
                    {
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the store was not in a loadable state.
                        Intent localIntent = new Intent() ;
                        localIntent.setAction( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ) ;
                        localIntent.addCategory( "android.intent.category.DEFAULT" ) ;
                        localIntent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.STATUS", this.status.name() ) ;
                        localIntent.putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME", str2 ) ;
                        this.broadcastManager.sendBroadcast( localIntent ) ;
                    }
                }
            }
            else if ( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.EXPAND".equals( str1 ) )
            {
                setStatus( PlaylistStatus.EXPANDING ) ;
                Playlist localPlaylist1 = getLoadedPlaylist();
                Object localObject;
                if ( localPlaylist1 != null )
                {
                    localObject = localPlaylist1.playlistId;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // throws for it.
                    int i = paramIntent.getIntExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILES_RES_ID", 0 ) ;
                    int j = paramIntent.getIntExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.TITLES_RES_ID", 0 ) ;
                    int k = paramIntent.getIntExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 ) ;
                    int m = paramIntent.getIntExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 ) ;
                    String str3 = paramIntent.getStringExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME" ) ;
                    // A null filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean bool = ( !"".equals( str3 ) ) && ( paramIntent.getBooleanExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) ;

                    Playlist localPlaylist2 = null;
                    Object localObject5;
                    if ( this.cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
                        broadcastError( null, localPlaylist1.playlistId ) ;
                    }
                    else if ( localPlaylist1 != null )
                    {
                        localObject5 = getResources();
                        if ( localObject5 != null )
                        {
                            this.expander = new Playlist.PlaylistExpander( localPlaylist1.playlistId, localPlaylist1.name ) ;
                            if ( this.expander != null )
                            {
                                String[] arrayOfString1 = ( ( Resources )localObject5 ).getStringArray( i ) ;
                                String[] arrayOfString2 = ( ( Resources )localObject5 ).getStringArray( j ) ;
                                String[] arrayOfString3 = ( ( Resources )localObject5 ).getStringArray( k ) ;
                                String[] arrayOfString4 = ( ( Resources )localObject5 ).getStringArray( m ) ;
                                this.expander.basePath = localPlaylist1.basePath ;
                                this.expander.folderName = localPlaylist1.folderName ;

                                this.expander.sourcePath = localPlaylist1.sourcePath;
                                this.expander.mode = localPlaylist1.mode;
                                localPlaylist2 = this.expander.expand( arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4 ).build() ;
                            }
                        }
                    }

                    // An expander still active after expand counts as cancelled, even when a
                    // result was built.
                    if ( ( ( this.expander != null ) && ( this.expander.isActive() ) ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
                        broadcastError( null, (String)localObject ) ;
                    }
                    else if ( localPlaylist2 != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED ) ;

                        AudioService.onPlaylistExpanded( localPlaylist2 ) ;
                        if ( localPlaylist2 != null )
                        {
                            localObject5 = new Intent() ;
                            ( (Intent)localObject5 ).setAction( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ) ;
                            ( (Intent)localObject5 ).addCategory( "android.intent.category.DEFAULT" ) ;
                            // Replaces the loaded playlist before broadcasting, so receivers read
                            // the expanded one.
                            setLoadedPlaylist( localPlaylist2 ) ;
                            ( (Intent)localObject5 ).putExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.playlistId ) ;
                            this.broadcastManager.sendBroadcast( (Intent)localObject5 ) ;
                        }
                        if ( bool )
                            savePlaylist( localPlaylist2, str3 ) ;
                    }
                    else if ( !this.cancelled )
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
                        broadcastError( null, (String)localObject ) ;
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
                    broadcastError( null, null ) ;
                }
            }
            else if ( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.SAVE".equals( str1 ) )
            {
                setStatus( PlaylistStatus.SAVING ) ;
                // Saves whatever playlist is currently loaded; null ends in ERROR_SAVING.
                Playlist localPlaylist2 = loadedPlaylist ;
                String str4 = paramIntent.getStringExtra( "com.ixvivan.maroc.sharaapp.PlaylistManager.extra.FILENAME" ) ;
                savePlaylist( localPlaylist2, str4 ) ;
            }
            else if ( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.CANCEL".equals( str1 ) )
            {
            }
        }
    }

    /**
     * CANCEL does nothing in onHandleIntent; all of its work happens here.
     */
    @Override
    public int onStartCommand( Intent paramIntent, int paramInt1, int paramInt2 )
    {
        if ( paramIntent != null )
        {
            String str = paramIntent.getAction() ;
            if ( "com.ixvivan.maroc.sharaapp.Audio485990.PlaylistManager.action.CANCEL".equals( str ) )
            {
                // The flag is never reset in this instance, so LOAD or EXPAND intents still queued
                // in it report cancelled.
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
        // The super call still queues every intent, CANCEL included, on the worker thread.
        return super.onStartCommand( paramIntent, paramInt1, paramInt2 ) ;
    }
}
