/*
 * Phone home page showing one recent-items list for the section whose ordinal arrives in the
 * "type" argument. onResume restarts the single loader that matches that section, and every
 * finished cursor goes straight to the one view. Loader ids and URIs use the same mapping as the
 * tablet home page.
 */
package com.novell.filr.android;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.FileSection;

public class PhoneHomePageFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks {
	private FilrRecentView recentView;
	private LoaderManager loaderManager;
	private FileSection recentType;
		
	/**
	 * Only the loader for recentType is started, so bindCursor can skip checking the loader id.
	 */
	private void restartLoaderForType() {
		switch(recentType) {
			case MY_FILES:
				loaderManager.restartLoader(0, null, this);
				break;
			case SHARED_BY_ME:
				loaderManager.restartLoader(3, null, this);
				break;
			case SHARED_WITH_ME:
				loaderManager.restartLoader(1, null, this);
				break;
			case PUBLIC:
				loaderManager.restartLoader(4, null, this);
				break;
			case NET_FOLDERS:
				loaderManager.restartLoader(2, null, this);
				break;
		}
	}
	
	public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
		recentView.setRecentItems(cursor);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		
		switch(id) {
			case 0:
				loader = new CursorLoader(getActivity(),
						                  FilrDatabaseProvider.RECENT_MY_FILES_URI,
						                  null,
						                  null,
						                  null, 
						                  null);
				break;
			case 3:
				loader = new CursorLoader(getActivity(),
						                  FilrDatabaseProvider.RECENT_SHARED_BY_ME_URI,
						                  null,
						                  null,
						                  null, 
						                  null);
				break;
			case 1:
				loader = new CursorLoader(getActivity(),
						                  FilrDatabaseProvider.RECENT_SHARED_WITH_ME_URI,
						                  null,
						                  null,
						                  null, 
						                  null);
				break;
			case 4:
				loader = new CursorLoader(getActivity(),
						                  FilrDatabaseProvider.RECENT_PUBLIC_URI,
						                  null,
						                  null,
						                  null, 
						                  null);
				break;
			case 2:
				loader = new CursorLoader(getActivity(),
						                  FilrDatabaseProvider.RECENT_NET_FOLDERS_URI,
						                  null,
						                  null,
						                  null, 
						                  null);
				break;
			default:
				break;
		}
		
		return loader;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		ViewGroup rootView;
		Bundle args = getArguments();
		
		// A missing "type" key reads as 0 and gives the section with ordinal 0.
		int recentTypeInt = args.getInt("type");
		recentType = FileSection.fromOrdinal(recentTypeInt);
		
		rootView = (ViewGroup) inflater.inflate(R.layout.home_page_phone_fragment,
												container, false);
		assert rootView != null;
		
		recentView = (FilrRecentView) rootView.findViewById(R.id.recentPhoneView);
		recentView.setup((FilrHomePagerActivity) getActivity(),
                		  recentType);
		
		TextView headerView = (TextView) recentView.findViewById(R.id.recents_title_view);
		// INVISIBLE hides the recents title but keeps its space in the layout.
		headerView.setVisibility(View.INVISIBLE);
		
		loaderManager = getLoaderManager();
		
		return rootView;
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) { /* To conform to the LoaderCallbacks interface */
		bindCursor(loader, (Cursor) data);
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// Clears the view before the old cursor is closed, so the list never reads a closed
		// cursor.
		recentView.setRecentItems(null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
		
	@Override
	public void onResume() {
		super.onResume();
		
		// A fresh query on each resume keeps the list current after the page has been hidden.
		restartLoaderForType();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
