package com.ixvivan.maroc.sharaapp;

/** One entry of the audio cache: the key (the URL it was fetched from), the
 * path of its file, its size and status, and whether it is pinned.
 */
public class CacheItem {
  
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
  
  public String key;
  public String path;
  public int size;
  public Status status;
  public boolean pinned;
  
  
  public CacheItem( final String key , final String path , final int size ,
      final Status status , final boolean pinned ) {
    this.key = key;
    this.path = path;
    this.size = size;
    this.status = status;
    this.pinned = pinned;
  } // CacheItem
  
  
  public static CacheItem empty( ) {
    return new CacheItem( "" , "" , 0 , Status.READY , false );
  } // empty
  
} // CacheItem
