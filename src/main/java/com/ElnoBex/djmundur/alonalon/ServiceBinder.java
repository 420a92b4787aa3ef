package com.ElnoBex.djmundur.alonalon;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients: it gives them the service itself. */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
