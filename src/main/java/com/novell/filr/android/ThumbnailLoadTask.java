/*
 * Shows a thumbnail for image items that are already downloaded, and a file-type icon otherwise.
 * On a cache hit the bitmap is set at once. On a miss the view gets a LoadingDrawable pointing to
 * a new task, which decodes in the background, stores the result in the cache and sets it on the
 * view if the task was not cancelled. Before each new request, cancelLoad finds the previous task
 * through the view's drawable, so a reused view stops its stale load. The context, view and entry
 * are held weakly, so the task does not keep them alive.
 */
package com.novell.filr.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.novell.filr.android.service.BitmapCache;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.FileIconHelper;
import com.novell.filr.android.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ThumbnailLoadTask extends AsyncTask<FilrItem, Void, Bitmap>
{
	public ThumbnailLoadTask(ImageView view, Context context)
	{
		this.contextRef = new WeakReference<Context>(context.getApplicationContext());
		this.viewRef = new WeakReference<ImageView>(view);
	}

	/**
	 * Decodes a thumbnail from the locally cached file for the entry. It returns null when the
	 * entry or its cached file is null, and turns a FileManager IOException into an
	 * IllegalStateException.
	 */
	public static Bitmap loadBitmap(Context context, FilrItem entry)
	{
		Bitmap bitmap = null;

		if (entry != null)
		{
			FileManager fileManager = null;
			try
			{
				fileManager = FileManager.getInstance(context);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Unable to load file manager instance");
			}

			File file = fileManager.getCachedFile(entry, false);
			if (file != null)
			{
				bitmap = ImageUtils.getThumbnailImageBitmap(file);
			}
		}

		return bitmap;
	}

	public static void showThumbnail(Context context, ImageView view, FilrItem entry)
	{
		showThumbnailOrIcon(context, view, entry, false, true);
	}

	/**
	 * When retrieveDownloadInfo is true, the download state is asked of FileManager and overrides
	 * isDownloaded. If that lookup throws IOException, the passed value is kept.
	 */
	public static void showThumbnailOrIcon(Context context, ImageView view, FilrItem entry, boolean isDownloaded, boolean retrieveDownloadInfo)
	{
		cancelLoad(view);
		if(retrieveDownloadInfo)
		{
			try
			{
				isDownloaded = FileManager.getInstance(context).isDownloaded(entry);
			}
			catch(IOException e)
			{
				// Keep the given download state.
			}
		}
		Bitmap bitmap = null;
		boolean isImage = FileIconHelper.isImageFile(entry.getName());
		if (isImage && isDownloaded)
		{
			BitmapCache cache = BitmapCache.getInstance(context);
			bitmap = (Bitmap) cache.get(entry.getEntryId());
			if (bitmap != null)
				view.setImageBitmap(bitmap);
			else
			{
				// The placeholder is set before execute so that cancelLoad can already find this
				// task from the view's drawable.
				ThumbnailLoadTask task = new ThumbnailLoadTask(view, context);
				LoadingDrawable loadingDrawable = new LoadingDrawable(task);
				view.setImageDrawable(loadingDrawable);
				task.execute(entry);
			}
		}
		else
		{
			FileIconHelper.setFileIcon(view, entry.getName(), false);
		}

	}

	public static void cancelLoad(ImageView view)
	{
		Drawable drawable = view.getDrawable();
		if (drawable instanceof LoadingDrawable)
		{
			LoadingDrawable loadingDrawable = (LoadingDrawable) drawable;
			ThumbnailLoadTask task = loadingDrawable.getTask();
			if (task != null)
			{
				task.cancel(true);
			}
		}
	}

	@Override
	protected Bitmap doInBackground(FilrItem... params)
	{
		return decodeThumbnail(params);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		showBitmap(bitmap);
	}

	/**
	 * Checks the cache again, since another task may have filled it meanwhile. It stores the entry
	 * weakly for the icon fallback, and returns null when the context is gone or the file is not
	 * an image.
	 */
	protected Bitmap decodeThumbnail(FilrItem... params)
	{
		Bitmap bitmap = null;
		FilrItem entry = null;

		Context context = contextRef.get();
		if (context != null)
		{
			entry = params[0];
			entryRef = new WeakReference<FilrItem>(entry);

			final boolean isImage = FileIconHelper.isImageFile(entry.getName());

			if (isImage)
			{
				final BitmapCache cache = BitmapCache.getInstance(context);
				if (cache != null)
				{
					long entryId = entry.getEntryId();
					bitmap = (Bitmap) cache.get(entryId);

					if (bitmap == null)
					{
						bitmap = loadBitmap(context, entry);
						if(bitmap != null)
						{
							cache.put(entryId, bitmap);
						}
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * Does nothing after cancellation or once the view is collected. A null bitmap falls back to
	 * the file-type icon.
	 */
	protected void showBitmap(Bitmap bitmap)
	{
		final boolean cancelled = isCancelled();
		if (!cancelled)
		{
			final ImageView view = viewRef.get();
			if (view != null)
			{
				if (bitmap != null)
				{
					view.setImageBitmap(bitmap);
				}
				else
				{
					FilrItem entry = entryRef.get();
					if(entry != null)
						FileIconHelper.setFileIcon(view, entry.getName(), false);
				}
			}
		}
	}

	private WeakReference<Context> contextRef;
	private WeakReference<ImageView> viewRef;
	private WeakReference<FilrItem> entryRef;

	/**
	 * Transparent placeholder that marks a view as loading and holds its task weakly, so
	 * cancelLoad can reach the task without keeping it alive.
	 */
	public static class LoadingDrawable extends ColorDrawable
	{
		private final WeakReference<ThumbnailLoadTask> taskRef;

		public LoadingDrawable(ThumbnailLoadTask task)
		{
			super(Color.TRANSPARENT);

			taskRef = new WeakReference<ThumbnailLoadTask>(task);
		}

		public ThumbnailLoadTask getTask()
		{
			return taskRef.get();
		}
	}
}
