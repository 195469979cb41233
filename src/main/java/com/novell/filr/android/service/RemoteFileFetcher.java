/*
 * Asks the REST service for the number of entries in a folder and passes the count, or the error
 * with status -1, to an optional callback.
 */
package com.novell.filr.android.service;

import android.content.Context;

import com.novell.filr.android.FilrAppState;

public class RemoteFileFetcher {

	Context context = null;
	
	public RemoteFileFetcher(Context c) {
		// Holds the application context rather than the caller's for the asynchronous request.
		context = c.getApplicationContext();
	}
	
	
	public void fetchRemote(final long parentEntryId, final String folderEntryId, final ResultCallback<Integer> callback){

		SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
		// Without a site configuration nothing is requested and the callback is not invoked.
		if (siteInfo != null) {
			FilrRestService.getEntryCount(context, folderEntryId, parentEntryId, siteInfo, 
				new ResultCallback<Integer>(){

					@Override
					public void onSuccess(Integer result) {
						if(callback != null){
							callback.onSuccess(result);
						}
						
					}

					@Override
					public void onError(int statusCode, Throwable exception) {
						if (callback != null) {
							callback.onError(-1, exception);
						}
					}
					
				});
		}
	}
}
