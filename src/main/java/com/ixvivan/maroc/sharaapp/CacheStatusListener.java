package com.ixvivan.maroc.sharaapp;

/** Told when the status of a cache item changes.
 */
public interface CacheStatusListener {
  
  void onStatusChanged( String key , CacheItem.Status status );
  
} // CacheStatusListener
