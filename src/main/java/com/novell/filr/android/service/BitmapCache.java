/*
 * Process-wide LRU cache of bitmaps keyed by Long, bounded to 2 MiB by summing each bitmap's row
 * bytes times height. Its create hook returns null, so a miss in get yields null and entries come
 * only from put.
 */
package com.novell.filr.android.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache extends LruCache {

	private static BitmapCache instance;
		
	private BitmapCache(Context context){
		super(2 * 1024 * 1024);
	}
	
	public static synchronized BitmapCache getInstance(Context application){
		if (instance == null){
			instance = new BitmapCache(application);
		}
		return instance;
	}
	
	protected int bitmapByteCount(Long key, Bitmap value) {
		return value.getRowBytes() * value.getHeight();
	}

	protected Bitmap loadBitmap(Long contactId) {
		return null;
	}
		
	@Override
	protected int sizeOf(Object key, Object value){
		return bitmapByteCount((Long) key, (Bitmap) value);
	}
	
	@Override
	protected Object create(Object key) {
		return loadBitmap((Long) key);
	}
	
}
