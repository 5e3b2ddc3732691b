package com.ixvivan.maroc.sharaapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Registered for CONNECTIVITY_ACTION; keeps whether the active network is
 * connected. Online until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
  
  private static volatile boolean online = true;
  
  
  public static boolean isOnline( ) {
    return online;
  } // isOnline
  
  
  @Override
  public void onReceive( final Context context , final Intent intent ) {
    final ConnectivityManager manager =
        (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
    final NetworkInfo info = manager.getActiveNetworkInfo( );
    online = info != null && info.isConnected( );
  } // onReceive
  
} // ConnectivityChecker
