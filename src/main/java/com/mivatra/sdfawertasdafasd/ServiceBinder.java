/*
 * Holds the service only weakly, so clients holding the binder do not keep it alive and get() can
 * return null.
 */
package com.mivatra.sdfawertasdafasd;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands its clients; they read the service back through it.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
