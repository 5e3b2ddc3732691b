package com.ixvivan.maroc.sharaapp;

import android.os.Binder;

/** A local binder that hands the bound service to its client.
 * @param <T>  Type of the service.
 */
public class ServiceBinder<T> extends Binder {
  
  private final T service;
  
  
  public ServiceBinder( final T service ) {
    this.service = service;
  } // ServiceBinder
  
  
  public T getService( ) {
    return service;
  } // getService
  
} // ServiceBinder
