/*
 * Keeps the currently selected audio cache map, whose items are keyed by source URI, and
 * coordinates the worker services that download files and that load, save and update cache files.
 * Requests arrive either as start intents through onStartCommand or as direct calls from bound
 * clients. Each worker reports back through local broadcasts, which the four inner receivers turn
 * into item status changes and this service's own BROADCAST_* intents. The receivers and callers
 * share the current map, the file names of the save and load in flight, the set of pending
 * downloads and the count of active ones. When the last tracked download ends, unsaved changes are
 * written and the foreground notification is removed.
 */
package com.ixvivan.maroc.sharaapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, so they can call the public methods
 * directly instead of sending start intents.
 */
@SuppressWarnings( { "WeakerAccess", "unused", "RedundantSuppression" } )
public class AudioCacheService extends Service implements AudioCacheControl {
  
  
  static int getMaxCacheSize( ) {
    // Every AudioCacheMap this service creates gets this capacity of 1024 items.
    return MAX_CACHE_ITEMS;
  } // getMaxCacheSize
  
  
  @Override
  public IBinder onBind( final Intent intent ) {
    // Each bind gets a fresh binder, but all of them wrap the same service instance.
    return new ServiceBinder<>( this );
  } // onBind
  
  
  @Override
  public void onCreate( ) {
    
    super.onCreate( );
    
    // Must be set before any receiver is registered or any broadcast is sent, because every
    // broadcast in this class goes through it and stays inside the app process.
    broadcastManager = LocalBroadcastManager.getInstance( this );
    
    notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O onward, so older versions post to CHANNEL_ID
    // without creating one.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance, hidden on the lock screen, with no badge, lights or vibration, so the
      // frequent progress updates stay quiet.
      final NotificationChannel channel = new NotificationChannel( CHANNEL_ID ,
          getString( R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW );
      channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
      channel.setShowBadge( false );
      channel.enableLights( false );
      channel.enableVibration( false );
      notificationManager.createNotificationChannel( channel );
    }
    
    // Keeps the map made by the field initializer unless it is null or the shared
    // AudioCacheMap.EMPTY, so an existing map is not discarded.
    if ( cache == null || cache == AudioCacheMap.EMPTY ) {
      cache = new AudioCacheMap( MAX_CACHE_ITEMS , fileDeleteListener );
    }
    // Routes status changes through changeListener, which stamps lastChangeTime so that
    // hasPendingChanges knows a save is due.
    cache.statusListener = changeListener;
    
    // Each receiver is registered only while its field is null; onDestroy unregisters it and nulls
    // the field, so a later onCreate registers it again.
    if ( downloaderReceiver == null ) {
      
      // Listens for the five result actions from FileDownloader. Adding CATEGORY_DEFAULT lets
      // broadcasts that carry that category match, while broadcasts with no category match anyway.
      final IntentFilter filter = new IntentFilter(
          "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.DOWNLOADED" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.DOWNLOADING" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.PROGRESS" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.CANCELLED" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.ERROR" );
      //noinspection ConstantConditions
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      downloaderReceiver = new FileDownloaderReceiver( );
      broadcastManager.registerReceiver( downloaderReceiver , filter );
    }
    
    if ( saverReceiver == null ) {
      final IntentFilter filter = new IntentFilter(
          "com.ixvivan.maroc.sharaapp.AudioCacheSaver.broadcast.SAVED" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.AudioCacheSaver.broadcast.CANCELLED" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.AudioCacheSaver.broadcast.ERROR" );
      //noinspection ConstantConditions
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      saverReceiver = new AudioCacheSaverReceiver( );
      broadcastManager.registerReceiver( saverReceiver , filter );
      // An empty name means no save is in flight, so the first startSaver call is not skipped by
      // its equals check.
      savingFilename = "";
    }
    
    if ( loaderReceiver == null ) {
      final IntentFilter filter = new IntentFilter(
          "com.ixvivan.maroc.sharaapp.AudioCacheLoader.broadcast.LOADED" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.AudioCacheLoader.broadcast.CANCELLED" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.AudioCacheLoader.broadcast.ERROR" );
      //noinspection ConstantConditions
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      loaderReceiver = new AudioCacheLoaderReceiver( );
      broadcastManager.registerReceiver( loaderReceiver , filter );
      // An empty name means no load is in flight, so startLoader accepts any non-empty file name.
      loadingFilename = "";
    }
    
    if ( updaterReceiver == null ) {
      final IntentFilter filter = new IntentFilter(
          "com.ixvivan.maroc.sharaapp.AudioCacheUpdater.broadcast.SAVED" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.AudioCacheUpdater.broadcast.CANCELLED" );
      filter.addAction( "com.ixvivan.maroc.sharaapp.AudioCacheUpdater.broadcast.ERROR" );
      //noinspection ConstantConditions
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      updaterReceiver = new AudioCacheUpdaterReceiver( );
      broadcastManager.registerReceiver( updaterReceiver , filter );
    }
    
  } // onCreate
  
  
  @Override
  public int onStartCommand( final Intent intent , final int flags ,
      final int startId ) {
    final String action =intent.getAction( );
    if ( action.equals( ACTION_START ) ) {
      // Nothing else to do.
    } else if ( action.equals( ACTION_SAVE_CACHE ) ) {
      // Save cache.
      String filename = intent.getStringExtra( EXTRA_FILENAME );
      // An empty or missing file name falls back to the current cache file; if both are empty,
      // startSaver ignores the request.
      if ( (filename == null || filename.length( ) == 0) &&
          currentFilename != null && currentFilename.length( ) > 0 ) {
        filename = currentFilename;
      } // fi
      final boolean onlyIfChanged = intent.getBooleanExtra( EXTRA_ONLY_IF_CHANGED , false );
      // With onlyIfChanged set, the save is skipped unless a change came after the last save, e.g.
      // change at 5000 ms and save at 6000 ms gives no save.
      if ( onlyIfChanged==false || hasPendingChanges( ) ) {
        saveCache( filename );
      } // fi
    } else if ( action.equals( ACTION_LOAD_CACHE ) ) {
      // Load cache.
      String filename = intent.getStringExtra( EXTRA_FILENAME );
      // Same fallback as for saving; startLoader then ignores empty names and names already being
      // loaded.
      if ( (filename == null || filename.length( ) == 0) &&
          currentFilename != null && currentFilename.length( ) > 0 ) {
        filename = currentFilename;
      } // fi
      startLoader( filename );
    } else if ( action.equals( ACTION_SET_ITEM ) ) {
    } else if ( action.equals( ACTION_DOWNLOAD ) ) {
      final String key = intent.getStringExtra( EXTRA_FROM_URI );
      final boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE , false );
      final boolean autoPlay = intent.getBooleanExtra( EXTRA_AUTOPLAY , false );
      final PendingIntent autoPlayIntent =
          intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
      // The URI doubles as the cache key.
      download( key , overwrite , autoPlay , autoPlayIntent );
    } else if ( action.equals( ACTION_DELETE ) ) {
      final String key = intent.getStringExtra( EXTRA_FROM_URI );
      // deleteItem's boolean result is dropped here because a start intent has no caller to
      // receive it.
      deleteItem( key );
    } // fi
    return Service.START_NOT_STICKY;
  } // onStartCommand
  
  
  @Override
  public void onTaskRemoved( final Intent intent ) {
    super.onTaskRemoved( intent );
  }
  
  
  @Override
  public boolean onUnbind( final Intent intent ) {
    // Returning true asks the system to call onRebind when a client binds again.
    return true;
  }
  
  
  @Override
  public void onDestroy( ) {
    // Receivers are removed first, so no late worker result reaches the map while it is being
    // detached.
    if ( downloaderReceiver != null ) {
      broadcastManager.unregisterReceiver( downloaderReceiver );
      downloaderReceiver = null;
    } // fi
    if ( saverReceiver != null ) {
      broadcastManager.unregisterReceiver( saverReceiver );
      saverReceiver = null;
      // Clearing the name before saveCurrent makes sure a save still in flight for the same file
      // does not block this final save.
      savingFilename = "";
    } // fi
    if ( loaderReceiver != null ) {
      broadcastManager.unregisterReceiver( loaderReceiver );
      loaderReceiver = null;
      loadingFilename = "";
    } // fi
    if ( updaterReceiver != null ) {
      broadcastManager.unregisterReceiver( updaterReceiver );
      updaterReceiver = null;
    } // fi
    // startSaver registers the map in the static cacheMaps under the current name, so the saver
    // can still reach it after the field is nulled below.
    saveCurrent( );
    if ( cache != null ) {
      cache.statusListener = null;
      cache.fileDeleteListener = null;
    } // fi
    cache = null;
    super.onDestroy( );
  } // onDestroy
  
  
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  } // onLowMemory
  
  
  final void saveCache( final String filename ) {
    // Nothing happens for an empty file name, a null map, or while a save of the same file is in
    // flight.
    startSaver( filename , cache );
  } // saveCache
  
  
  /** Select the specified cache, or create a new one if there is no
   * cache for this file.
   * @param filename  Name of audio cache file to be used.
   * @param mergeOldMap  Set to <code>true</code> to merge the current cache
   *  into the new cache map.
   */
  @SuppressWarnings( "WeakerAccess" )
  final void selectCache( final String filename , final boolean mergeOldMap ) {
    // A file with no registered map gets a fresh empty map, registered at once, and a loader is
    // started to fill it. When the loader later reports LOADED for the current file, this method
    // is called again and takes the else branch.
    AudioCacheMap newMap = getCacheMap( filename );
    if ( newMap == null ) {
      cache = new AudioCacheMap( MAX_CACHE_ITEMS , fileDeleteListener );
      cache.statusListener = changeListener;
      putCacheMap( filename , cache );
      startLoader( filename );
    } else {
      // Re-attaches this instance's listeners, because the map may have been registered under the
      // name by another instance or by a worker.
      newMap.fileDeleteListener = fileDeleteListener;
      newMap.statusListener = changeListener;
      if ( mergeOldMap && cache != null && newMap != cache )
        newMap.mergeFrom( cache );
      cache = newMap;
    } // fi
    // Set in both branches; the receivers compare incoming file names against it to decide whether
    // a result belongs to the current cache.
    currentFilename = filename;
  } // selectCache
  
  
  final void startLoader( final String filename ) {
    // A name equal to loadingFilename is skipped, so repeated load requests start the loader only
    // once. loadingFilename is cleared again by the loader receiver on LOADED for the current
    // file, CANCELLED, and the non-merge FILE_NOT_FOUND and ERROR results.
    if ( filename != null && filename.length( ) > 0 ) {
      if ( filename.equals( loadingFilename ) == false ) {
        // Loader entry point.
        final Intent intent = new Intent( this , AudioCacheLoader.class );
        intent.putExtra( EXTRA_FILENAME , filename );
        loadingFilename = filename;
        startService( intent );
        // Clears the queued name so the saver receiver does not start a second load of the same
        // file after its save finishes.
        if ( filename.equals( queuedFilename ) )
          queuedFilename = "";
      } // fi
    } // fi
  } // startLoader
  
  
  public final boolean downloadItem( final String from ) {
    // Plain download with no overwrite and no auto-play.
    return download( from , false , false , null );
  } // downloadItem
  
  
  public final boolean download( final String from , final boolean overwrite ,
      final boolean autoPlay , final PendingIntent autoplayIntent ) {
    // Checked first, so a repeated request neither starts a second download nor raises the active
    // download count again.
    if ( isPending( from ) )
      return true;
    if ( cache != null && from != null && from.length( ) > 0 ) {
      // A cached entry whose file still exists is reported as ALREADY_IN_CACHE without any network
      // work; a cached entry whose file is gone falls through and is downloaded again.
      if ( !overwrite && cache.isCached( from ) ) {
        final String path = cache.getPath( from );
        if ( new File( path ).exists( ) ) {
          cache.setStatus( from , CacheItem.Status.READY );
          broadcastAlreadyInCache( from , path );
          return true;
        } // fi
      } // fi
      // Nothing is queued and false is returned when ConnectivityChecker.isOnline() reports false.
      if ( ConnectivityChecker.isOnline( ) ) {
        // Counted only here, where a download starts, since only its end counts it back down.
        startForegroundNotification( getNotificationBuilder( )
            .setContentText( "" )
            .build( ) );
        // Set to QUEUED before the worker starts, so listeners see the item queued before any
        // DOWNLOADING broadcast can arrive.
        cache.setStatus( from , CacheItem.Status.QUEUED );
        
        // Ensure the audio directory is created.
        final File dir = new File( cache.getDirectory( ) );
        // The mkdirs result is not needed, because it is also false when the directory already
        // exists.
        dir.mkdirs( );

        final String fileName = cache.makePath( from );
        // The destination path is stored on the item before the download, so the item's path
        // lookups already give the target file.
        cache.setPath( from , fileName );

        final Intent intent = new Intent( this , FileDownloader.class );
        intent.putExtra( EXTRA_FROM_URI , from );
        intent.putExtra( EXTRA_TO_PATH , cache.getPath( from ) );
        intent.putExtra( EXTRA_ACCEPT_HEADER , "audio/*" );
        intent.putExtra( EXTRA_AUTOPLAY , autoPlay );
        // Carries the cache file name so the receiver can tell whether the result belongs to the
        // cache that is current when it arrives.
        intent.putExtra( EXTRA_AUDIO_CACHE_FILENAME , currentFilename );
        intent.putExtra( EXTRA_TIMESTAMP , System.currentTimeMillis( ) );
        if ( autoplayIntent != null ) {
          intent.putExtra( EXTRA_AUTOPLAY_INTENT , autoplayIntent );
        } // fi
        intent.putExtra( EXTRA_OVERWRITE , overwrite );
        final ArrayList<String> list = new ArrayList<>( );
        list.add( "text/html" );
        // Lists text/html as an unacceptable response type alongside the audio Accept header.
        intent.putStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES , list );
        //noinspection ConstantConditions
        startService( intent );

        // Marked pending only after the worker has been started; the receivers use this set to
        // decide which results count down activeDownloads.
        addPending( from );
        return true;
      } // fi
    } // fi
    return false;
  } // download
  
  
  public final void setItemStatus( String from , final CacheItem.Status status ) {
    // This setter and the ones below do nothing once onDestroy has nulled the map.
    if ( cache != null )
      cache.setStatus( from , status );
  } // setItemStatus
  
  
  public final void setItemSize( String key , int fileSize ) {
    if ( cache != null )
      cache.setSize( key , fileSize );
  } // setItemSize
  
  
  public final void setItemSizeAndStatus( String key , int fileSize ,
      final CacheItem.Status status ) {
    if ( cache != null )
      cache.setSizeAndStatus( key , fileSize , status );
  } // setItemSizeAndStatus
  
  
  public final void setItemPinned( String key , boolean pinned ) {
    if ( cache != null )
      cache.setPinned( key , pinned );
  } // setItemPinned
  

  public final boolean isDownloaded( final String key ) {
    // Uses contains while isCached uses isCached on the map; both return false when there is no
    // map.
    return cache != null ? cache.contains( key ) : false;
  } // isDownloaded

  
  public final boolean isCached( final String key ) {
    return cache != null ? cache.isCached( key ) : false;
  } // isCached

  
  public final String getItemPath( final String key ) {
    // With no map, this and the lookups below return an empty string or CacheItem.empty() instead
    // of null.
    return cache != null ? cache.getPath( key ) : "";
  } // getItemPath

  
  public final String getItemKey( final String path ) {
    return cache != null ? cache.getKey( path ) : "";
  } // getItemKey
  
  
  public final CacheItem getItem( final String key ) {
    return cache != null ? cache.getItem( key ) : CacheItem.empty( );
  } // getItem
  
  
  public final String getCacheDirectory( ) {
    return cache != null ? cache.getDirectory( ) : "";
  } // getCacheDirectory
  
  
  public final boolean deleteItem( final String key ) {
    // Returns true for any cached key, before the asynchronous delete has finished, and false
    // otherwise.
    if ( cache != null &&
        key != null && key.length( ) > 0 &&
        cache.isCached( key ) ) {
      final String path = cache.getPath( key );
      if ( path != null && path.length( ) > 0 ) {
        if ( new File( path ).exists( ) ) {
          // FileDeleter runs the delete with a callback. On success the item is unpinned, set to
          // READY and DELETED is broadcast; on failure an error naming the path is broadcast.
          new FileDeleter( new FileDeleter.DeleteCallback( ) {
            @Override
            public void onDeleted( boolean success ) {
              if ( success ) {
                cache.setPinned( key , false );
                cache.setStatus( key , CacheItem.Status.READY );
                broadcastDeleted( key , path );
              } else {
                broadcastErrorMessage( key ,
                    getString( R.string.unable_to_delete_file , path ) );
              } // fi
            } // onDeleted
          } ).execute( path );
        } else {
          // The file is already gone, so the item is reset directly and no DELETED broadcast is
          // sent.
          cache.setPinned( key , false );
          cache.setStatus( key , CacheItem.Status.READY );
        } // fi
      } // fi
      return true;
    } // fi
    return false;
  } // deleteItem
  
  
  /** Put a cache map in a global map for later use. Used mainly to store
   * the instance of the current cache while the service is running.
   * @param filename  Name of cache file.
   * @param map  Instance of cache map.
   */
  public static void putCacheMap( final String filename , final AudioCacheMap map ) {
    // Empty names are ignored. The static map is created on first use, and a null map removes the
    // entry, because ConcurrentHashMap does not accept null values.
    if ( filename != null && filename.length( ) > 0 ) {
      if ( cacheMaps == null ) {
        cacheMaps = new ConcurrentHashMap<>( );
      } // fi
      if ( map != null ) {
        cacheMaps.put( filename , map );
      } else {
        cacheMaps.remove( filename );
      }
    } // fi
  } // putCacheMap
  
  
  public static AudioCacheMap getCacheMap( final String filename ) {
    // Returns null for an empty name, before any map has been registered, or when the name has no
    // entry.
    return filename != null && filename.length( ) > 0 && cacheMaps != null ?
        cacheMaps.get( filename ) : null;
  } // getCacheMap
  
  
  private static void markNotFound( final Context context , final String filename ) {
    // Stores the flag as "notfound_" plus the file name in the private preferences file; apply
    // writes it in the background.
    if ( filename != null && filename.length( ) > 0 ) {
      final SharedPreferences shared = context.getSharedPreferences(
          PREFS_NAME , Context.MODE_PRIVATE );
      if ( shared != null ) {
        final SharedPreferences.Editor edit = shared.edit( );
        if ( edit != null ) {
          edit.putBoolean( PREFIX_NOTFOUND + filename , true );
          edit.apply( );
        } // fi
      } // fi
    } // fi
  } // markNotFound
  
  
  static boolean isNotFound( final Context context , final String filename ) {
    // The file name must be non-null; an empty name always reads as not marked.
    if ( filename.length( ) > 0 ) {
      final SharedPreferences shared = context.getSharedPreferences(
          PREFS_NAME , Context.MODE_PRIVATE );
      if ( shared != null ) {
        return shared.getBoolean( PREFIX_NOTFOUND + filename , false );
      } // fi
    } // fi
    return false;
  } // isNotFound
  
  
  private void saveCurrent( ) {
    // Saves only when a status change came after the last completed save.
    if ( hasPendingChanges( ) ) {
      startSaver( currentFilename , cache );
    } // fi
  } // saveCurrent
  
  
  private void startSaver( final String filename , final AudioCacheMap map ) {
    // The map is registered under the file name before the saver starts, so the saver can fetch it
    // by name. A second request for the name already being saved is dropped until the saver
    // receiver clears savingFilename.
    if ( filename != null && filename.length( ) > 0 && map != null ) {
      if ( filename.equals( savingFilename ) == false ) {
        // Saver entry point.
        final Intent intent = new Intent( this , AudioCacheSaver.class );
        putCacheMap( filename , map );
        intent.putExtra( EXTRA_FILENAME , filename );
        savingFilename = filename;
        //noinspection ConstantConditions
        ContextCompat.startForegroundService( this , intent );
      } // fi
    } // fi
  } // startSaver
  
  
  final boolean isPending( final String key ) {
    // Null-tolerant both for the key and for the set, which is dropped whenever it becomes empty.
    return pendingDownloads != null && key != null &&
        pendingDownloads.contains( key );
  } // isPending
  
  
  private void addPending( final String key ) {
    // The set is created on first use; the receivers set it back to null when they remove the last
    // key.
    if ( pendingDownloads == null )
      pendingDownloads = new ArraySet<>( );
    pendingDownloads.add( key );
  } // addPending
  
  
  private void startForegroundNotification( final Notification notification ) {
    // Each started download raises the count and reposts the same notification id, so only one
    // foreground notification is shown however many downloads run.
    activeDownloads++;
    startForeground( R.id.audio_download_notification , notification );
  } // startForegroundNotification
  
  
  private NotificationCompat.Builder getNotificationBuilder( ) {
    // Built once and reused; later calls change the text and progress on this same builder, so
    // those values carry over into the next build until they are set again.
    if ( notificationBuilder == null ) {
      notificationBuilder = new NotificationCompat.Builder( getApplicationContext( ) , CHANNEL_ID )
          .setContentTitle( getString( R.string.status_downloading ) )
          .setCategory( NotificationCompat.CATEGORY_SERVICE )
          .setSmallIcon( android.R.drawable.stat_sys_download )
          .setTicker( "" )
          .setOnlyAlertOnce( true )
          .setOngoing( true )
          .setShowWhen( false );
    } // fi
    return notificationBuilder;
  } // getNotificationBuilder
  
  
  private boolean hasPendingChanges( ) {
    // True when the last change is newer than the last save, e.g. change at 5000 ms and save at
    // 4000 ms gives true.
    return lastChangeTime > lastSaveTime;
  } // hasPendingChanges
  
  
  final void broadcastDownloaded( final String from , final String path ) {
    // Tells local listeners that the file for the key is ready at the given path.
    final Intent intent = new Intent( );
    intent.setAction( BROADCAST_DOWNLOADED );
    //noinspection ConstantConditions
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_FROM_URI , from );
    intent.putExtra( EXTRA_TO_PATH , path );
    broadcastManager.sendBroadcast( intent );
  } // broadcastDownloaded
  
  
  private void broadcastAlreadyInCache( final String from , final String path ) {
    // Sent instead of DOWNLOADED when download found the file already on disk.
    final Intent intent = new Intent( );
    intent.setAction( BROADCAST_ALREADY_IN_CACHE );
    //noinspection ConstantConditions
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_FROM_URI , from );
    intent.putExtra( EXTRA_TO_PATH , path );
    broadcastManager.sendBroadcast( intent );
  } // broadcastAlreadyInCache
  
  
  final void broadcastLoaded( final String path ) {
    // Carries the cache file name, not a file path, despite the parameter name.
    final Intent intent = new Intent( );
    intent.setAction( BROADCAST_LOADED );
    //noinspection ConstantConditions
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_FILENAME , path );
    broadcastManager.sendBroadcast( intent );
  } // broadcastLoaded
  
  
  final void broadcastCancelled( final String filename ) {
    final Intent intent = new Intent( );
    intent.setAction( BROADCAST_CANCELLED );
    //noinspection ConstantConditions
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_FILENAME , filename );
    broadcastManager.sendBroadcast( intent );
  } // broadcastCancelled
  
  
  final void broadcastError( ) {
    // A generic error: EXTRA_FILE is empty, so listeners cannot tie it to a particular item.
    final Intent intent = new Intent( );
    intent.setAction( BROADCAST_ERROR );
    //noinspection ConstantConditions
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_FILE , "" );
    broadcastManager.sendBroadcast( intent );
  } // broadcastError
  
  
  final void broadcastDeleted( final String key , final String path  ) {
    final Intent intent = new Intent( );
    intent.setAction( BROADCAST_DELETED );
    //noinspection ConstantConditions
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_FROM_URI , key );
    intent.putExtra( EXTRA_TO_PATH , path );
    broadcastManager.sendBroadcast( intent );
  } // broadcastDeleted
  
  
  final void broadcastErrorMessage( final String key , final String error ) {
    // Uses the same BROADCAST_ERROR action as broadcastError, but names the item key and carries a
    // readable message.
    final Intent intent = new Intent( );
    intent.setAction( BROADCAST_ERROR );
    //noinspection ConstantConditions
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_ERROR_MESSAGE , error );
    intent.putExtra( EXTRA_FILE , key );
    broadcastManager.sendBroadcast( intent );
  } // broadcastErrorMessage
  
  
  // Assigned in onCreate and used by every broadcast and receiver registration.
  LocalBroadcastManager broadcastManager;
  
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  
  
  // Each receiver field is non-null exactly while that receiver is registered.
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  
  private CacheStatusListener statusListener;
  // Installed on every map this service adopts. It stamps lastChangeTime, broadcasts the key with
  // the status enum's name, then forwards to statusListener when one is set.
  private CacheStatusListener changeListener = new CacheStatusListener( ) {
    @Override
    public void onStatusChanged( final String key ,
        final CacheItem.Status status ) {
      lastChangeTime = System.currentTimeMillis( );
      final Intent intent = new Intent( );
      intent.setAction( BROADCAST_STATUS_CHANGE );
      //noinspection ConstantConditions
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_STATUS , status.name( ) );
      intent.putExtra( EXTRA_FILE , key );
      broadcastManager.sendBroadcast( intent );
      if ( statusListener !=null )
        statusListener.onStatusChanged( key , status );
    }
  };
  
  // Given to every map created or adopted here, so deletions the map performs itself are reported
  // like those from deleteItem.
  private AudioCacheMap.FileDeleteListener fileDeleteListener =
      new AudioCacheMap.FileDeleteListener( ) {
        @Override
        public void onFileDeleted( final String key , final String path , final boolean success ) {
          if ( success ) {
            broadcastDeleted( key , path );
          } else {
            broadcastErrorMessage( key ,
                getString( R.string.unable_to_delete_file , path ) );
          } // fi
        } // onFileDeleted
      };
  
  
  // Turns FileDownloader results into status changes, rebroadcasts, notification progress and
  // foreground bookkeeping. A result is applied when it was started for the current cache file or
  // when the current map already holds the key.
  public class FileDownloaderReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive( final Context context, final Intent intent ) {
      
      final String action = intent.getAction( );
      
      // Is it the currently selected cache?
      final String cacheFilename = intent.getStringExtra( EXTRA_AUDIO_CACHE_FILENAME );
      // True only when the cache file name sent with the download equals the current one; a null
      // name counts as another cache.
      final boolean isCurrentCache = cacheFilename != null &&
          cacheFilename.equals( currentFilename );
      
      if ( "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
        final String from = intent.getStringExtra( EXTRA_FROM_URI );
        if ( from != null && from.length( ) > 0 && (isCurrentCache ||
            cache.contains( from )) ) {
          final String path = intent.getStringExtra( EXTRA_TO_PATH );
          cache.setStatus( from , CacheItem.Status.DOWNLOADING );
          // Re-marks the key as pending, so a download reported as running is counted down later
          // even if this instance did not start it through download().
          addPending( from );
          final Intent downloadingIntent = new Intent( );
          downloadingIntent.setAction( BROADCAST_DOWNLOADING );
          //noinspection ConstantConditions
          downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
          downloadingIntent.putExtra( EXTRA_FROM_URI , from );
          downloadingIntent.putExtra( EXTRA_TO_PATH , path );
          broadcastManager.sendBroadcast( downloadingIntent );
        } // fi
      } // fi
      if ( "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
        
        final String from = intent.getStringExtra( EXTRA_FROM_URI );
        if ( from != null && from.length( )>0 ) {
          if ( isCurrentCache || cache.contains( from ) ) {
            final String path = intent.getStringExtra( EXTRA_TO_PATH );
            
            // A finished download is pinned before its status change is broadcast.
            cache.setPinned( from , true );
            
            cache.setStatus( from , CacheItem.Status.DOWNLOADED );
            
            // Is it time to auto-play?
            if ( intent.getBooleanExtra( EXTRA_AUTOPLAY , false ) ) {
              final PendingIntent pendingIntent =
                  intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
              if ( pendingIntent != null ) {
                try {
                  pendingIntent.send( );
                } catch ( final PendingIntent.CanceledException ignored ) {
                } // yrt
              } // fi
            } // fi
            
            // Only count down the downloads that this service is tracking.
            final boolean isActive = isCurrentCache || isPending( from );
            if ( pendingDownloads != null ) {
              pendingDownloads.remove( from );
              if ( pendingDownloads.isEmpty( ) )
                pendingDownloads = null;
            } // fi
            broadcastDownloaded( from , path );
            if ( isActive ) {
              // Clamped at zero. When the last tracked download ends, pending changes are saved
              // and the foreground notification is removed.
              activeDownloads--;
              if ( activeDownloads <= 0 ) {
                activeDownloads = 0;
                saveCurrent( );
                stopForeground( true );
              } // fi
            } // fi
          } // fi
          
          // If it was a different cache, let AudioCacheUpdater record the download.
          if ( isCurrentCache == false ) {
            final String path = intent.getStringExtra( EXTRA_TO_PATH );
            if ( cacheFilename != null && cacheFilename.isEmpty( ) == false &&
                from != null && from.isEmpty( ) == false &&
                path != null && path.isEmpty( ) == false ) {
              final Intent downloadIntent = new Intent(
                  "com.ixvivan.maroc.sharaapp.AudioCacheUpdater.action.SET_DOWNLOADED" ,
                  null , getApplicationContext( ) , AudioCacheUpdater.class );
              final Bundle extras = intent.getExtras( );
              downloadIntent.putExtras( extras );
              downloadIntent.putExtra( EXTRA_AUDIO_CACHE_FILENAME , cacheFilename );
              downloadIntent.putExtra( EXTRA_KEY , from );
              downloadIntent.putExtra( EXTRA_PATH , path );
              ContextCompat.startForegroundService( AudioCacheService.this , downloadIntent );
            } // fi
          } // fi
        } // fi
      } // fi
      if ( "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
        final String from = intent.getStringExtra( EXTRA_FROM_URI );
        if ( from != null && from.length( ) > 0 && (isCurrentCache ||
            cache.contains( from )) ) {
          final long progress = intent.getLongExtra( EXTRA_PROGRESS_BYTES , 0 );
          final long total = intent.getLongExtra( EXTRA_TOTAL_BYTES , 0 );
          final String path = intent.getStringExtra( EXTRA_TO_PATH );
          // Shows only the last path segment, e.g. "/data/audio/a.mp3" becomes "a.mp3"; a
          // backslash is tried only when there is no slash.
          String filename = "";
          if ( path != null ) {
            filename = path;
            int pos = filename.lastIndexOf( '/' );
            if ( pos < 0 )
              pos = filename.lastIndexOf( '\\' );
            if ( pos >= 0 )
              filename = filename.substring( pos+1 );
          } // fi
          // Byte counts are narrowed to int for setProgress, so values above 2147483647 wrap.
          final Notification notification = getNotificationBuilder( )
              .setContentText( filename )
              .setProgress( (int)total , (int)progress , false )
              .build( );
          // Same id as the foreground notification, so this updates it in place rather than adding
          // a new one.
          notificationManager.notify( R.id.audio_download_notification , notification );
        } // fi
      } // fi
      if ( "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
        final String from = intent.getStringExtra( EXTRA_FROM_URI );
        if ( from != null && from.length( ) > 0 && (isCurrentCache ||
            cache.contains( from )) ) {
          // The status is set for any applicable key; the count below drops only for current-cache
          // or pending downloads.
          cache.setStatus( from , CacheItem.Status.CANCELLED );
          if ( isCurrentCache || isPending( from ) ) {
            if ( pendingDownloads != null ) {
              pendingDownloads.remove( from );
              if ( pendingDownloads.isEmpty( ) )
                pendingDownloads = null;
            } // fi
            activeDownloads--;
            if ( activeDownloads <= 0 ) {
              activeDownloads = 0;
              saveCurrent( );
              stopForeground( true );
            } // fi
          } // fi
        } // fi
      } // fi
      if ( "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.ERROR".equals( action ) ) {
        final String from = intent.getStringExtra( EXTRA_FROM_URI );
        if ( from != null && from.length( ) > 0 && (isCurrentCache ||
            cache.contains( from )) ) {
          cache.setStatus( from , CacheItem.Status.ERROR );
          String message = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
          // Without a message, the generic error with an empty EXTRA_FILE is sent; otherwise the
          // message is broadcast with the key.
          if ( message == null || message.length( ) == 0 ) {
            broadcastError( );
          } else {
            final Intent errorIntent = new Intent( );
            errorIntent.setAction( BROADCAST_ERROR );
            //noinspection ConstantConditions
            errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
            errorIntent.putExtra( EXTRA_ERROR_MESSAGE , message );
            errorIntent.putExtra( EXTRA_FILE , from );
            broadcastManager.sendBroadcast( errorIntent );
          } // fi
          // Same countdown as for cancelled downloads, so a failed download also releases the
          // foreground notification.
          if ( isCurrentCache || isPending( from ) ) {
            if ( pendingDownloads != null ) {
              pendingDownloads.remove( from );
              if ( pendingDownloads.isEmpty( ) )
                pendingDownloads = null;
            } // fi
            activeDownloads--;
            if ( activeDownloads <= 0 ) {
              activeDownloads = 0;
              saveCurrent( );
              stopForeground( true );
            } // fi
          } // fi
        } // fi
      } // fi
    } // onReceive
    
  } // FileDownloaderReceiver
  
  
  /** Broadcast receiver for audio cache save operations.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive( final Context context, final Intent intent ) {
      final String action = intent.getAction( );
      if ( "com.ixvivan.maroc.sharaapp.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        if ( filename!=null && filename.equals( savingFilename ) ) {
          // Stamping the save time makes hasPendingChanges false until the next status change.
          lastSaveTime = System.currentTimeMillis( );
          final Intent savedIntent = new Intent( );
          savedIntent.setAction( BROADCAST_SAVED );
          savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
          savedIntent.putExtra( EXTRA_FILENAME , filename );
          broadcastManager.sendBroadcast( savedIntent );
          savingFilename = "";
          // A load queued while the save ran starts only now, so the cache file is not read while
          // it is still being written.
          if ( queuedFilename != null && queuedFilename.length( ) > 0 ) {
            startLoader( queuedFilename );
            queuedFilename = "";
          } // fi
        } // fi
      } else if ( "com.ixvivan.maroc.sharaapp.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        if ( filename!=null && filename.equals( savingFilename ) ) {
          broadcastCancelled( filename );
          savingFilename = "";
          if ( queuedFilename != null && queuedFilename.length( ) > 0 ) {
            startLoader( queuedFilename );
            queuedFilename = "";
          } // fi
        } // fi
      } else if ( "com.ixvivan.maroc.sharaapp.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        if ( filename!=null && filename.equals( savingFilename ) ) {
          broadcastError( );
          savingFilename = "";
          if ( queuedFilename != null && queuedFilename.length( ) > 0 ) {
            startLoader( queuedFilename );
            queuedFilename = "";
          } // fi
        } // fi
      } // fi
    }
  } // AudioCacheSaverReceiver
  
  
  /** Handles results of the audio cache loader.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
  
    @Override
    public void onReceive( final Context context, final Intent intent ) {
      final String action = intent.getAction( );
      if ( "com.ixvivan.maroc.sharaapp.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        if ( filename!=null && filename.length( )>0 ) {
          final boolean mergeAndDelete = intent.getBooleanExtra(
              EXTRA_MERGE_AND_DELETE , false );
          if ( mergeAndDelete ) {
            AudioCacheMap loadedMap = null;
            // A merge-and-delete result for the current file name is skipped, because loadedMap
            // stays null.
            if ( filename.equals( currentFilename ) == false ) {
              // Takes the map registered under the loaded file's name in cacheMaps.
              loadedMap = getCacheMap( filename );
            }
            if ( loadedMap != null ) {
              loadedMap.fileDeleteListener = fileDeleteListener;
              loadedMap.statusListener = changeListener;
              // The previous current map is merged into the loaded one, which then becomes current
              // under currentFilename.
              if ( loadedMap != cache &&
                cache != null ) {
                loadedMap.mergeFrom( cache );
              } // fi
              cache = loadedMap;
              putCacheMap( currentFilename , cache );
              // Delete the cache file, now that it is loaded.
              final File file = getFileStreamPath( filename );
              String path = file.getAbsolutePath( );
              if ( file.exists( ) ) {
                new FileDeleter( new FileDeleter.DeleteCallback( ) {
                  @Override
                  public void onDeleted( boolean success ) {
                  } // onDeleted
                } ).execute( path );
              } // fi
              // Marks the merged file as gone and unregisters its map, so it is neither loaded nor
              // merged again.
              markNotFound( AudioCacheService.this , filename );
              putCacheMap( filename , null );
              // The merge changed the current map, so it counts as an unsaved change for the next
              // save.
              lastChangeTime = System.currentTimeMillis( );
              broadcastLoaded( filename );
            } // fi
          } else {
            if ( filename != null && filename.equals( currentFilename ) ) {
              // selectCache finds the map in cacheMaps under this name and merges the previous
              // current map into it.
              selectCache( filename , true );
              if ( filename.equals( queuedFilename ) ) {
                queuedFilename = "";
              } // fi
              // Stamped because the merge may have changed the map since it was read from the
              // file.
              lastChangeTime = System.currentTimeMillis( );
              broadcastLoaded( filename );
              loadingFilename = "";
            } // fi
          } // fi
        } // fi
      } else if ( "com.ixvivan.maroc.sharaapp.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        if ( filename != null && filename.equals( loadingFilename ) ) {
          broadcastCancelled( filename );
          loadingFilename = "";
        } // fi
      } else if ( "com.ixvivan.maroc.sharaapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        final boolean mergeAndDelete = intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE , false );
        // A missing source file for a merge is only recorded, with no error broadcast, because the
        // current cache itself is unaffected.
        if ( mergeAndDelete ) {
          markNotFound( AudioCacheService.this , filename );
        } else {
          if (filename != null && filename.equals( loadingFilename ) ) {
            broadcastError( );
            loadingFilename = "";
          } // fi
        } // fi
      } else if ( "com.ixvivan.maroc.sharaapp.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        final boolean mergeAndDelete = intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE , false );
        // Merge-and-delete errors are ignored, so they never clear loadingFilename or broadcast an
        // error.
        if ( !mergeAndDelete ) {
          if ( filename != null && filename.equals( loadingFilename ) ) {
            broadcastError( );
            loadingFilename = "";
          } // fi
        } // fi
      } // fi
    } // onReceive
    
  } // AudioCacheLoaderReceiver
  
  
  /** Receives results of audio cache updates.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive( final Context context, final Intent intent ) {
      final String action = intent.getAction( );
      if ( "com.ixvivan.maroc.sharaapp.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
        final String from = intent.getStringExtra( EXTRA_KEY );
        if ( from != null && from.length()>0 ) {
          final String path = intent.getStringExtra( EXTRA_PATH );
          // Is it time to auto-play?
          if ( intent.getBooleanExtra( EXTRA_AUTOPLAY , false ) ) {
            final PendingIntent pendingIntent =
                intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
            if ( pendingIntent != null ) {
              try {
                pendingIntent.send( );
              } catch ( final PendingIntent.CanceledException ignored ) {
              } // yrt
            } // fi
          } // fi
          // Only count down the downloads that this service is tracking.
          final boolean isActive = isPending( from );
          // DOWNLOADED is broadcast in both branches; only a pending key also releases its share
          // of the foreground count.
          if ( isActive ) {
            if ( pendingDownloads != null ) {
              pendingDownloads.remove( from );
              if ( pendingDownloads.isEmpty( ) )
                pendingDownloads = null;
            } // fi
            broadcastDownloaded( from , path );
            activeDownloads--;
            if ( activeDownloads <= 0 ) {
              activeDownloads = 0;
              saveCurrent( );
              stopForeground( true );
            } // fi
          } else {
            broadcastDownloaded( from , path );
          } // fi
        } // fi
      } else if ( "com.ixvivan.maroc.sharaapp.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
        final String from = intent.getStringExtra( EXTRA_KEY );
        // Unlike SAVED, cancel and error results send no broadcast and act only on pending keys.
        if ( from != null && from.length( ) > 0 && isPending( from ) ) {
          if ( pendingDownloads != null ) {
            pendingDownloads.remove( from );
            if ( pendingDownloads.isEmpty( ) )
              pendingDownloads = null;
          } // fi
          activeDownloads--;
          if ( activeDownloads <= 0 ) {
            activeDownloads = 0;
            saveCurrent( );
            stopForeground( true );
          } // fi
        } // fi
      } else if ( "com.ixvivan.maroc.sharaapp.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
        final String from = intent.getStringExtra( EXTRA_KEY );
        if ( from != null && from.length( ) > 0 && isPending( from ) ) {
          if ( pendingDownloads != null ) {
            pendingDownloads.remove( from );
            if ( pendingDownloads.isEmpty( ) )
              pendingDownloads = null;
          } // fi
          activeDownloads--;
          if ( activeDownloads <= 0 ) {
            activeDownloads = 0;
            saveCurrent( );
            stopForeground( true );
          } // fi
        } // fi
      } // fi
    } // onReceive
    
  } // AudioCacheUpdaterReceiver
  
  
  // Preference file and key prefix for the not-found flags, e.g. a file named "a" gets the key
  // "notfound_a".
  final static String PREFS_NAME = "AudioCacheService";
  final static String PREFIX_NOTFOUND = "notfound_";
  
  
  // Actions accepted by onStartCommand; ACTION_START only makes sure the service is running.
  public static final String ACTION_START =
      "com.ixvivan.maroc.sharaapp.AudioCache.action.START";
  public static final String ACTION_SAVE_CACHE =
      "com.ixvivan.maroc.sharaapp.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE =
      "com.ixvivan.maroc.sharaapp.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SET_ITEM =
      "com.ixvivan.maroc.sharaapp.AudioCache.action.SET_ITEM";
  public static final String ACTION_DOWNLOAD =
      "com.ixvivan.maroc.sharaapp.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE =
      "com.ixvivan.maroc.sharaapp.AudioCache.action.DELETE";
  // Local broadcasts sent by this service.
  public static final String BROADCAST_STATUS_CHANGE =
      "com.ixvivan.maroc.sharaapp.AudioCache.broadcast.STATUS_CHANGE";
  public static final String BROADCAST_SAVED =
      "com.ixvivan.maroc.sharaapp.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_LOADED =
      "com.ixvivan.maroc.sharaapp.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_CANCELLED =
      "com.ixvivan.maroc.sharaapp.AudioCache.broadcast.CANCELLED";
  public static final String BROADCAST_DOWNLOADING =
      "com.ixvivan.maroc.sharaapp.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED =
      "com.ixvivan.maroc.sharaapp.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_ALREADY_IN_CACHE =
      "com.ixvivan.maroc.sharaapp.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_DELETED =
      "com.ixvivan.maroc.sharaapp.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_ERROR =
      "com.ixvivan.maroc.sharaapp.AudioCache.broadcast.ERROR";
  // Extras shared by start intents, worker intents and broadcasts.
  public static final String EXTRA_FILENAME =
      "com.ixvivan.maroc.sharaapp.extra.FILENAME";
  public static final String EXTRA_MERGE_AND_DELETE =
      "com.ixvivan.maroc.sharaapp.extra.MERGE_AND_DELETE";
  public static final String EXTRA_STATUS =
      "com.ixvivan.maroc.sharaapp.extra.STATUS";
  public static final String EXTRA_PATH =
      "com.ixvivan.maroc.sharaapp.extra.PATH";
  public static final String EXTRA_FILE =
      "com.ixvivan.maroc.sharaapp.extra.FILE";
  public static final String EXTRA_ERROR_MESSAGE =
      "com.ixvivan.maroc.sharaapp.extra.ERROR_MESSAGE";
  /** [in] URI of file to download. */
  public static final String EXTRA_FROM_URI =
      "com.ixvivan.maroc.sharaapp.extra.FROM_URI";
  /** [in] Path to save downloaded file to. */
  public static final String EXTRA_TO_PATH =
      "com.ixvivan.maroc.sharaapp.extra.TO_PATH";
  /** [in/out] Set to <code>true</code> to overwrite the destination
   * file even if it already exists. */
  public static final String EXTRA_OVERWRITE =
      "com.ixvivan.maroc.sharaapp.extra.OVERWRITE";

  // Used with AudioCacheUpdater, which receives and returns the key and the path under these
  // names.
  public static final String EXTRA_KEY =
      "com.ixvivan.maroc.sharaapp.extra.KEY";
  public static final String EXTRA_ONLY_IF_CHANGED =
      "com.ixvivan.maroc.sharaapp.extra.ONLY_IF_CHANGED";
  
  /** [in] Set to <code>true</code> to auto-play file when download
   * is complete. */
  public static final String EXTRA_AUTOPLAY =
      "com.ixvivan.maroc.sharaapp.extra.AUTOPLAY";
  /** [in] Pending intent to use for auto-play. */
  public static final String EXTRA_AUTOPLAY_INTENT =
      "com.ixvivan.maroc.sharaapp.extra.AUTOPLAY_INTENT";
  // Read from FileDownloader PROGRESS broadcasts to fill the notification's progress bar.
  public static final String EXTRA_PROGRESS_BYTES =
      "com.ixvivan.maroc.sharaapp.extra.PROGRESS_BYTES";
  public static final String EXTRA_TOTAL_BYTES =
      "com.ixvivan.maroc.sharaapp.extra.TOTAL_BYTES";
  public static final String EXTRA_ACCEPT_HEADER =
      "com.ixvivan.maroc.sharaapp.extra.ACCEPT_HEADER";
  /** [in] list of mime types not acceptable to callers. */
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.ixvivan.maroc.sharaapp.extra.UNACCEPTABLE_MIME_TYPES";
  /** [in/out] timestamp to launch the operation. */
  public static final String EXTRA_TIMESTAMP =
      "com.ixvivan.maroc.sharaapp.extra.TIMESTAMP";
  /** [in/out] filename for the audio cache to use for this download. */
  public static final String EXTRA_AUDIO_CACHE_FILENAME =
      "com.ixvivan.maroc.sharaapp.extra.AUDIO_CACHE_FILENAME";
  
  // Static, so registered maps are shared by every instance in the process, and workers can fetch
  // a map by its file name.
  private static Map<String,AudioCacheMap> cacheMaps;
  
  // Keys of the downloads whose end this service counts down; null whenever empty.
  private Set<String> pendingDownloads;
  
  /** File name for the current cache. */
  String currentFilename = "";
  
  // Name of the file being saved, or empty when no save is in flight.
  private String savingFilename;
  // Name of the file being loaded, or empty when no load is in flight.
  private String loadingFilename;
  /** Used to queue up a cache filename to load after a save is completed. */
  private String queuedFilename = "";
  
  // Null only after onDestroy. The public accessors check for null, and the receivers are
  // unregistered before it is cleared.
  AudioCacheMap cache = new AudioCacheMap( MAX_CACHE_ITEMS , fileDeleteListener );
  
  // Number of started downloads not yet finished; held at zero or above, and reaching zero ends
  // foreground mode.
  private int activeDownloads;
  
  // Wall-clock milliseconds of the last status change or merge; compared with lastSaveTime by
  // hasPendingChanges.
  private long lastChangeTime;
  // Wall-clock milliseconds of the last save confirmed by the saver receiver.
  private long lastSaveTime;

  static final int MAX_CACHE_ITEMS = 1024;
  // Used both to create the notification channel and by the notification builder.
  static final String CHANNEL_ID = "audio_cache";
  
}
