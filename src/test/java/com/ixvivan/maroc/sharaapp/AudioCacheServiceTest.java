/*
 * Robolectric tests of AudioCacheService and AudioCacheMap. They cover downloads started by
 * ACTION_DOWNLOAD or through the bound AudioCacheControl, deletion, saving a named cache file and
 * reloading it, a download that finishes after another cache was selected, and the map's eviction
 * and merging. Services are created through start, which records their controllers so tearDown can
 * destroy them; loopback servers send a fixed five-byte body and are stopped in tearDown. A local
 * receiver appends the action of each of four broadcast types to heard, in arrival order. tearDown
 * also resets the static cache maps for the three file names used and restores the network
 * captured in setUp.
 */
package com.ixvivan.maroc.sharaapp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.ixvivan.maroc.sharaapp.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Runs the cache's jobs from AudioCacheService's start actions, its binder and selectCache. */
@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest {
  
  private static final byte[] BODY = { 1 , 2 , 3 , 4 , 5 };
  
  private Application app;
  private NetworkInfo network;
  /**
   * A synchronized list, because the receiver adds to it while tests poll it through
   * TestSupport.await.
   */
  private final List<String> heard = Collections.synchronizedList( new ArrayList<>( ) );
  private final List<ServiceController<AudioCacheService>> services = new ArrayList<>( );
  private final List<HttpServer> servers = new ArrayList<>( );
  private final BroadcastReceiver listener = new BroadcastReceiver( ) {
    @Override
    public void onReceive( final Context context , final Intent intent ) {
      heard.add( intent.getAction( ) );
    }
  };
  
  
  @Before
  public void setUp( ) {
    app = RuntimeEnvironment.getApplication( );
    // Saved here so tearDown can restore it after a test sets the network to null.
    network = connectivity( ).getActiveNetworkInfo( );
    final IntentFilter filter = new IntentFilter( BROADCAST_DOWNLOADED );
    filter.addAction( BROADCAST_ALREADY_IN_CACHE );
    filter.addAction( BROADCAST_DELETED );
    filter.addAction( BROADCAST_LOADED );
    // An intent's categories must all appear in the filter, so broadcasts that carry
    // CATEGORY_DEFAULT would not match without this line.
    filter.addCategory( Intent.CATEGORY_DEFAULT );
    LocalBroadcastManager.getInstance( app ).registerReceiver( listener , filter );
  }
  
  
  @After
  public void tearDown( ) {
    LocalBroadcastManager.getInstance( app ).unregisterReceiver( listener );
    for ( final ServiceController<AudioCacheService> service : services )
      service.destroy( );
    for ( final HttpServer server : servers )
      server.stop( 0 );
    // Cache maps are kept statically by file name; resetting them stops the next test from reusing
    // a map loaded here.
    for ( final String name : new String[] { "a.cache" , "b.cache" , "s.cache" } )
      AudioCacheService.putCacheMap( name , null );
    setNetwork( network );
  }
  
  
  private ConnectivityManager connectivity( ) {
    return (ConnectivityManager)app.getSystemService( Context.CONNECTIVITY_SERVICE );
  }
  
  
  // Tells ConnectivityChecker of the active network, as the system's broadcast does.
  private void setNetwork( final NetworkInfo info ) {
    // The shadow must be set before onReceive, because onReceive reads the active network from the
    // ConnectivityManager; null makes isOnline false.
    shadowOf( connectivity( ) ).setActiveNetworkInfo( info );
    new ConnectivityChecker( ).onReceive( app , new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
  }
  
  
  private AudioCacheService start( ) {
    final ServiceController<AudioCacheService> service =
        Robolectric.buildService( AudioCacheService.class ).create( );
    services.add( service );
    return service.get( );
  }
  
  
  private static AudioCacheControl bind( final AudioCacheService service ) {
    // The binder is a ServiceBinder whose service is cast to the control interface the tests call.
    return (AudioCacheControl)( (ServiceBinder<?>)service.onBind( null ) ).getService( );
  }
  
  
  private static void send( final AudioCacheService service , final String action ,
      final String extra , final String value ) {
    // Calls onStartCommand directly with flags 0 and start id 1, skipping startService.
    service.onStartCommand( new Intent( action ).putExtra( extra , value ) , 0 , 1 );
  }
  
  
  private String serve( final String type , final String path ) throws IOException {
    final HttpServer server = TestSupport.serve( type , BODY );
    servers.add( server );
    return TestSupport.url( server , path );
  }
  
  
  @Test
  public void downloadFetchesOnceAndFailsOnHtmlOrOffline( ) throws Exception {
    final AudioCacheService service = start( );
    final AudioCacheControl control = bind( service );
    final String key = serve( "audio/mpeg" , "/d.mp3" );
    send( service , ACTION_DOWNLOAD , EXTRA_FROM_URI , key );
    // Runs the downloader queued by the request; afterwards the item is DOWNLOADED, pinned,
    // cached, and holds BODY.
    TestSupport.runStartedServices( );
    final CacheItem item = control.getItem( key );
    assertEquals( CacheItem.Status.DOWNLOADED , item.status );
    assertTrue( item.pinned && control.isCached( key ) );
    assertArrayEquals( BODY , Files.readAllBytes( new File( control.getItemPath( key ) ).toPath( ) ) );
    
    // A second request for a cached key starts no downloader and no foreground notification;
    // ALREADY_IN_CACHE arrives after the earlier DOWNLOADED.
    send( service , ACTION_DOWNLOAD , EXTRA_FROM_URI , key );
    TestSupport.await( ( ) -> heard.size( ) == 2 );
    assertEquals( Arrays.asList( BROADCAST_DOWNLOADED , BROADCAST_ALREADY_IN_CACHE ) , heard );
    assertNull( shadowOf( app ).getNextStartedService( ) );
    assertNull( shadowOf( service ).getLastForegroundNotification( ) );
    
    final File file = new File( control.getItemPath( key ) );
    // The file is overwritten with one byte; with true as the second argument, download fetches
    // again and BODY replaces that byte.
    Files.write( file.toPath( ) , new byte[] { 9 } );
    assertTrue( control.download( key , true , false , null ) );
    TestSupport.runStartedServices( );
    assertArrayEquals( BODY , Files.readAllBytes( file.toPath( ) ) );
    
    // The server answers text/html under an .mp3 path; downloadItem still returns true, and the
    // item ends in ERROR, so the type check follows the header, not the name.
    final String page = serve( "text/html" , "/p.mp3" );
    assertTrue( control.downloadItem( page ) );
    TestSupport.runStartedServices( );
    assertEquals( CacheItem.Status.ERROR , control.getItem( page ).status );
    
    // Offline, downloadItem returns false and starts neither a service nor a foreground
    // notification.
    setNetwork( null );
    assertFalse( control.downloadItem( key.replace( "d.mp3" , "o.mp3" ) ) );
    assertNull( shadowOf( app ).getNextStartedService( ) );
    assertNull( shadowOf( service ).getLastForegroundNotification( ) );
  }
  
  
  @Test
  public void deleteRemovesTheDownloadedFileEvenOffline( ) throws Exception {
    final AudioCacheService service = start( );
    final String key = serve( "audio/mpeg" , "/e.mp3" );
    send( service , ACTION_DOWNLOAD , EXTRA_FROM_URI , key );
    TestSupport.runStartedServices( );
    final File file = new File( bind( service ).getItemPath( key ) );
    assertTrue( file.exists( ) );
    // The delete is local, so it needs no network.
    setNetwork( null );
    send( service , ACTION_DELETE , EXTRA_FROM_URI , key );
    TestSupport.await( ( ) -> heard.contains( BROADCAST_DELETED ) );
    assertFalse( file.exists( ) );
    // Deleting also unpins the item.
    assertFalse( bind( service ).getItem( key ).pinned );
  }
  
  
  @Test
  public void savedCacheIsLoadedByANewService( ) throws Exception {
    final AudioCacheService first = start( );
    // Selecting a cache name loads or creates its map through a started service, which must run
    // before the item is set.
    first.selectCache( "s.cache" , false );
    TestSupport.runStartedServices( );
    bind( first ).setItemSizeAndStatus( "k" , 5 , CacheItem.Status.DOWNLOADED );
    bind( first ).setItemPinned( "k" , true );
    // Saving goes through a started service too, which writes s.cache in app-private storage.
    send( first , ACTION_SAVE_CACHE , EXTRA_FILENAME , "s.cache" );
    TestSupport.runStartedServices( );
    assertTrue( app.getFileStreamPath( "s.cache" ).exists( ) );
    
    // Destroying the first service and resetting the static map makes the second service read
    // s.cache from disk.
    services.remove( 0 ).destroy( );
    AudioCacheService.putCacheMap( "s.cache" , null );
    final AudioCacheService second = start( );
    second.selectCache( "s.cache" , false );
    TestSupport.runStartedServices( );
    // heard shows only LOADED, because the receiver does not listen for save broadcasts.
    assertEquals( Collections.singletonList( BROADCAST_LOADED ) , heard );
    final CacheItem item = bind( second ).getItem( "k" );
    assertEquals( 5 , item.size );
    assertEquals( CacheItem.Status.DOWNLOADED , item.status );
    assertTrue( item.pinned );
  }
  
  
  @Test
  public void downloadForAnotherCacheIsRecordedInItsFile( ) throws Exception {
    final AudioCacheService service = start( );
    service.selectCache( "a.cache" , false );
    TestSupport.runStartedServices( );
    final String key = serve( "audio/mpeg" , "/u.mp3" );
    assertTrue( bind( service ).downloadItem( key ) );
    // The downloader intent is taken before b.cache is selected and run afterwards; its result is
    // still stored in a.cache's file under the intent's EXTRA_TO_PATH.
    final Intent download = shadowOf( app ).getNextStartedService( );
    service.selectCache( "b.cache" , false );
    TestSupport.run( FileDownloader.class , download );
    TestSupport.runStartedServices( );
    final CacheItem item = AudioCacheMap.load( app , "a.cache" ).getItem( key );
    assertEquals( CacheItem.Status.DOWNLOADED , item.status );
    assertTrue( item.pinned );
    assertEquals( download.getStringExtra( EXTRA_TO_PATH ) , item.path );
    assertTrue( new File( item.path ).exists( ) );
  }
  
  
  @Test
  public void mapEvictsLeastRecentlyUsedUnpinnedItemAndMergesByKey( ) throws Exception {
    final List<String> deleted = new ArrayList<>( );
    // Capacity 3; each deletion adds "key success" to the list.
    final AudioCacheMap map = new AudioCacheMap( 3 ,
        ( key , path , success ) -> deleted.add( key + " " + success ) );
    final String[] paths = new String[ 4 ];
    for ( int i = 0 ; i < 4 ; i++ ) {
      paths[ i ] = new File( app.getFilesDir( ) , i + ".mp3" ).getPath( );
      assertTrue( new File( paths[ i ] ).createNewFile( ) );
    }
    // k0 is pinned; k0, k1 and k2 are added, and reading k1 marks it as used, so from least recent
    // the order is k0, k2, k1. Adding k3 goes over 3, skips pinned k0, and evicts k2, whose file
    // is deleted.
    map.setPinned( "k0" , true );
    map.setPath( "k0" , paths[ 0 ] );
    map.setPath( "k1" , paths[ 1 ] );
    map.setPath( "k2" , paths[ 2 ] );
    map.getItem( "k1" );
    map.setPath( "k3" , paths[ 3 ] );
    assertEquals( Collections.singletonList( "k2 true" ) , deleted );
    assertFalse( new File( paths[ 2 ] ).exists( ) || map.contains( "k2" ) );
    assertTrue( map.contains( "k0" ) && map.contains( "k1" ) && map.contains( "k3" ) );
    
    final AudioCacheMap other = new AudioCacheMap( 3 , null );
    other.setSizeAndStatus( "k1" , 9 , CacheItem.Status.DOWNLOADED );
    // The merge takes k1's size and status from the other map and keeps k3's path as it was.
    map.mergeFrom( other );
    assertEquals( 9 , map.getItem( "k1" ).size );
    assertEquals( CacheItem.Status.DOWNLOADED , map.getItem( "k1" ).status );
    assertEquals( paths[ 3 ] , map.getPath( "k3" ) );
  }
  
}
