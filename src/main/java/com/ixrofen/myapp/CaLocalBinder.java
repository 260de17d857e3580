/*
 * Wraps any service object T in a Binder. getService returns the very object passed to the
 * constructor.
 */
package com.ixrofen.myapp;

import android.os.Binder;

/**
 * Returned by onBind, so a client in the same process reaches the service itself.
 */
public class CaLocalBinder<T> extends Binder {
	private final T service;

	public CaLocalBinder(T service) {
		this.service = service;
	}
	public T getService() {
		return service;
	}
}
