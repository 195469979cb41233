/*
 * Asks the REST service for the item count of a category, either over all files or over one file
 * section, and relays the answer to the caller's callback; it can also remove a category's rows
 * from the local what's-new table.
 */
package com.novell.filr.android.service;

import android.content.Context;
import android.net.Uri;

import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.db.FilrDatabaseProvider;

public class CategorySyncer {
	
	Context context = null;
	
	public CategorySyncer(Context c) {
		context = c;
	}
	
	public void fetchItems(final int category, final FileSection section, final ResultCallback<Integer> callback) {
		
		SiteInfo info = FilrAppState.getInstance().getConfig();
		// Without a site configuration the callback is never invoked.
		if (info == null){
			return;
		}
		if (section == FileSection.All) {
			FilrRestService.getTotalCount(context, category, info, new ResultCallback<Integer>() {

				@Override
				public void onError(int statusCode, Throwable exception) {
					// The server's status code is dropped; callers always see -1.
					callback.onError(-1, exception);
				}

				@Override
				public void onSuccess(Integer result) {
					callback.onSuccess(result);
				}
				
			});
		}
		else {
			FilrRestService.getFilteredTotalCount(context, category, section, info, new ResultCallback<Integer>() {
				@Override
				public void onError(int statusCode, Throwable exception) {
					callback.onError(-1, exception);
				}

				@Override
				public void onSuccess(Integer result) {
					callback.onSuccess(result);
				}
			
			});
		}
	}
	
	public void deleteCategory(String categoryName) {
		
		Uri uri = FilrDatabaseProvider.WHATSNEW_URI;
		// The name is passed as a bound argument, not spliced into the selection text.
		context.getContentResolver().delete(
									uri,
									"category= ?",
									new String[]{categoryName});
		
	}
}
