/*
 * Gives bound clients the service through a weak reference, so holding the binder does not keep
 * the service alive; get may return null.
 */
package com.galdevio.radio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a service's onBind gives its screens: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
