package com.ixvivan.maroc.sharaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ixvivan.maroc.sharaapp.AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME;
import static com.ixvivan.maroc.sharaapp.AudioCacheService.EXTRA_KEY;
import static com.ixvivan.maroc.sharaapp.AudioCacheService.EXTRA_PATH;

/** Records a download that finished for a cache file other than the selected
 * one: marks the key downloaded and pinned at its path in that cache and saves
 * it, then broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
  
  public static final String ACTION_SET_DOWNLOADED =
      "com.ixvivan.maroc.sharaapp.AudioCacheUpdater.action.SET_DOWNLOADED";
  
  private volatile boolean cancelled;
  
  
  public AudioCacheUpdater( ) {
    super( "AudioCacheUpdater" );
  } // AudioCacheUpdater
  
  
  @Override
  public void onCreate( ) {
    super.onCreate( );
    startForeground( R.id.audio_cache_notification , AudioCacheSaver.getNotification( this ) );
  } // onCreate
  
  
  @Override
  public void onDestroy( ) {
    cancelled = true;
    super.onDestroy( );
  } // onDestroy
  
  
  @Override
  protected void onHandleIntent( final Intent intent ) {
    if ( intent == null || !ACTION_SET_DOWNLOADED.equals( intent.getAction( ) ) )
      return;
    final String filename = intent.getStringExtra( EXTRA_AUDIO_CACHE_FILENAME );
    final String key = intent.getStringExtra( EXTRA_KEY );
    String result = "ERROR";
    try {
      // The map in memory, else its file, else a new map.
      AudioCacheMap map = AudioCacheService.getCacheMap( filename );
      if ( map == null ) {
        try {
          map = AudioCacheMap.load( this , filename );
        } catch ( final FileNotFoundException e ) {
          map = new AudioCacheMap( AudioCacheService.getMaxCacheSize( ) , null );
        } // yrt
      } // fi
      map.setPath( key , intent.getStringExtra( EXTRA_PATH ) );
      map.setPinned( key , true );
      map.setStatus( key , CacheItem.Status.DOWNLOADED );
      map.save( this , filename );
      result = cancelled ? "CANCELLED" : "SAVED";
    } catch ( final IOException ignored ) {
    } // yrt
    final Intent broadcast = new Intent(
        "com.ixvivan.maroc.sharaapp.AudioCacheUpdater.broadcast." + result );
    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    broadcast.putExtras( intent );
    LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
  } // onHandleIntent
  
} // AudioCacheUpdater
