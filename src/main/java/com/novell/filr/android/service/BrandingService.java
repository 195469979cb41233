/*
 * Downloads a branding file from the server on an IntentService worker thread and reports progress
 * back to the caller. startDownload resets the shared static status fields and starts the service
 * with a ResultReceiver. onHandleIntent registers a local cancel receiver and calls
 * processRequest, which runs downloadBrandingFile through runDownload. Progress, completion,
 * cancellation and errors travel as status codes 0 to 3 through the ResultReceiver, whose handler
 * updates the statics, calls the callback and rebroadcasts each event as a local DOWNLOAD_PROGRESS
 * broadcast. A cancel broadcast sets cancelRequested, which the progress listener polls through
 * isCancelled.
 */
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
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class BrandingService extends IntentService
{
	/**
	 * Static status fields shared by every instance; startDownload resets them and the result
	 * handler updates them as statuses arrive.
	 */
	private static boolean downloadInProgress;
	private static int lastResponseCode, lastStatus;
	private static long bytesRead;
	private BroadcastReceiver cancelReceiver;
	/**
	 * Set by the local CANCEL_DOWNLOAD receiver, then read and cleared by the progress listener
	 * built in runDownload.
	 */
	private boolean cancelRequested;
	
	public BrandingService()
	{
		super( "BrandingService" );
		cancelRequested = false;
	}

	public BrandingService( String name )
	{
		super( name );
		cancelRequested = false;
	}
	
	/**
	 * Uses the session config from FilrAppState. Any status other than 200 disconnects the
	 * connection first and then throws ServiceException2 carrying that status.
	 */
	protected static File downloadBrandingFile( Context context, FileManager.ProgressListener progressListener) throws ServiceException2, IOException
	{
		SiteInfo user = FilrAppState.getInstance().getConfig();

		// The request URL joins the home URL, "/rest" and the branding path from the config.
		String filesUrl = user.getHomeUrl() + "/rest" + user.getAndroidBrandingUrl();

		URL url = null;
		HttpsURLConnection connection = null;

		url = new URL( filesUrl );
		connection = (HttpsURLConnection)url.openConnection();
		connection.setConnectTimeout( 15000 /* milliseconds */ );
		connection.setReadTimeout( 30000 /* milliseconds */ );
		connection.setRequestMethod( "GET" );

		Map<String,String> headers = new HashMap<String,String>();
		headers.put( "OAuthorization", user.getFileUrl() );

		FilrRestService.setRequestHeaders( connection, user.getShareUrl(), null, headers );

		// Do the GET
		progressListener.onProgress( 0 );
		connection.connect();
		int response = connection.getResponseCode();

		if ( response != 200 )
		{
			Log.e( "BrandingService", "File download request returned an error (" + response + ")" );
			connection.disconnect();
			throw new ServiceException2( response );
		}

		int contentLength = connection.getContentLength();

		// Get the actual stream (this also takes care of de-chunking)
		InputStream in = connection.getInputStream();

		// Read the stream from the server and store in a file
		FileManager fileManager = FileManager.getInstance( context );
		File file = null;

		// FileManager.downloadBranding reads the stream and reports progress through the same
		// listener; its result is returned unchanged, and processRequest treats a null result as a
		// cancel.
		file = fileManager.downloadBranding( in, progressListener );

		connection.disconnect();

		return file;
	}

	/**
	 * Resets the statics to a fresh in-progress state before starting the service, so readers see
	 * status 2 and zero bytes until the first result arrives. The ResultReceiver's Handler is
	 * bound to the calling thread's Looper, so onReceiveResult runs on that thread.
	 */
	public static void startDownload( final Context context, SiteInfo user, final ResultCallback<File> callback )
	{
		downloadInProgress = true;
		lastResponseCode = 0;
		lastStatus = 2;
		bytesRead = 0;
		Intent intent = new Intent( context, BrandingService.class );
		// Status codes: 0 = complete, 1 = error, 2 = progress, 3 = canceled
		intent.putExtra( "receiver", new ResultReceiver( new Handler() )
		{
			// For 0 and 1 the callback runs before downloadInProgress is cleared and the event is
			// rebroadcast; for 2 the byte count is stored; for 3 only the flag is cleared and the
			// event rebroadcast.
			protected void onReceiveResult( int status, Bundle bundle )
			{
				lastStatus = status;
				if ( status == 0 )
				{
					File file = (File)bundle.getSerializable( "file" );

					if ( callback != null )
						callback.onSuccess( file );
					
					downloadInProgress = false;
					// On completion the broadcast reports the file's length as bytes read, so a
					// 2048-byte file is reported as 2048.
					notifyProgress( context, file.length(), status, file );
				}

				else if ( status == 1 )
				{
					// getInt returns 0 when processRequest added no response_code, which happens
					// for every exception other than ServiceException2.
					int responseCode = bundle.getInt( "response_code" );

					Throwable e = (Throwable)bundle.getSerializable( "exception" );

					if ( e != null )
						Log.e( "BrandingService", "Error downloading file", e );

					if ( callback != null )
						callback.onError( responseCode, e );
					
					downloadInProgress = false;
					lastResponseCode = responseCode;
					// Errors are broadcast with zero bytes read and no file.
					notifyProgressWithError( context, 0, status, null, e );
				}

				else if ( status == 2 )
				{
					bytesRead = bundle.getLong( "bytes_read" );
					notifyProgress( context, bytesRead, status, null );
				}

				else if ( status == 3 )
				{
					downloadInProgress = false;
					notifyProgress( context, 0, status, null );
				}
			}
		} );

		intent.putExtra( "user", user );
		context.startService( intent );
	}

	/**
	 * Runs on the worker thread. A null file means the download was canceled and is sent as status
	 * 3. Any exception is sent as status 1, with response_code added only for ServiceException2.
	 */
	private void processRequest( ResultReceiver receiver, Intent requestIntent )
	{
		// One bundle carries either the file on success or the response code and exception on
		// failure.
		Bundle bundle = new Bundle();
		SiteInfo userConfig = requestIntent.getParcelableExtra( "user" );

		try
		{
			File file = runDownload( userConfig, receiver );

			if ( file != null )
			{
				bundle.putSerializable( "file", file );
				receiver.send( 0, bundle );
			}
			
			else
				receiver.send( 3, bundle );
		}

		catch ( Exception e )
		{
			if ( e instanceof ServiceException2 )
				bundle.putInt("response_code", ((ServiceException2)e).getStatusCode());
			
			bundle.putSerializable( "exception", e );
			receiver.send( 1, bundle );
		}
	}
	
	private static final void notifyProgress(Context context, long bytesRead, int status, File file)
	{
		notifyProgressWithError(context, bytesRead, status, file, null);
	}
	
	/**
	 * Sends a local DOWNLOAD_PROGRESS broadcast carrying bytes read and status, adding the file
	 * and the exception only when they are not null; only receivers registered with
	 * LocalBroadcastManager in this process get it.
	 */
	private static final void notifyProgressWithError( Context context, long bytesRead, int status, File file, Throwable e)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance( context );
		
		Intent intent = new Intent( "com.novell.filr.android.DOWNLOAD_PROGRESS" );
		intent.putExtra( "bytes_read", bytesRead );
		intent.putExtra( "status", status );
		
		if (file != null)
			intent.putExtra( "file", file );
		
		if (e != null)
			intent.putExtra( "exception", e );

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Downloads the branding file and returns it, or null if the download
	 * was canceled. Must not be run on the main thread.
	 * 
	 * @param userConfig
	 * @return
	 * @throws ServiceException2
	 * @throws IOException
	 */
	protected File runDownload( SiteInfo userConfig, final ResultReceiver receiver ) throws ServiceException2, IOException
	{
		return downloadBrandingFile( this, new FileManager.ProgressListener()
		{
			// This one bundle is reused for every progress report and for the cancel message, so
			// the cancel bundle still holds the last bytes_read value.
			private Bundle bundle = new Bundle(); 
			
			@Override
			public void onProgress( long bytesRead )
			{
				// Do a callback to the activity (if it's being called)
				bundle.putLong( "bytes_read", bytesRead );
				receiver.send( 2, bundle );
			}
			// Reports status 3 and clears the flag before returning true, so a later download
			// handled by the same service instance starts uncancelled.
			@Override public boolean isCancelled()
			{
				if ( cancelRequested )
				{
					receiver.send( 3, bundle );
					cancelRequested = false;
					return true;
				}
				
				return false;
			}
		} );
	}

	@Override public void onCreate()
	{
		super.onCreate();
		// SSL setup runs when the service is created, before any intent is handled.
		FilrRestService.initSsl();
	}
	
	@Override public void onDestroy()
	{
		// Unregisters the cancel receiver that onHandleIntent registered.
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( cancelReceiver );
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent requestIntent )
	{
		// The cancel receiver is registered before the request runs, so a cancel broadcast sent
		// during the download reaches it and sets the flag the listener polls.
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
		processRequest( (ResultReceiver)requestIntent.getParcelableExtra( "receiver" ), requestIntent );
	}
}
