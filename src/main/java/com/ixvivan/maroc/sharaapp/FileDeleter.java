package com.ixvivan.maroc.sharaapp;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path given to execute off the main thread, then
 * tells the callback on the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String,Void,Boolean> {
  
  public interface DeleteCallback {
    void onDeleted( boolean success );
  } // DeleteCallback
  
  private final DeleteCallback callback;
  
  
  public FileDeleter( final DeleteCallback callback ) {
    this.callback = callback;
  } // FileDeleter
  
  
  @Override
  protected Boolean doInBackground( final String... paths ) {
    boolean success = true;
    for ( final String path : paths ) {
      success &= new File( path ).delete( );
    } // rof
    return success;
  } // doInBackground
  
  
  @Override
  protected void onPostExecute( final Boolean success ) {
    callback.onDeleted( success );
  } // onPostExecute
  
} // FileDeleter
