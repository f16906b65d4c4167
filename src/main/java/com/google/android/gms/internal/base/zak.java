/*
 * Keeps up to ten Drawables in memory, evicting least-recently-used entries first.
 */
package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

public final class zak extends LruCache<Object, Drawable> {
	public zak() {
		super(10);
	}
}
