package com.ixvivan.maroc.sharaapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import static com.ixvivan.maroc.sharaapp.AudioCacheService.EXTRA_FILENAME;

/** Writes AudioCacheService.getCacheMap( filename ) to that app-private file
 * and broadcasts SAVED, CANCELLED or ERROR. It runs in the foreground, since it
 * is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
  
  private volatile boolean cancelled;
  
  
  public AudioCacheSaver( ) {
    super( "AudioCacheSaver" );
  } // AudioCacheSaver
  
  
  // The notification of the cache's own foreground work, on AudioCacheService's channel.
  static Notification getNotification( final Context context ) {
    return new NotificationCompat.Builder( context , AudioCacheService.CHANNEL_ID )
        .setContentTitle( context.getString( R.string.status_saving_cache ) )
        .setSmallIcon( android.R.drawable.stat_sys_download_done )
        .setOngoing( true )
        .build( );
  } // getNotification
  
  
  @Override
  public void onCreate( ) {
    super.onCreate( );
    startForeground( R.id.audio_cache_notification , getNotification( this ) );
  } // onCreate
  
  
  @Override
  public void onDestroy( ) {
    cancelled = true;
    super.onDestroy( );
  } // onDestroy
  
  
  @Override
  protected void onHandleIntent( final Intent intent ) {
    if ( intent == null )
      return;
    final String filename = intent.getStringExtra( EXTRA_FILENAME );
    final AudioCacheMap map = AudioCacheService.getCacheMap( filename );
    String result = "ERROR";
    if ( map != null ) {
      try {
        map.save( this , filename );
        result = cancelled ? "CANCELLED" : "SAVED";
      } catch ( final IOException ignored ) {
      } // yrt
    } // fi
    final Intent broadcast = new Intent(
        "com.ixvivan.maroc.sharaapp.AudioCacheSaver.broadcast." + result );
    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    broadcast.putExtra( EXTRA_FILENAME , filename );
    LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
  } // onHandleIntent
  
} // AudioCacheSaver
