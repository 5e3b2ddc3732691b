/*
 * Holds an immutable playlist and the two ways to get one. PlaylistFile reads or writes the
 * playlist as a JSON object in an app-private file; PlaylistExpander builds it from parallel
 * arrays of file names, titles, descriptions and track types. A loaded PlaylistFile becomes a
 * Playlist through the public constructor, which fills missing values from string resources; to
 * write a Playlist back, wrap it in a new PlaylistFile and call save. Both helpers keep a volatile
 * state that another thread can poll or change to stop the work between items or buffers.
 */
package com.ixvivan.maroc.sharaapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and name, where its tracks come from, and its items.
 */
public class Playlist
{
    public final String playlistId ;
    public final String name ;
    public final String basePath ;
    public final String folderName ;
    public final String sourcePath ;
    public final String mode ;
    /**
     * An unmodifiable copy made at construction, so later changes to the source list do not show
     * here.
     */
    public final List<PlaylistItem> items ;

    /**
     * Takes the values of a loaded store. What a new store lacks comes from the app's resources:
     * the id, the name and the source path; the rest stay empty.
     */
    public Playlist( PlaylistFile file, Context context )
    {
        // Each null field takes its fallback. For example, a file without "name" gets the app_name
        // string, and one without "basePath" gets "". file.items is never null because
        // PlaylistFile creates it.
        this( orDefault( file.playlistId, context.getString( R.string.playlist_id ) ),
              orDefault( file.name, context.getString( R.string.app_name ) ),
              orDefault( file.basePath, "" ),
              orDefault( file.folderName, "" ),
              orDefault( file.sourcePath, context.getString( R.string.playlist_source_path ) ),
              orDefault( file.mode, "" ),
              file.items ) ;
    }

    private Playlist( String playlistId, String name, String basePath, String folderName,
                      String sourcePath, String mode, List<PlaylistItem> items )
    {
        this.playlistId = playlistId ;
        this.name = name ;
        this.basePath = basePath ;
        this.folderName = folderName ;
        this.sourcePath = sourcePath ;
        this.mode = mode ;
        // The ArrayList copy cuts the playlist off from the caller's list, and the wrapper makes
        // add or remove throw UnsupportedOperationException.
        this.items = Collections.unmodifiableList( new ArrayList<>( items ) ) ;
    }

    private static String orDefault( String value, String fallback )
    {
        return ( value != null ) ? value : fallback ;
    }

    /**
     * The playlist saved as JSON in an app-private file.
     */
    public static class PlaylistFile
    {
        /**
         * IDLE before any call or after a failed read or write, READING or WRITING while busy,
         * DONE on success. load and save never set CANCELLED themselves; another thread assigning
         * it stops the loop that is running.
         */
        public enum LoadState
        {
            IDLE, READING, WRITING, CANCELLED, DONE
        }

        /**
         * Volatile because a second thread cancels by writing this field while load or save polls
         * it.
         */
        public volatile LoadState loadState = LoadState.IDLE ;
        /**
         * Set from the file's modification time once the items loop has run; it stays 0 if the
         * read stopped before parsing.
         */
        public long lastModified ;
        String playlistId ;
        String name ;
        String basePath ;
        String folderName ;
        String sourcePath ;
        String mode ;
        /**
         * load appends to this list without clearing it, so loading twice into one object repeats
         * the items.
         */
        final List<PlaylistItem> items = new ArrayList<>() ;

        public PlaylistFile()
        {
        }

        public PlaylistFile( Playlist playlist )
        {
            playlistId = playlist.playlistId ;
            name = playlist.name ;
            basePath = playlist.basePath ;
            folderName = playlist.folderName ;
            sourcePath = playlist.sourcePath ;
            mode = playlist.mode ;
            items.addAll( playlist.items ) ;
        }

        public boolean isActive()
        {
            return ( loadState == LoadState.READING ) || ( loadState == LoadState.WRITING ) ;
        }

