package com.ixvivan.maroc.sharaapp;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/** Maps keys (the URLs of the audio files) to cache items, holding at most
 * maxItems of them. Past the limit the least recently used unpinned item is
 * dropped and its file deleted. The map is saved as JSON in an app-private
 * file.
 */
public class AudioCacheMap {
  
  public interface FileDeleteListener {
    void onFileDeleted( String key , String path , boolean success );
  } // FileDeleteListener
  
  public static final AudioCacheMap EMPTY = new AudioCacheMap( 0 , null );
  
  CacheStatusListener statusListener;
  FileDeleteListener fileDeleteListener;
  
  private final int maxItems;
  // In access order, so the first entry is the least recently used one.
  private final LinkedHashMap<String,CacheItem> items =
      new LinkedHashMap<>( 16 , 0.75f , true );
  
  
  public AudioCacheMap( final int maxItems , final FileDeleteListener fileDeleteListener ) {
    this.maxItems = maxItems;
    this.fileDeleteListener = fileDeleteListener;
  } // AudioCacheMap
  
  
  public synchronized boolean contains( final String key ) {
    return items.containsKey( key );
  } // contains
  
  
  public synchronized boolean isCached( final String key ) {
    final CacheItem item = items.get( key );
    return item != null && item.path != null && item.path.length( ) > 0;
  } // isCached
  
  
  public synchronized String getPath( final String key ) {
    final CacheItem item = items.get( key );
    return item != null && item.path != null ? item.path : "";
  } // getPath
  
  
  public synchronized String getKey( final String path ) {
    for ( final CacheItem item : items.values( ) ) {
      if ( item.path != null && item.path.equals( path ) )
        return item.key;
    } // rof
    return "";
  } // getKey
  
  
  public synchronized CacheItem getItem( final String key ) {
    final CacheItem item = items.get( key );
    return item != null ? item : CacheItem.empty( );
  } // getItem
  
  
  /** The folder for audio files: the public Music directory. */
  public String getDirectory( ) {
    return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC )
        .getAbsolutePath( );
  } // getDirectory
  
  
  /** A file in the audio folder named after the key's last path segment. */
  public String makePath( final String key ) {
    String name = Uri.parse( key ).getLastPathSegment( );
    if ( name == null || name.length( ) == 0 )
      name = Integer.toHexString( key.hashCode( ) );
    return new File( getDirectory( ) , name ).getPath( );
  } // makePath
  
  
  public void setPath( final String key , final String path ) {
    synchronized ( this ) {
      obtain( key ).path = path;
    }
    evict( );
  } // setPath
  
  
  public void setSize( final String key , final int size ) {
    synchronized ( this ) {
      obtain( key ).size = size;
    }
    evict( );
  } // setSize
  
  
  public void setPinned( final String key , final boolean pinned ) {
    synchronized ( this ) {
      obtain( key ).pinned = pinned;
    }
    evict( );
  } // setPinned
  
  
  public void setStatus( final String key , final CacheItem.Status status ) {
    setSizeAndStatus( key , -1 , status );
  } // setStatus
  
  
  /** A negative size leaves the size as it is. */
  public void setSizeAndStatus( final String key , final int size ,
      final CacheItem.Status status ) {
    final boolean changed;
    synchronized ( this ) {
      final CacheItem item = obtain( key );
      if ( size >= 0 )
        item.size = size;
      changed = item.status != status;
      item.status = status;
    }
    evict( );
    final CacheStatusListener listener = statusListener;
    if ( changed && listener != null )
      listener.onStatusChanged( key , status );
  } // setSizeAndStatus
  
  
  /** Puts the other map's items into this one, replacing the same keys. */
  public void mergeFrom( final AudioCacheMap other ) {
    final List<CacheItem> copies = new ArrayList<>( );
    synchronized ( other ) {
      for ( final CacheItem item : other.items.values( ) ) {
        copies.add( new CacheItem( item.key , item.path , item.size , item.status , item.pinned ) );
      } // rof
    }
    synchronized ( this ) {
      for ( final CacheItem item : copies ) {
        items.put( item.key , item );
      } // rof
    }
    evict( );
  } // mergeFrom
  
  
  private CacheItem obtain( final String key ) {
    CacheItem item = items.get( key );
    if ( item == null ) {
      item = new CacheItem( key , "" , 0 , CacheItem.Status.READY , false );
      items.put( key , item );
    } // fi
    return item;
  } // obtain
  
  
  // Drops least recently used unpinned items while there are too many, deleting their files.
  private void evict( ) {
    while ( true ) {
      CacheItem dropped = null;
      synchronized ( this ) {
        if ( items.size( ) <= maxItems )
          return;
        final Iterator<CacheItem> it = items.values( ).iterator( );
        while ( it.hasNext( ) && dropped == null ) {
          final CacheItem item = it.next( );
          if ( !item.pinned ) {
            dropped = item;
            it.remove( );
          } // fi
        } // elihw
      }
      if ( dropped == null )
        return;
      if ( dropped.path != null && dropped.path.length( ) > 0 ) {
        final File file = new File( dropped.path );
        final boolean success = file.delete( ) || !file.exists( );
        final FileDeleteListener listener = fileDeleteListener;
        if ( listener != null )
          listener.onFileDeleted( dropped.key , dropped.path , success );
      } // fi
    } // elihw
  } // evict
  
  
  /** Reads the map saved in the app-private file.
   * @throws java.io.FileNotFoundException  There is no such file.
   */
  public static AudioCacheMap load( final Context context , final String filename )
      throws IOException {
    final AudioCacheMap map = new AudioCacheMap( AudioCacheService.getMaxCacheSize( ) , null );
    try ( FileInputStream in = context.openFileInput( filename ) ) {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
      final byte[] buffer = new byte[ 8192 ];
      int count;
      while ( ( count = in.read( buffer ) ) > 0 )
        bytes.write( buffer , 0 , count );
      final JSONArray array = new JSONObject(
          new String( bytes.toByteArray( ) , StandardCharsets.UTF_8 ) ).getJSONArray( "items" );
      for ( int i = 0; i < array.length( ); i++ ) {
        final JSONObject o = array.getJSONObject( i );
        final CacheItem item = new CacheItem( o.getString( "key" ) , o.optString( "path" ) ,
            o.optInt( "size" ) , CacheItem.Status.valueOf( o.getString( "status" ) ) ,
            o.optBoolean( "pinned" ) );
        map.items.put( item.key , item );
      } // rof
    } catch ( final JSONException | IllegalArgumentException e ) {
      throw new IOException( e );
    } // yrt
    return map;
  } // load
  
  
  /** Writes the map to the app-private file, least recently used item first. */
  public void save( final Context context , final String filename ) throws IOException {
    final JSONArray array = new JSONArray( );
    try {
      synchronized ( this ) {
        for ( final CacheItem item : items.values( ) ) {
          array.put( new JSONObject( ).put( "key" , item.key ).put( "path" , item.path )
              .put( "size" , item.size ).put( "status" , item.status.name( ) )
              .put( "pinned" , item.pinned ) );
        } // rof
      }
      final byte[] bytes = new JSONObject( ).put( "items" , array ).toString( )
          .getBytes( StandardCharsets.UTF_8 );
      try ( FileOutputStream out = context.openFileOutput( filename , Context.MODE_PRIVATE ) ) {
        out.write( bytes );
      } // yrt
    } catch ( final JSONException e ) {
      throw new IOException( e );
    } // yrt
  } // save
  
} // AudioCacheMap
