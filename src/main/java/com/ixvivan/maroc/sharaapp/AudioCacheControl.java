/*
 * Lets a bound client start downloads, update an item's status, size and pin flag by key, ask
 * whether a key is downloaded or cached, and map between keys and file paths, besides reading an
 * item and deleting one.
 */
package com.ixvivan.maroc.sharaapp;

import android.app.PendingIntent;

/** The calls that a client bound to AudioCacheService makes on it.
 */
public interface AudioCacheControl {
  
  boolean downloadItem( String from );
  
  boolean download( String from , boolean overwrite , boolean autoPlay ,
      PendingIntent autoplayIntent );
  
  void setItemStatus( String from , CacheItem.Status status );
  
  void setItemSize( String key , int fileSize );
  
  void setItemSizeAndStatus( String key , int fileSize , CacheItem.Status status );
  
  void setItemPinned( String key , boolean pinned );
  
  boolean isDownloaded( String key );
  
  boolean isCached( String key );
  
  String getItemPath( String key );
  
  String getItemKey( String path );
  
  CacheItem getItem( String key );
  
  String getCacheDirectory( );
  
  boolean deleteItem( String key );
  
} // AudioCacheControl
