package com.novell.filr.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

public class IconCache {
	private static IconCache instance = null;

	/**
	 * The limit is 2 MiB, counted in bytes through sizeOf. A 48x48 ARGB_8888 icon takes 192 * 48 =
	 * 9216 bytes.
	 */
	LruCache<Integer, Bitmap> bitmapCache = new LruCache<Integer, Bitmap>(2 * 1024 * 1024) {
		/**
		 * Measure item size in bytes rather than units which is more
		 * practical for a bitmap cache
		 *
		 * @param resId the bitmap resource that also serves as the key
		 * @param bitmap the bitmap being cached
		 */
		@Override
		protected int sizeOf(Integer resId, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	/**
	 * Created lazily on first use, and one instance is shared by every caller.
	 */
	public static IconCache getInstance() {
		if ( instance == null ) {
			instance = new IconCache();
		}
		return instance;
	}

	private IconCache() {
	}

	/** Set the bitmap for the specified image view */
	public static void setIconResource( ImageView imageView, int resId ) {

		imageView.setImageBitmap( IconCache.getInstance().getBitmap( imageView.getContext(), resId ) );

	}

	/**
	 * Load the bitmap referenced by the resource id
	 *
	 * @param context
	 * @param resId Bitmap resource id
	 * @return bitmap
	 */
	private Bitmap loadDrawableBitmap( Context context, Integer resId ) {
		// The cast assumes resId names a bitmap drawable, not, for example, a shape or vector.
		BitmapDrawable dr = ( BitmapDrawable )context.getResources().getDrawable( resId );
		assert dr != null;
		return dr.getBitmap();
	}

	public Bitmap getBitmap( Context context, Integer resId ) {
		Bitmap bitmap = bitmapCache.get( resId );

		if ( bitmap == null ) {
			bitmap = loadDrawableBitmap( context, resId );
		}

		// Putting the bitmap back on a hit too marks it as most recently used.
		bitmapCache.put( resId, bitmap );
		return bitmap;
	}

}
