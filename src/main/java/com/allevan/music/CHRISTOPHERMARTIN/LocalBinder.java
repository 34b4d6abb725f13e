/*
 * Lets an in-process client reach the service through serviceRef, whose get() returns null once
 * the service has been garbage-collected.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so the binder does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
