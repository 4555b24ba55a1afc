package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

/**
 * Passes 10 as the LruCache bound for drawable entries keyed by any object.
 */
public final class zak extends LruCache<Object, Drawable>
{
    public zak()
    {
        super(10);
    }
}