        /**
         * Ends DONE, or stays CANCELLED when cancelled while reading.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load( Context context, String filename ) throws IOException
        {
            // openFileInput throws FileNotFoundException before the state changes, so a missing
            // file leaves loadState as it was.
            FileInputStream in = context.openFileInput( filename ) ;
            loadState = LoadState.READING ;
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;
                byte[] buffer = new byte[ 8192 ] ;
                int count ;
                // The state is checked before each read, so a cancel stops the read after at most
                // one more buffer.
                while ( ( loadState == LoadState.READING ) && ( ( count = in.read( buffer ) ) > 0 ) )
                    bytes.write( buffer, 0, count ) ;
                // A cancelled read returns without touching any field and keeps the state the
                // canceller set. The finally block still closes the stream.
                if ( loadState != LoadState.READING )
                    return ;
                JSONObject json = new JSONObject( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) ) ;
                // optString with a null fallback keeps absent keys null, so the Playlist
                // constructor can fill in its defaults.
                playlistId = json.optString( "playlistId", null ) ;
                name = json.optString( "name", null ) ;
                basePath = json.optString( "basePath", null ) ;
                folderName = json.optString( "folderName", null ) ;
                sourcePath = json.optString( "sourcePath", null ) ;
                mode = json.optString( "mode", null ) ;
                // "items" is required, and each entry must have "file". A missing one throws
                // JSONException, which becomes an IOException. A missing title, description or
                // trackType reads as "".
                JSONArray array = json.getJSONArray( "items" ) ;
                // A cancel between entries ends the loop but keeps the items already added. The
                // method then returns normally and the state stays as the canceller left it.
                for ( int i = 0 ; ( i < array.length() ) && ( loadState == LoadState.READING ) ; i++ )
                {
                    JSONObject o = array.getJSONObject( i ) ;
                    items.add( new PlaylistItem( o.getString( "file" ), o.optString( "title" ),
                                                 o.optString( "description" ), o.optString( "trackType" ) ) ) ;
                }
                lastModified = context.getFileStreamPath( filename ).lastModified() ;
                if ( loadState == LoadState.READING )
                    loadState = LoadState.DONE ;
            }
            catch ( JSONException e )
            {
                // Only a state still READING is reset to IDLE, so a cancel that came in during
                // parsing stays visible.
                if ( loadState == LoadState.READING )
                    loadState = LoadState.IDLE ;
                throw new IOException( e ) ;
            }
            finally
            {
                in.close() ;
            }
        }

        /**
         * Ends DONE. A save that is cancelled writes nothing and throws.
         */
        public void save( Context context, String filename ) throws IOException
        {
            // All items are turned into JSON before the file is opened, so a cancel caught in the
            // loop throws InterruptedIOException and leaves the existing file as it was.
            loadState = LoadState.WRITING ;
            try
            {
                JSONArray array = new JSONArray() ;
                for ( PlaylistItem item : items )
                {
                    if ( loadState != LoadState.WRITING )
                        throw new InterruptedIOException( "Saving " + filename + " was cancelled" ) ;
                    array.put( new JSONObject().put( "file", item.file ).put( "title", item.title )
                               .put( "description", item.description ).put( "trackType", item.trackType ) ) ;
                }
                // org.json's put drops a key whose value is null, so null fields are left out of
                // the file and read back as null by load.
                byte[] bytes = new JSONObject().put( "playlistId", playlistId ).put( "name", name )
                               .put( "basePath", basePath ).put( "folderName", folderName )
                               .put( "sourcePath", sourcePath ).put( "mode", mode )
                               .put( "items", array ).toString().getBytes( StandardCharsets.UTF_8 ) ;
                // MODE_PRIVATE replaces whatever the file held before.
                try ( FileOutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE ) )
                {
                    out.write( bytes ) ;
                }
                // The cancel check runs only once per item, so a cancel that arrives after the
                // loop still ends in DONE.
                loadState = LoadState.DONE ;
            }
            catch ( JSONException e )
            {
                throw new IOException( e ) ;
            }
            finally
            {
                // After an exception the state goes back to IDLE, unless a canceller had already
                // changed it. A cancelled save therefore ends with the canceller's value, not
                // IDLE.
                if ( loadState == LoadState.WRITING )
                    loadState = LoadState.IDLE ;
            }
        }
    }

    /**
     * Builds a playlist from lists of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState
        {
            QUEUED, RUNNING, DONE
        }

        /**
         * QUEUED until expand starts, RUNNING during expand, and DONE only when expand finishes
         * without a cancel.
         */
        public volatile ExpandState state = ExpandState.QUEUED ;
        /**
         * Set sourcePath before calling expand, because resolve reads it for every file. basePath,
         * folderName and mode are only passed through to the built playlist.
         */
        public String basePath = "" ;
        public String folderName = "" ;
        public String sourcePath = "" ;
        public String mode = "" ;
        private final String playlistId ;
        private final String name ;
        private final List<PlaylistItem> items = new ArrayList<>() ;
        /**
         * Set by cancel from any thread and never reset, so after a cancel every later expand adds
         * no items and leaves the state RUNNING.
         */
        private volatile boolean cancelled ;

        public PlaylistExpander( String playlistId, String name )
        {
            this.playlistId = playlistId ;
            this.name = name ;
        }

        /**
         * One item for each file; a file name is taken relative to sourcePath. A cancelled expand
         * stops and stays active.
         */
        public PlaylistExpander expand( String[] files, String[] titles, String[] descriptions, String[] trackTypes )
        {
            state = ExpandState.RUNNING ;
            // items is never cleared, so a second expand appends after the first; a cancel stops
            // between files and keeps the items already added.
            for ( int i = 0 ; ( i < files.length ) && ( !cancelled ) ; i++ )
            {
                items.add( new PlaylistItem( resolve( files[ i ] ), at( titles, i ), at( descriptions, i ), at( trackTypes, i ) ) ) ;
            }
            // A cancelled expand leaves the state RUNNING, so isActive keeps returning true.
            if ( !cancelled )
                state = ExpandState.DONE ;
            return this ;
        }

        private String resolve( String file )
        {
            // A name that already holds "://" is kept as given, and so is every name when
            // sourcePath is null or empty.
            if ( ( sourcePath == null ) || ( "".equals( sourcePath ) ) || ( file.contains( "://" ) ) )
                return file ;
            return sourcePath.replaceAll( "/+$", "" ) + "/" + file.replaceAll( "^/+", "" ) ;
        }

        private static String at( String[] values, int i )
        {
            // Shorter arrays are padded with "": three files and one title give the second and
            // third items empty titles.
            return ( i < values.length ) ? values[ i ] : "" ;
        }

        public Playlist build()
        {
            // The constructor copies items, so a playlist built now does not change if expanding
            // continues afterwards.
            return new Playlist( playlistId, name, basePath, folderName, sourcePath, mode, items ) ;
        }

        public void cancel()
        {
            cancelled = true ;
        }

        public boolean isActive()
        {
            return ( state == ExpandState.QUEUED ) || ( state == ExpandState.RUNNING ) ;
        }
    }
}
