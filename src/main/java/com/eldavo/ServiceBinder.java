/*
 * A generic binder that holds a direct reference to its service, so a client bound within the same
 * process can call the service's methods.
 */
package com.eldavo;

import android.os.Binder;

/**
 * The binder a service hands to its bound clients; they get the service from it.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
