/*
 * Shows search results as a FilrListView with pull-to-refresh turned off. refresh steps one folder
 * up through the adapter's navigator and closes the results list through the action listener once
 * no folder is left.
 */
package com.novell.filr.android;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;

public class FilrSearchResultsView extends FilrListView
{
	public FilrSearchResultsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void restoreState(Bundle stateBundle)
	{
		super.restoreState(stateBundle);
	}

	@Override
	protected void setUp(SherlockFragmentActivity activity, FileSection fileSpace, FileListCallbacks savedState)
	{
		super.setUpWithOptions(activity, fileSpace, savedState, true, true, true, true, false);
    	// With the pull gesture disabled, the list cannot start a refresh itself, so refresh runs
    	// only when called directly.
    	listView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	@Override
	protected Bundle getSavedState()
	{
		return super.getSavedState();
	}

	@Override
	public void refresh()
	{
	    // Back navigation, as in FilrListView.refresh(): one level up, and once no folder is left
	    // the results list is closed instead.
	    FilrItem currentPath = adapter.getNavigator().pop();
	    // A null from pop means the navigation stack is empty, so the results list is closed.
	    if(currentPath == null) {
	        getActionListener().onListClosed();
	    } else {
            openFolder(currentPath);
	    }
	}
}
