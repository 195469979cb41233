/*
 * Resolves a user's display name: a locally stored contact row is reported first if present, then
 * the REST service is asked and its answer goes to the same callback.
 */
package com.novell.filr.android.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.db.FilrDatabaseProvider;

public class DisplayNameLoader {
	Context context = null;
	
	public DisplayNameLoader(Context c) {
		context = c;
	}
	
	
	private void fetchRemoteName(long userId, final String internalId, final ResultCallback<String> callback) {

		SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
		
		FilrRestService.getContact(context, userId, internalId, siteInfo,
				new ResultCallback<String>() {

			@Override
			public void onError(int statusCode, Throwable exception) {
				// Status codes from the service are replaced by -1.
				callback.onError(-1, exception);
			}

			@Override
			public void onSuccess(String result) {
				callback.onSuccess(result);
			}
			});
	}
	
	/**
	 * The callback can fire twice, once with the stored name and once from the remote fetch, or
	 * only once when no local row exists.
	 */
	public void loadDisplayName(long userId, String internalId, ResultCallback<String> callback) {
		
		Cursor query = null;
		Uri uri = Uri.withAppendedPath(FilrDatabaseProvider.CONTACTS_URI, String.valueOf(userId));
        query = context.getContentResolver().query(uri,
        		null, 
        		null,
        		null,
        		null);
        if (query != null && query.moveToFirst()){
        	// Throws IllegalArgumentException if the row has no display_name column.
        	int columnIndex = query.getColumnIndexOrThrow("display_name");
        	String displayName = query.getString(columnIndex);
        	callback.onSuccess(displayName);
        }
        if (query != null) {
        	query.close();
        }
		
		fetchRemoteName(userId, internalId, callback);
		
	}
}
