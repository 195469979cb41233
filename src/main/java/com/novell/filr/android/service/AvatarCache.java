/*
 * Keeps contact avatars, keyed by contact id, in a process-wide LRU cache bounded to 2 MiB of
 * bitmap memory. A miss in get calls create, which queries the contacts provider for the contact's
 * avatar blob and decodes it downsampled to the comment avatar dimension. The first context passed
 * to getInstance is kept for every later query and resource lookup.
 */
package com.novell.filr.android.service;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.novell.filr.android.R;
import com.novell.filr.android.db.FilrDatabaseProvider;

public class AvatarCache extends LruCache {
	
	private final Context context;
	
	private static AvatarCache instance;
		
	private AvatarCache(Context application){
		// Capacity is counted in the units sizeOf returns, here bytes: 2 * 1024 * 1024 =
		// 2,097,152.
		super(2 * 1024 * 1024);
		context = application;
	}
	
	public static synchronized AvatarCache getInstance(Context application){
		if (instance == null){
			instance = new AvatarCache(application);
		}
		return instance;
	}
	
	/**
	 * Returns null when there is no row, no avatar column or a null blob; LruCache then stores
	 * nothing, so the next get queries again.
	 */
	private Bitmap loadAvatar(Long contactId) {
		Bitmap result = null;
		Cursor query = null;
		Uri uri = Uri.withAppendedPath(FilrDatabaseProvider.CONTACTS_URI, String.valueOf(contactId));
		try {
            query = context.getContentResolver().query(uri, null, null, null, null);
            if ((query != null) && (query.getCount() > 0)) {
                query.moveToFirst();
                int index = query.getColumnIndex("avatar");
                if (index != -1) {
                	byte[] data = query.getBlob(index);
                	if (data != null) {
                		result = decodeAvatar(data, data.length);	
                	}
                }
            }
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
		return result;
	}

	/**
	 * Example: a 2000x100 image for 50x50 starts at round(100/50) = 2; 200,000 pixels / 4 exceeds
	 * the cap of 5,000, so the loop climbs to 7, where 200,000 / 49 is about 4,081.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Use the ratio of the shorter side to its requested size
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
			
			final float totalPixels = width * height;
			
			// Anything more than 2x the requested pixels we'll sample down further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * Decodes twice: the first pass only fills outWidth and outHeight, which choose the sample
	 * size for the second, full decode.
	 */
	public Bitmap decodeAvatar(byte[] bytes, int length) {
		int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.comments_avatar_size);
		BitmapFactory.Options options;
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, length, options);
		
		options.inSampleSize = AvatarCache.calculateInSampleSize(options, avatarSize, avatarSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, length, options);   
	}
	
	@Override
	protected int sizeOf(Object key, Object value){
		return bitmapByteCount((Long) key, (Bitmap) value);
	}
	
	
	
	protected int bitmapByteCount(Long key, Bitmap value) {
		// Measures the pixel buffer, so the 2 MiB bound limits memory rather than entry count.
		return value.getRowBytes() * value.getHeight();
	}

	protected Bitmap loadBitmap(Long contactId) {
		return loadAvatar(contactId);
	}

	@Override
	protected Object create(Object key) {
		// Keys must be Long; any other key type throws ClassCastException here and in sizeOf.
		return loadBitmap((Long) key);
	}
	
}
