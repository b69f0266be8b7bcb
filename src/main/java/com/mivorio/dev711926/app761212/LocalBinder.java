/*
 * Lets a client bound to a service in this process reach the service object; the reference is
 * weak, so get() may return null once the service is collected, and callers must check it.
 */
package com.mivorio.dev711926.app761212;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a service of this process. It only carries a weak
 * reference to the service.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
