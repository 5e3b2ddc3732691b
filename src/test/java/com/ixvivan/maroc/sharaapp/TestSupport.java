package com.ixvivan.maroc.sharaapp;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs services as Robolectric runs them, and serves files on loopback. */
final class TestSupport {
  
  private TestSupport( ) {
  }
  
  
  /** Idles the main looper until done holds, for up to ten seconds. */
  static void await( final BooleanSupplier done ) {
    final long end = System.currentTimeMillis( ) + 10000;
    while ( true ) {
      shadowOf( Looper.getMainLooper( ) ).idle( );
      if ( done.getAsBoolean( ) )
        return;
      if ( System.currentTimeMillis( ) > end )
        fail( "timed out" );
      try {
        Thread.sleep( 5 );
      } catch ( final InterruptedException e ) {
        throw new AssertionError( e );
      }
    }
  }
  
  
  /** Starts the service with the intent, waits until its worker has handled it, and idles the
   * main looper so its local broadcasts are delivered. */
  static <T extends Service> T run( final Class<T> type , final Intent intent ) {
    final T service = Robolectric.buildService( type , intent ).create( ).startCommand( 0 , 1 ).get( );
    await( ( ) -> shadowOf( service ).isStoppedBySelf( ) );
    return service;
  }
  
  
  /** Runs each service that the app has started, including those started meanwhile. */
  @SuppressWarnings( "unchecked" )
  static void runStartedServices( ) throws ClassNotFoundException {
    final Application app = RuntimeEnvironment.getApplication( );
    Intent intent;
    while ( ( intent = shadowOf( app ).getNextStartedService( ) ) != null ) {
      final Class<?> type = Class.forName( intent.getComponent( ).getClassName( ) );
      if ( type != AudioCacheService.class )
        run( (Class<? extends Service>)type , intent );
    }
  }
  
  
  static final String PAGE = "<html><body>Not audio</body></html>";
  
  
  /** Serves each path with the content type and body on 127.0.0.1; a path ending ".html" gets
   * PAGE as text/html, and a path starting "/missing" answers 404. */
  static HttpServer serve( final String type , final byte[] body ) throws IOException {
    final HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1" , 0 ) , 0 );
    server.createContext( "/" , exchange -> {
      final String path = exchange.getRequestURI( ).getPath( );
      final boolean missing = path.startsWith( "/missing" );
      final boolean html = path.endsWith( ".html" );
      final byte[] bytes = html ? PAGE.getBytes( "UTF-8" ) : body;
      exchange.getResponseHeaders( ).set( "Content-Type" , html ? "text/html" : missing ? "text/plain" : type );
      exchange.sendResponseHeaders( missing ? 404 : 200 , bytes.length );
      try ( OutputStream out = exchange.getResponseBody( ) ) {
        out.write( bytes );
      }
    } );
    server.start( );
    return server;
  }
  
  
  static String url( final HttpServer server , final String path ) {
    return "http://127.0.0.1:" + server.getAddress( ).getPort( ) + path;
  }
  
}
