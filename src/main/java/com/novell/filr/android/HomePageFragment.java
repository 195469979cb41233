/*
 * Home page for tablets, showing three recent-items lists whose section types come from the
 * arguments type1, type2 and type3. onResume restarts one cursor loader per configured section.
 * Each loader id maps to one content URI of recent items. bindCursor and onLoaderReset route a
 * cursor into a view only when that view's slot is configured for the loader's section.
 * onCreateView must run before onResume, since it sets the views and the loader manager that the
 * restarts use.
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

import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.FileSection;

public class HomePageFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks {
	private FilrRecentView myFilesView;
	private FilrRecentView sharedWithMeView;	
	private FilrRecentView netFoldersView;	
	private LoaderManager loaderManager;
	private FileSection firstSectionType = FileSection.MY_FILES;
	private FileSection secondSectionType = FileSection.SHARED_WITH_ME;
	private FileSection thirdSectionType = FileSection.NET_FOLDERS;
	
	/**
	 * Loader ids by section: MY_FILES 0, SHARED_WITH_ME 1, NET_FOLDERS 2, SHARED_BY_ME 3, PUBLIC
	 * 4. These ids must match the cases in onCreateLoader, bindCursor and onLoaderReset.
	 */
	private void restartLoaderForType(FileSection type) {
		switch(type) {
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
	
	/**
	 * The first view takes loaders 0 or 3 and the second takes 1 or 4, each only if its section
	 * type matches. For example, with type1 SHARED_BY_ME, a loader 0 result is dropped and loader
	 * 3 fills the first view. Loader 2 always goes to the third view.
	 */
	public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
		switch(loader.getId()) {
			case 0:
				if (firstSectionType == FileSection.MY_FILES)
					myFilesView.setRecentItems(cursor);
				break;
			case 3:
				if (firstSectionType == FileSection.SHARED_BY_ME)
					myFilesView.setRecentItems(cursor);
				break;
			case 1:
				if (secondSectionType == FileSection.SHARED_WITH_ME)
					sharedWithMeView.setRecentItems(cursor);
				break;
			case 4:
				if (secondSectionType == FileSection.PUBLIC)
					sharedWithMeView.setRecentItems(cursor);
				break;
			case 2:
				netFoldersView.setRecentItems(cursor);
				break;
			default:
				break;
		}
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
				// This just reuses the My Files view.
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
				// This just reuses the Shared With Me view.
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
		
		// The argument ints are section ordinals. A missing key reads as 0.
		firstSectionType = FileSection.fromOrdinal(args.getInt("type1"));
		secondSectionType = FileSection.fromOrdinal(args.getInt("type2"));
		thirdSectionType = FileSection.fromOrdinal(args.getInt("type3"));
		
		rootView = (ViewGroup) inflater.inflate(R.layout.home_page_fragment,
												container, false);
		
		myFilesView = (FilrRecentView) rootView.findViewById(R.id.myfilesReceentView);
		myFilesView.setup((FilrHomePagerActivity) getActivity(),
		          		  firstSectionType);
		
		sharedWithMeView = (FilrRecentView) rootView.findViewById(R.id.sharedwithmeRecentView);
		sharedWithMeView.setup((FilrHomePagerActivity) getActivity(),
		                       secondSectionType);
		
		netFoldersView = (FilrRecentView) rootView.findViewById(R.id.netFoldersRecentView);
		netFoldersView.setup((FilrHomePagerActivity) getActivity(),
                			  thirdSectionType);

		loaderManager = getLoaderManager();
		
		return rootView;
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) { /* To conform to the LoaderCallbacks interface */
		bindCursor(loader, (Cursor) data);
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		
		// Passes null to the views so they stop using the cursor the loader is about to close.
		// Unlike bindCursor, loader 2 is checked here against the third section type.
		switch(loader.getId()) {
		
			case 0:
				if (firstSectionType == FileSection.MY_FILES)
					myFilesView.setRecentItems(null);
				break;
			case 3:
				if (firstSectionType == FileSection.SHARED_BY_ME)
					myFilesView.setRecentItems(null);
				break;
			case 1:
				if (secondSectionType == FileSection.SHARED_WITH_ME)
					sharedWithMeView.setRecentItems(null);
				break;
			case 4:
				if (secondSectionType == FileSection.PUBLIC)
					sharedWithMeView.setRecentItems(null);
				break;
			case 2:
				if (thirdSectionType == FileSection.NET_FOLDERS)
					netFoldersView.setRecentItems(null);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
		
	@Override
	public void onResume() {
		super.onResume();
		
		// Restarting, not just initialising, runs a fresh query on every resume, so the lists
		// reflect changes made while the page was hidden.
		restartLoaderForType(firstSectionType);
		restartLoaderForType(secondSectionType);
		restartLoaderForType(thirdSectionType);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
