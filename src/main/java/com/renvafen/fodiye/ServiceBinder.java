package com.renvafen.fodiye;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client a reference to the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
