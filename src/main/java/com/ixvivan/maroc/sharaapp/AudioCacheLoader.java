/*
 * Handles one request at a time on IntentService's worker thread. It loads the named cache map
 * from its app-private file and hands it to AudioCacheService unless the service was destroyed
 * meanwhile. It then reports the outcome in a local broadcast whose action ends in the result
 * word.
 */
package com.ixvivan.maroc.sharaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ixvivan.maroc.sharaapp.AudioCacheService.EXTRA_FILENAME;
import static com.ixvivan.maroc.sharaapp.AudioCacheService.EXTRA_MERGE_AND_DELETE;

/** Reads the cache map saved under EXTRA_FILENAME, puts it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
  
  /**
   * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
   * worker thread.
   */
  private volatile boolean cancelled;
  
  
  public AudioCacheLoader( ) {
    super( "AudioCacheLoader" );
  } // AudioCacheLoader
  
  
  @Override
  public void onDestroy( ) {
    // A load still running then reports CANCELLED instead of storing its map.
    cancelled = true;
    super.onDestroy( );
  } // onDestroy
  
  
  @Override
  protected void onHandleIntent( final Intent intent ) {
    // No broadcast is sent for a null intent.
    if ( intent == null )
      return;
    final String filename = intent.getStringExtra( EXTRA_FILENAME );
    String result;
    try {
      final AudioCacheMap map = AudioCacheMap.load( this , filename );
      if ( cancelled ) {
        result = "CANCELLED";
      } else {
        AudioCacheService.putCacheMap( filename , map );
        result = "LOADED";
      } // fi
    } catch ( final FileNotFoundException e ) {
      result = "FILE_NOT_FOUND";
    } catch ( final IOException e ) {
      result = "ERROR";
    } // yrt
    // The result word is appended to this prefix, for example broadcast.LOADED.
    final Intent broadcast = new Intent(
        "com.ixvivan.maroc.sharaapp.AudioCacheLoader.broadcast." + result );
    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    broadcast.putExtra( EXTRA_FILENAME , filename );
    // The request's flag is passed through, false if absent, so the receiver knows what the load
    // was for.
    broadcast.putExtra( EXTRA_MERGE_AND_DELETE ,
        intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE , false ) );
    LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
  } // onHandleIntent
  
} // AudioCacheLoader
