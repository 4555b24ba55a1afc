package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import unnamed.BoundedCache;

/**
 * Passes 10 as the BoundedCache bound for drawable entries keyed by any object.
 */
public final class zak extends BoundedCache<Object, Drawable>
{
    public zak()
    {
        super(10);
    }
}
