/*
 * Runs each download request on the IntentService worker thread, one request at a time. If the
 * target file exists and overwriting was not asked for, it reports success without fetching;
 * otherwise it opens an HTTP connection, turns away error statuses and listed MIME types, and
 * streams the body into the target file. Every outcome goes out as a local broadcast whose action
 * is BROADCAST_PREFIX plus a state name and whose extras repeat the request's own, so a receiver
 * can tell which request it concerns. The volatile cancelled flag is set by onDestroy and checked
 * between buffer reads; a cancelled or failed download deletes its file.
 */
package com.ixvivan.maroc.sharaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import static com.ixvivan.maroc.sharaapp.AudioCacheService.*;

/** Downloads EXTRA_FROM_URI to EXTRA_TO_PATH on its worker thread and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's extras.
 */
public class FileDownloader extends IntentService {
  
  /**
   * Receivers must filter on the full action, this prefix followed by DOWNLOADING, PROGRESS,
   * DOWNLOADED, CANCELLED or ERROR, and also list CATEGORY_DEFAULT, which broadcast adds to every
   * intent.
   */
  public static final String BROADCAST_PREFIX =
      "com.ixvivan.maroc.sharaapp.FileDownloader.broadcast.";
  
  /**
   * Written by onDestroy and read by the copy loop on the worker thread, so it is volatile.
   * Nothing here resets it, so once it is true this instance copies no more bytes.
   */
  private volatile boolean cancelled;
  
  
  public FileDownloader( ) {
    super( "FileDownloader" );
  } // FileDownloader
  
  
  @Override
  public void onDestroy( ) {
    // The flag is set before the superclass tears down, so a copy in progress stops at its next
    // loop check and deletes its partial file.
    cancelled = true;
    super.onDestroy( );
  } // onDestroy
  
  
  @Override
  protected void onHandleIntent( final Intent intent ) {
    if ( intent == null )
      return;
    // EXTRA_TO_PATH must be present, because the File constructor throws on a null path.
    final File file = new File( intent.getStringExtra( EXTRA_TO_PATH ) );
    // Without EXTRA_OVERWRITE (default false), an existing file counts as already downloaded and
    // no connection is opened. With it, the file is fetched again and FileOutputStream truncates
    // it.
    if ( !intent.getBooleanExtra( EXTRA_OVERWRITE , false ) && file.exists( ) ) {
      broadcast( intent , "DOWNLOADED" , null );
      return;
    } // fi
    broadcast( intent , "DOWNLOADING" , null );
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)new URL( intent.getStringExtra( EXTRA_FROM_URI ) )
          .openConnection( );
      final String accept = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
      if ( accept != null )
        connection.setRequestProperty( "Accept" , accept );
      // getResponseCode sends the request. Any status of 400 or more ends in ERROR with text such
      // as "HTTP 404 Not Found" before any body is read, and the target file is not touched.
      final int code = connection.getResponseCode( );
      if ( code >= 400 ) {
        error( intent , "HTTP " + code + " " + connection.getResponseMessage( ) );
        return;
      } // fi
      final String type = connection.getContentType( );
      final ArrayList<String> unacceptable =
          intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
      // Only the media type before any parameters is compared, lower-cased: "Text/HTML;
      // charset=utf-8" becomes "text/html", so the list must hold lower-case types. A missing
      // Content-Type header or a missing list lets the download go ahead.
      if ( type != null && unacceptable != null &&
          unacceptable.contains( type.split( ";" )[ 0 ].trim( ).toLowerCase( ) ) ) {
        error( intent , "Unacceptable content type: " + type );
        return;
      } // fi
      // This is -1 when the server sends no length, and it is passed on unchanged in PROGRESS, so
      // receivers must allow for an unknown total.
      final long total = connection.getContentLengthLong( );
      final File dir = file.getParentFile( );
      // If the directory cannot be made, opening the output stream throws, and the IOException
      // branch reports ERROR.
      if ( dir != null )
        dir.mkdirs( );
      long progress = 0;
      long lastReport = 0;
      try ( InputStream in = connection.getInputStream( );
            OutputStream out = new FileOutputStream( file ) ) {
        final byte[] buffer = new byte[ 8192 ];
        int count;
        // The flag is tested before each read, so a cancel takes effect after at most one more
        // 8192-byte buffer.
        while ( !cancelled && ( count = in.read( buffer ) ) > 0 ) {
          out.write( buffer , 0 , count );
          progress += count;
          // At most four progress reports a second.
          if ( System.currentTimeMillis( ) - lastReport >= 250 ) {
            // lastReport starts at 0, so the first buffer always triggers a report. After that,
            // reads at 100 ms and 260 ms past the last report give a report only at 260.
            lastReport = System.currentTimeMillis( );
            // A blank intent serves only to carry the two values that broadcast merges into the
            // outgoing intent.
            final Intent extras = new Intent( );
            extras.putExtra( EXTRA_PROGRESS_BYTES , progress );
            extras.putExtra( EXTRA_TOTAL_BYTES , total );
            broadcast( intent , "PROGRESS" , extras );
          } // fi
        } // elihw
      } // yrt
      // The try-with-resources block has already closed both streams here, so the partial file can
      // be deleted.
      if ( cancelled ) {
        file.delete( );
        broadcast( intent , "CANCELLED" , null );
      } else {
        broadcast( intent , "DOWNLOADED" , null );
      } // fi
    } catch ( final IOException e ) {
      // Any I/O failure, a failed connect included, deletes the target file, which can be an older
      // copy when overwriting, and reports the exception text.
      file.delete( );
      error( intent , e.toString( ) );
    } finally {
      if ( connection != null )
        connection.disconnect( );
    } // yrt
  } // onHandleIntent
  
  
  /**
   * The message travels under EXTRA_ERROR_MESSAGE, next to the request's own extras.
   */
  private void error( final Intent request , final String message ) {
    final Intent extras = new Intent( );
    extras.putExtra( EXTRA_ERROR_MESSAGE , message );
    broadcast( request , "ERROR" , extras );
  } // error
  
  
  private void broadcast( final Intent request , final String name , final Intent extras ) {
    final Intent intent = new Intent( BROADCAST_PREFIX + name );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    // The request's extras are copied first and the extra values second, so a key present in both
    // ends up with the extra's value.
    intent.putExtras( request );
    if ( extras != null )
      intent.putExtras( extras );
    // LocalBroadcastManager delivers only within this app's process, and sendBroadcast queues the
    // delivery instead of calling receivers inline.
    LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
  } // broadcast
  
} // FileDownloader
