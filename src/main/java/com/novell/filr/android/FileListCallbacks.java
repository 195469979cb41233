/*
 * Callbacks a file list uses to report a selected entry, an action on an entry, a refresh request
 * and its closing.
 */
package com.novell.filr.android;

import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;

public interface FileListCallbacks
{
	void onEntrySelected( FileSection fragment, FilrItem cacheItem );
	void onRefresh();
	void onEntryAction( FilrItem cacheItem );
	void onListClosed();
}
