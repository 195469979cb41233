package com.novell.filr.android.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.novell.filr.android.FilrAppState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class provides a simple way to run processing tasks in a background
 * thread. 
 */
public class FileDownloadService extends IntentService 
{
	/**
	 * Static state describing the latest startDownload call, read through the public getters.
	 */
	private static boolean downloadInProgress;
	private static int lastResponseCode, lastStatus;
	private static long bytesRead;
	private BroadcastReceiver cancelReceiver;
	private boolean cancelRequested;
	/**
	 * The item being processed on the worker thread, or null between requests. It is set and
	 * cleared only in processRequest.
	 */
	private static FilrItem currentItem;
	
	public FileDownloadService()
	{
		super( "FileDownloadService" );
		cancelRequested = false;
	}

	public FileDownloadService( String name )
	{
		super( name );
		cancelRequested = false;
	}
	
	public static FilrItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * Returns null without sending a request when there is no session config. When downloads is
	 * true the stream goes to writeDownload, otherwise to the cache. A status other than 200
	 * disconnects the connection first and then throws ServiceException2 with that status.
	 */
	protected static File downloadFile( Context context, FilrItem item, boolean downloads, FileManager.ProgressListener progressListener) throws ServiceException2, IOException
	{
		File file = null;
		SiteInfo user = FilrAppState.getInstance().getConfig();
		
		if ( user != null )
		{
			String filesUrl = user.getHomeUrl() + "/rest" + item.getContentUrl();
			
			URL url = null;
			HttpsURLConnection urlConnection = null;
			
			url = new URL( filesUrl );
			urlConnection = (HttpsURLConnection)url.openConnection();
			urlConnection.setConnectTimeout( 15000 /* milliseconds */ );
			urlConnection.setReadTimeout( 30000 /* milliseconds */ );
			urlConnection.setRequestMethod( "GET" );
			
			try
			{
				// Configure our ssl socket factory with TLS 1.2 support
				SSLContext sslContext = SSLContext.getInstance( "TLSv1.2" );
				sslContext.init( null, null, null );
				
				SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
				
				// The default factory is process-wide, so this affects every HttpsURLConnection
				// created afterward, not only this download.
				HttpsURLConnection.setDefaultSSLSocketFactory( new TLS12SocketFactory( sslSocketFactory ) );
			}
			catch (Exception e)
			{
				// A failure here is only logged, and the download goes on with the existing
				// factory.
				Log.e( "FileDownloadService", "Failed to set the ssl socket factory" );
			}
			
			// Without a token, the request carries the user name and no extra headers.
			if (user.getFileUrl() != null)
			{
				Map<String,String> headers = new HashMap<String,String>();
				headers.put( "OAuthorization", user.getFileUrl() );
				
				FilrRestService.setRequestHeaders( urlConnection,user.getShareUrl(), null, headers );
			}
			else
			{
				FilrRestService.setRequestHeaders( urlConnection,user.getShareUrl(), null, null );
			}
			
			// Do the GET
			progressListener.onProgress( 0 );
			urlConnection.connect();
			
			int response = urlConnection.getResponseCode();
			
			if (response != HttpURLConnection.HTTP_OK)
			{
				Log.e( "FileDownloadService", "File download request returned an error (" + response + ")" );
				urlConnection.disconnect();
				throw new ServiceException2( response );
			}
			
			int contentLength = urlConnection.getContentLength();
			
			// Get the actual stream (this will also take care of de-chunking)
			InputStream in = urlConnection.getInputStream();
			
			// Read the stream from the server and store in a file
			FileManager fileManager = FileManager.getInstance( context );
			if( !downloads ){
				file = fileManager.cacheStream( item, in, progressListener );			
			}
			else {
				file = fileManager.writeDownload( item, in, progressListener );			
			}
			
			urlConnection.disconnect();
		}
		
		return file;
	}

	// Pass in the user config, the context, and the callback
	public static void startDownload( final Context context, SiteInfo user, final FilrItem item, final boolean downloads, final ResultCallback<File> callback )
	{
		// Resets the static state to in progress with nothing read. The ResultReceiver uses a
		// Handler for the calling thread, which must have a Looper, and callbacks and broadcasts
		// run there.
		downloadInProgress = true;
		lastResponseCode = 0;
		lastStatus = 2;
		bytesRead = 0;
		Intent intent = new Intent( context, FileDownloadService.class );
		// Status codes: 0 = complete, 1 = error, 2 = progress, 3 = canceled
		intent.putExtra( "receiver", new ResultReceiver( new Handler() )
		{
			protected void onReceiveResult( int status, Bundle bundle )
			{
				lastStatus = status;
				if ( status == 0 )
				{
					File file = (File)bundle.getSerializable( "file" );

					if ( callback != null )
						callback.onSuccess( file );
					
					downloadInProgress = false;
					// A completed download reports the item's size as bytes read.
					notifyProgress( context, item.getSize(), status, item, file );
				}

				else if ( status == 1 )
				{
					int responseCode = bundle.getInt( "response_code" );

					Throwable e = (Throwable)bundle.getSerializable( "exception" );

					if ( e != null )
						Log.e( "FileDownloadService", "Error downloading file", e );

					if ( callback != null )
						callback.onError( responseCode, e );
					
					downloadInProgress = false;
					lastResponseCode = responseCode;
					// Error broadcasts keep the item but carry 0 bytes and no file.
					notifyProgressWithError( context, 0, status, item, null, e );
				}

				else if ( status == 2 )
				{
					bytesRead = bundle.getLong( "bytes_read" );
					notifyProgress( context, bytesRead, status, item, null );
				}

				else if ( status == 3 )
				{
					downloadInProgress = false;
					notifyProgress( context, 0, status, item, null );
				}
			}
		} );

		intent.putExtra("user", user);
		intent.putExtra("filr_item", item);
		intent.putExtra("downloads", downloads);
		context.startService( intent );
	}

