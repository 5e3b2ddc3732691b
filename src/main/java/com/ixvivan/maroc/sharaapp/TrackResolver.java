package com.ixvivan.maroc.sharaapp;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GETs an item's url off the main thread and tells the listener on the main thread: an audio
 * answer resolves to a PlaylistItem at the final URL, an HTML page gives error -1 with the page,
 * an HTTP error status gives -3 with its body, and an IOException gives -2 with its message.
 */
final class TrackResolver
    extends AsyncTask<AudioItem, Void, PlaylistItem>
{
    interface ResolveListener
    {
        void onResolved( PlaylistItem item ) ;

        void onError( String text , int code ) ;
    }

    private final ResolveListener listener ;
    private String errorText ;
    private int errorCode ;

    TrackResolver( ResolveListener listener )
    {
        this.listener = listener ;
    }

    @Override
    protected PlaylistItem doInBackground( AudioItem... items )
    {
        AudioItem item = items[ 0 ] ;
        HttpURLConnection connection = null ;
        try
        {
            connection = ( HttpURLConnection )new URL( item.url ).openConnection() ;
            int code = connection.getResponseCode() ;
            String type = connection.getContentType() ;
            if ( code >= 400 )
            {
                errorCode = -3 ;
                errorText = read( connection.getErrorStream() ) ;
                return null ;
            }
            if ( ( type != null ) && type.toLowerCase().startsWith( "text/html" ) )
            {
                errorCode = -1 ;
                errorText = read( connection.getInputStream() ) ;
                return null ;
            }
            // The URL after redirects; the audio itself is left for the download.
            return new PlaylistItem( connection.getURL().toString(), item.title, item.description, type ) ;
        }
        catch ( IOException e )
        {
            errorCode = -2 ;
            errorText = e.getMessage() ;
            return null ;
        }
        finally
        {
            if ( connection != null )
                connection.disconnect() ;
        }
    }

    private static String read( InputStream in ) throws IOException
    {
        if ( in == null )
            return "" ;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;
            byte[] buffer = new byte[ 8192 ] ;
            int count ;
            while ( ( count = in.read( buffer ) ) > 0 )
                bytes.write( buffer, 0, count ) ;
            return new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) ;
        }
        finally
        {
            in.close() ;
        }
    }

    @Override
    protected void onPostExecute( PlaylistItem item )
    {
        if ( item != null )
            listener.onResolved( item ) ;
        else
            listener.onError( errorText, errorCode ) ;
    }
}