	/**
	 * Runs on the worker thread. currentItem holds the item for this request and is reset in
	 * finally whatever the outcome.
	 */
	private void processRequest(ResultReceiver receiver, Intent requestIntent)
	{
		Bundle bundle = new Bundle();
		SiteInfo userConfig = requestIntent.getParcelableExtra( "user" );
		FilrItem item = currentItem = requestIntent.getParcelableExtra( "filr_item" );
		boolean downloads = requestIntent.getBooleanExtra( "downloads", false);
		
		try 
		{
			File file = runDownload(userConfig, item, downloads, receiver);
			if(file != null)
			{
				bundle.putSerializable("file", file);
				receiver.send(0, bundle);
			}
			else
			{
				receiver.send(3, bundle);
			}
			
		} 
		catch (Exception e) 
		{
			if ( e instanceof ServiceException2 )
				bundle.putInt("response_code", ((ServiceException2)e).getStatusCode());
			
			bundle.putSerializable("exception", e);
			receiver.send(1, bundle);
		}
		
		finally 
		{
			// Reset this static variable when we complete
			currentItem = null;
		}
	}
	
	private static final void notifyProgress(Context context, long bytesRead, int status, FilrItem item, File file)
	{
		notifyProgressWithError(context, bytesRead, status, item, file, null);
	}
	
	private static final void notifyProgressWithError( Context context, long bytesRead, int status, FilrItem item, File file, Throwable e)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance( context );
		
		Intent intent = new Intent( "com.novell.filr.android.DOWNLOAD_PROGRESS" );
		intent.putExtra( "filr_item", item );
		intent.putExtra( "bytes_read", bytesRead );
		intent.putExtra( "status", status );
		
		if (file != null)
			intent.putExtra( "file", file );
		
		if (e != null)
			intent.putExtra( "exception", e );

		broadcastManager.sendBroadcast( intent );
	}

	public static boolean isDownloadInProgress()
	{
		return downloadInProgress;
	}
	
	public static int getLastResponseCode()
	{
		return lastResponseCode;
	}
	
	public static long getBytesRead()
	{
		return bytesRead;
	}
	
	/**
	 * Downloads the item and returns the resulting file, or null if the download was canceled.
	 * Must not be run on the main thread.
	 * @param userConfig
	 * @return
	 * @throws ServiceException2
	 * @throws IOException
	 */
	protected File runDownload(SiteInfo userConfig, final FilrItem item, final boolean downloads, 
			final ResultReceiver receiver) throws ServiceException2, IOException
	{
		return downloadFile(this, item, downloads, new FileManager.ProgressListener() 
		{
			// One Bundle is reused for every progress and cancel message from this download.
			private Bundle bundle = new Bundle();
			
			@Override
			public void onProgress(long bytesRead) 
			{
				// Do a callback to the activity (if it's being called)
				bundle.putLong("bytes_read", bytesRead);
				receiver.send(2, bundle);

			}
			
			@Override 
			public boolean isCancelled()
			{
				// When this returns true it has already sent status 3, and processRequest sends 3
				// again when the download returns null. Clearing the flag keeps a later request on
				// this instance from starting canceled.
				if ( cancelRequested )
				{
					receiver.send(3, bundle);
					cancelRequested = false;
					return true;
				}
				
				return false;
			}
		});
	}
	
	@Override public void onCreate()
	{
		super.onCreate();
		FilrRestService.initSsl();
	}
	
	@Override public void onDestroy()
	{
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( cancelReceiver );
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 * 
	 * @param requestIntent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent requestIntent)
	{
		// cancelRequested is set from broadcast delivery while the download reads it on the worker
		// thread.
		if ( cancelReceiver != null )
			LocalBroadcastManager.getInstance( this ).unregisterReceiver( cancelReceiver );
		cancelReceiver = new BroadcastReceiver()
		{
			@Override public void onReceive( Context context, Intent intent )
			{
				if ( intent.getAction().equals( "com.novell.filr.android.CANCEL_DOWNLOAD" ) )
					cancelRequested = true;
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( "com.novell.filr.android.CANCEL_DOWNLOAD" );
		LocalBroadcastManager.getInstance( this ).registerReceiver( cancelReceiver, intentFilter );

		// Process the request
		processRequest((ResultReceiver)requestIntent.getParcelableExtra("receiver"), requestIntent);
	}
}
