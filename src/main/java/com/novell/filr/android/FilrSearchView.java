/*
 * A search panel that waits for typing to pause, then runs the query on a timer thread and shows
 * the results in a list. Outside the downloads section the query goes to the server through
 * FilrRestService, mergeComments places comments under their entries, and a trailing selected row
 * lets getMoreResults page in more. In the downloads section the same text becomes LIKE filters
 * over four local queries, merged into one cursor. setUp must run first, because it inflates the
 * layout and assigns the widgets, adapter and callbackHandler that every other method uses;
 * getSavedState and restoreState carry the search state across recreation.
 */
package com.novell.filr.android;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseHelper.AddressBookColumns;
import com.novell.filr.android.db.FilrDatabaseHelper.CommentsColumns;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadType;
import com.novell.filr.android.db.FilrDatabaseHelper.FileInfoColumns;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.SearchResults;
import com.novell.filr.android.service.ResultCallback;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.util.FilrUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FilrSearchView extends FilrListView {

	/**
	 * Holds a FilrItemListAdapter, or an ItemSearchCursorAdapter in the downloads section; both
	 * the UI thread and timer-thread tasks reach it.
	 */
	private ItemListAdapter resultsAdapter;
	protected ListView resultsList;
	private EditText searchText;
	private TextView titleView;
	
	private boolean isLocal;
	private FilrItem currentFolder;
	private SearchTextWatcher textWatcher;
	/**
	 * The last server search, including its paging state; getMoreResults passes it back to fetch
	 * the next page, so it stays null until a search has run.
	 */
	private SearchResults searchResult;
	private RetainedFragment callbackHandler;
	/**
	 * Forced to true for global search and downloads, where the checkbox is hidden.
	 */
	private boolean searchSubfolders = false;
	
	/**
	 * All SearchTasks run on this single timer thread, so searches run off the UI thread and one
	 * at a time.
	 */
	private Timer timer = new Timer();

	public FilrSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Matches file_name against an already escaped pattern and keeps only rows whose type is the
	 * DOWNLOAD ordinal, e.g. "rep%" gives "<file_name> LIKE 'rep%' AND <type> = <ordinal>".
	 */
	private String buildDownloadFilter(String likeValue){
		String fileName = FileInfoColumns.qualify("file_name");
		
		String type = DownloadsColumns.qualify("type");
		String likeClause = fileName + " LIKE '" + likeValue + "' AND ";
		return likeClause + type + " = " + DownloadType.DOWNLOAD.ordinal();
	}

	/**
	 * Appends every non-comment result (type 2 is a comment) to items in place, then builds a new
	 * list with each entry followed by the comments whose top entry id equals its entry id.
	 * Comments with no such entry go at the end under a placeholder parent. Example: items [A],
	 * results [B, c1 (top A), c2 (top X)] gives [A, c1, B, c2]. getMoreResults relies on items
	 * growing in place.
	 */
	private List<FilrItem> mergeComments(List<FilrItem> items, List<FilrItem> results) {
		List<FilrItem> merged = new ArrayList<FilrItem>();
		List<FilrItem> comments = new ArrayList<FilrItem>();
		List<Long> missingCreatorIds = new ArrayList<Long>();
		// comments are set aside, every other result is appended to items
		for (FilrItem result : results) {
			if (result.getType() == 2) {
				comments.add(result);
				continue;
			}
			items.add(result);
		}
		// each entry is followed by the comments that belong to it
		for (FilrItem item : items) {
			merged.add(item);
			for (FilrItem comment : comments) {
				if (item.getEntryId() == comment.getTopEntryId()) {
					Log.d("SearchResults", "Comment Top ID:" + comment.getTopEntryId());
					merged.add(comment);
					// Setting the parent marks the comment as placed, so the next loop does not
					// append it again.
					comment.setParent(item);
				}
			}
		}
		for (FilrItem comment : comments) {
			if (comment.getParent() == null) {
				// the commented entry is not among the results, load it separately
				FilrItem parent = new FilrItem("", 0, comment.getTopEntryUrl(), comment.getTopEntryId());
				comment.setParent(parent);
				loadFolderChildren(parent);
				merged.add(comment);
			}
			// Checks whether the creator has a row in the local contacts provider; the cursor is
			// closed whether or not a row exists.
			if (comment.getCreatorId() > 0L) {
				long creatorId = comment.getCreatorId();
				Cursor cursor = context.getContentResolver().query(
						Uri.withAppendedPath(FilrDatabaseProvider.CONTACTS_URI, String.valueOf(creatorId)),
						null, null, null, null);
				boolean found = false;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						found = true;
					}
					cursor.close();
				}
				if (!found) {
					missingCreatorIds.add(Long.valueOf(creatorId));
				}
			}
		}
		comments.clear();
		missingCreatorIds.clear();
		return merged;
	}

	/**
	 * Doubling single quotes keeps the value inside the quoted literal. Any % or _ the user typed
	 * stays a wildcard. Example: "Bob's*" becomes "Bob''s%" and "rep" becomes the prefix match
	 * "rep%".
	 */
	private String toSqlPattern(String value) {
		// escape quotes, then map the * and ? wildcards to their LIKE equivalents
		String pattern = value.replace("'", "''").replace('*', '%').replace('?', '_');
		return !pattern.endsWith("%") ? pattern.concat("%") : pattern;
	}

	/**
	 * Inflates the layout into this view, then wires the subfolder checkbox, the text watcher,
	 * result clicks and the cancel button. Throws IllegalStateException when the activity is not a
	 * FragmentProvider.
	 */
	@Override
	public void setUp(SherlockFragmentActivity activity,
			com.novell.filr.android.service.FileSection fileSection,
			FileListCallbacks listener) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		if (inflater != null) {
			inflater.inflate(R.layout.file_search_view, this);
		}
		
		this.activity = activity;
		offlineView = (FilrOfflineView) findViewById(R.id.offlineView);
		offlineView.inflateOfflineItem();
		setActionListener(listener);
	
		setBucketType(fileSection);
        CheckBox subfolder = (CheckBox) findViewById(R.id.includeSubfolderCheckbox);
        if(fileSection == FileSection.GLOBAL_SEARCH || fileSection == FileSection.DOWNLOADS) {
        	subfolder.setVisibility(View.GONE);
        	searchSubfolders = true;
        }
        subfolder.setChecked(searchSubfolders);
        subfolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				searchSubfolders = isChecked;
				// Setting the same text fires afterTextChanged, which reschedules the search with
				// the new subfolder setting; when the text is blank, it only clears the results.
				searchText.setText(searchText.getText().toString());//force the runsearch to trigger
			}
		});
	
		// Initialize the text box for typing search terms
		searchText = (EditText) findViewById(R.id.searchText);
		
		List<FilrItem> items = new ArrayList<FilrItem>();
		resultsList = (ListView) findViewById(R.id.results);
		resultsList.setHeaderDividersEnabled(false);
		View tempView = findViewById(R.id.emptyView);
		resultsList.setEmptyView(tempView);
		emptyTextView = (TextView) findViewById(R.id.emptyTextView);
		clearEmptyText();
		
		// Downloads use a cursor adapter over the local database, other sections a list adapter
		if(fileSection != FileSection.DOWNLOADS) {
			resultsAdapter = new FilrItemListAdapter(context, R.layout.list_item,
					items, getBucketType());
			resultsList.setAdapter((FilrItemListAdapter)resultsAdapter);
		} else {
			resultsAdapter = new ItemSearchCursorAdapter(context, null, getBucketType());
			resultsList.setAdapter((ItemSearchCursorAdapter)resultsAdapter);
		}
		
		// Configure the search listener
		textWatcher = new SearchTextWatcher();
		searchText.addTextChangedListener(textWatcher);
		searchText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        showSearchKeyboard();
                        // Returning false lets the EditText still handle the touch itself, for
                        // example to place the cursor.
                        return false;
                    } 
		});
	
		// Configure an OnClick listener for the results, open them up
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FilrItem item = (FilrItem) resultsList.getItemAtPosition(position);
				if (item != null) {
					// The selected flag marks the synthetic "More" row appended after the results,
					// which is how a click on it is told apart from a real item.
					if(item.isSelected()) { //user clicked on 'get more' button
		                getMoreResults();
					} else {
						//regular, clicked on search item coming from server.
						openItem(item);
					}
				} 
			}
		});
		titleView = (TextView) findViewById(R.id.searchTitleView);
		// Configure an OnClick listener for the Cancel button
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearEmptyText();
				// This only clears the message and asks the listener to refresh; a pending
				// SearchTask keeps running, and stopSearch is what cancels it.
				getActionListener().onRefresh();
			}
		});
		
		try {
			// ResultCallback reaches the current activity through this retained fragment, so a
			// folder fetch that finishes after recreation can still open the folder.
			callbackHandler = ((FragmentProvider) activity).getFragment();
		} catch (ClassCastException exception) {
			throw new IllegalStateException("This view must be in a CallbackHandlerActivity", exception);
		}
	}

	/**
	 * When local is true, runSearch limits the search to this folder and bucket; otherwise it
	 * searches from the root. The title shows the folder name, or searchTitle when the folder is
	 * null.
	 */
	public void setCurrentFolder(FilrItem folder, String searchTitle, boolean local) {
		isLocal = local;
		currentFolder = folder;
		if (currentFolder != null) {
			titleView.setText(currentFolder.getName());
		} else {
			titleView.setText(searchTitle);
		}
	}

	/**
	 * Type 0 (file) is cached and opened. Type 1 (folder) opens at once when
	 * findFolderRowIdByVibeId finds a local row (not -1); otherwise it is fetched first, and
	 * ResultCallback opens it afterwards. Type 2 (comment) opens its parent file with the comment.
	 * Other types are ignored.
	 */
	void openItem(Object item) {
		FilrItem selected = (FilrItem) item;
		switch (selected.getType()) {
		case 0: { // file
			FilrRestService.addFolderToCache(context, selected, getBucketType());
			openFileView(selected);
			break;
		}
		case 1: { // folder
			long id = FilrDatabaseHelper.findFolderRowIdByVibeId(context, selected.getEntryId());
			if (id != -1) {
				getActionListener().onEntryAction(selected);
			}
			else {
				FilrRestService.addFolderToCacheWithCallback(context, selected, getBucketType(), new ResultCallback(callbackHandler, getBucketType()));
			}
			break;
		}
		case 2: { // comment
			FilrItem selectedParent = selected.getParent();
			if(selectedParent == null) {
				//the entry this comment belongs to is not set, look it up among the current results
				selectedParent = findItemById(selected.getTopEntryId());
				if(selectedParent == null) {
					// When the entry is not among the results either, the click does nothing.
					break;
				}
			}
			
			FilrRestService.addFolderToCache(context, selectedParent, getBucketType());
			openFileViewWithComments(selectedParent, selected);
			break;
		}
		}
	}
	
	/**
	 * Linear scan of the adapter's items that returns the first one with a matching entry id, or
	 * null.
	 */
	protected FilrItem findItemById(long id) {
		List<FilrItem> items = resultsAdapter.getAllItems();
		for(FilrItem item : items) {
			if(id == item.getEntryId()) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Being static, this holds no reference to the view. On a result it goes through the host
	 * fragment to whichever search view is live now and opens the folder. It does nothing when the
	 * host is gone or the activity is null or finishing, and errors are ignored.
	 */
	public static class ResultCallback extends TaskCallback<FilrItem> {
		FileSection bucketType;
		public ResultCallback(RetainedFragment host, FileSection fileSection) {
			super(host);
			bucketType = fileSection;
		}

		@Override
		public void onError(int errorCode, Throwable throwable) {
		}

		@Override
		public void onResult(FilrItem result) {
			RetainedFragment host = getHost();
			if (host != null) {
				FragmentActivity activity = host.getActivity();
				if (activity != null && (!activity.isFinishing())) {
					FragmentManager manager = host.getActivity()
							.getSupportFragmentManager();
					FilrSearchView searchView = null;
					// Outside global search, the search view belongs to a bucket view inside
					// FileListFragment; global search keeps it in SearchFragment.
					if(bucketType != FileSection.GLOBAL_SEARCH) {
						FileListFragment fileListFragment = (FileListFragment) manager.findFragmentById(R.id.fileListFragment);
						FilrBucketView filrBucketView = fileListFragment.getBucketView(bucketType);
						if(filrBucketView != null) {
							searchView = filrBucketView.getSearchView();
						}
					} else {
						SearchFragment searchFragment = (SearchFragment) manager.findFragmentById(R.id.searchFragment);
						searchView = searchFragment.getSearchView();
					}
					if(searchView != null) {
						searchView.getActionListener().onEntryAction(result);
					}
				}
			}
		}
	}

	/**
	 * Requires an earlier search to have set searchResult. On success it drops the trailing
	 * get-more row, merges the new page after the existing rows, adds the row back if more remain,
	 * and scrolls toward the new rows.
	 */
	private void getMoreResults() {
		final SiteInfo config = FilrAppState.getInstance().getConfig();
		
		if(searchResult.hasNext()) {
			FilrRestService.search(context, config, searchResult, new com.novell.filr.android.service.ResultCallback<SearchResults>() {
				@Override
				public void onSuccess(SearchResults result) {
					List<FilrItem> results = result.getItems();
					searchResult = result;
					List<FilrItem> newItems = resultsAdapter.getAllItems();
					if(newItems.size() > 0 && newItems.get(newItems.size()-1).isSelected()) {
						//drop the trailing 'get more' entry
						newItems.remove(newItems.size()-1);
					}
					// This is the row count before merging; because mergeComments appends the new
					// page's entries to newItems, any growth means new entries arrived.
					int newItemLength = newItems.size();
					List<FilrItem> mergedItems = mergeComments(newItems, results);
	
					// The row is added only while the server reports more pages and the list has
					// fewer rows than the total, e.g. total 50 with 40 rows adds it, while 50 rows
					// does not.
					if (searchResult.hasNext() && mergedItems.size() < searchResult.getTotal()) {
						FilrItem item = new FilrItem(context.getResources().getString(R.string.get_more), 1);
						item.setSelected(true);
						mergedItems.add(item);
					}
					resultsAdapter.setItems(mergedItems);
					notifyDataChanged();
					if(newItems.size() > newItemLength) {//new entries were appended to the previous list
						newItemLength++;//add one so we don't highlight the last item processed on the previous page
					}
					resultsList.setSelection(newItemLength);
				}
				
				@Override
				public void onError(int errorCode, Throwable throwable) {
				}
			});
		}
	}

	/**
	 * Debounces typing: each non-blank change cancels the pending task and schedules a new one 800
	 * ms later, so quickly typing "abc" runs a single search for "abc". Blank text cancels the
	 * task and empties the results.
	 */
	class SearchTextWatcher implements TextWatcher {
		private SearchTask task;

		void cancelSearch() {
			if (task != null) {
				task.cancel();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			if (FilrUtils.isNotBlank(text)) {
				if(task != null) {
					task.cancel();
				}
				task = new SearchTask(text);
				// A cancelled TimerTask cannot be scheduled again, so each change gets a fresh
				// SearchTask.
				timer.schedule(task, 800);
			} else {
				if(task != null) {
					clearEmptyText();
					task.cancel();
				}
				synchronized(resultsAdapter) {
					resultsAdapter.clear();
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { /* do nothing */
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) { /* do nothing */
		}
	}

	/**
	 * The tasks call this from the timer thread, so the change is posted to the UI thread. Index 2
	 * of getCompoundDrawables is the right drawable, where the spinner was just placed. Without an
	 * activity, nothing happens.
	 */
	private void showLoading() {
		if (activity != null) {
			activity.runOnUiThread(
					new Runnable() {
						public void run() {
							searchText.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									getResources().getDrawable(R.drawable.spinner_animation), null);
							AnimationDrawable anim = (AnimationDrawable) searchText.getCompoundDrawables()[2];
							anim.start();
						}
					});
		}
	}
	private void hideLoading() {
		if (activity != null) {
			activity.runOnUiThread(
					new Runnable() {
						public void run() {
							searchText.setCompoundDrawables(null, null, null, null);
						}
					});
		}
	}

	/**
	 * hideSoftInputFromWindow needs a window token; when nothing has focus, a new View in the
	 * activity stands in as the token source.
	 */
	private void hideInputMethod() {
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			View currentView = activity.getCurrentFocus();
			if(currentView == null) {
				currentView = new View(activity);
			}
			imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
		}
	}

	/**
	 * One task per debounced query, run on the timer thread. running is set when the task starts
	 * and cleared by cancel or after the results are posted; runDatabaseSearch checks it on the UI
	 * thread so that a cancelled search does not replace the list.
	 */
	private class SearchTask extends TimerTask {
		private String query;
		private boolean running;

		public SearchTask(String query) {
			this.query = query;
		}
		
		/**
		 * Builds a search limited to the current folder (20 per page, with the subfolder flag)
		 * when isLocal is true, or from the root otherwise. It runs the search synchronously on
		 * this thread, merges comments, appends the "More" row and posts the list to the adapter.
		 * Nothing is searched when there is no site config.
		 */
		private void runSearch() {
	        showLoading();
			final SiteInfo config = FilrAppState.getInstance().getConfig();
			if (config != null) {
				if(isLocal) {
					searchResult = FilrRestService.createSearch(config, getBucketType(), 
															currentFolder, query, 
															20,
															searchSubfolders);
				}
				else {
					searchResult = FilrRestService.createSearchFromRoot(config, 
							query, 20);
				}
				if(searchResult != null) {
					// A failure is only logged, and processing goes on with whatever items
					// searchResult holds.
					try {
						FilrRestService.runSearch(config, searchResult);
					}
					catch(Exception excep) {
						Log.e("FilrSearchView", "Search failed", excep);
					}
				}
				else {
					Log.e("FilrSearchView", "Failed to create search");
					hideLoading();
					return;
				}
				List<FilrItem> items;
				items = searchResult.getItems();

				List<FilrItem> newItems = new ArrayList<FilrItem>();
				newItems = mergeComments(newItems, items);

				// Same rule as in getMoreResults: add the row only while more pages exist and the
				// list is short of the total.
				if (searchResult.hasNext() && newItems.size() < searchResult.getTotal()) {
					FilrItem item = new FilrItem(
							"More",
							1);
					item.setSelected(true);
					newItems.add(item);
				}
				hideLoading();
				hideInputMethod();
				if (activity != null) {
					// A final copy so the UI-thread runnable can capture it.
					final List<FilrItem> results = newItems;
					activity.runOnUiThread(
							new Runnable() {
								public void run() {
									resultsAdapter.setItems(results);
									// An empty list shows the no-results text through the list's
									// empty view.
									if(results.size() == 0) {
										emptyTextView.setText(getResources().getString(R.string.no_results));
									}
									notifyDataChanged();
									running = false;
								}
							});
				}
			}
		}

		/**
		 * Runs in the downloads section only. The pattern is applied to four provider queries,
		 * file name, comment text, contact display name and contact on comments, each limited to
		 * the DOWNLOAD type. The non-empty cursors are joined into one MergeCursor for the cursor
		 * adapter.
		 */
		private void runDatabaseSearch() {
			showLoading();
			//downloads has its own cursor adapter
			final ItemSearchCursorAdapter cursorAdapter = (ItemSearchCursorAdapter) resultsAdapter;
			String normalizedValue = toSqlPattern(query);
			String fileQuery = buildDownloadFilter(normalizedValue);
			
			final Cursor downloadCursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null, fileQuery, null, null);
			
			String commMessageText = CommentsColumns.qualify("message_text");
			String type = DownloadsColumns.qualify("type");
			String likeClause = commMessageText + " LIKE '" + normalizedValue + "' AND ";
			String commentQuery = likeClause + type + " = " + DownloadType.DOWNLOAD.ordinal();
			
			final Cursor downloadCommentCursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_COMMENT_URI, null, commentQuery, null, null);
			
			String contactDn = AddressBookColumns.qualify("display_name");
			String likeClause2 = contactDn + " LIKE '" + normalizedValue + "' AND ";
			String contactQuery = likeClause2 + type + " = " + DownloadType.DOWNLOAD.ordinal();
			
			final Cursor downloadContactCursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_CONTACT_URI, null, contactQuery, null, null);
			
			// The contact-comment query reuses the display-name filter built for contacts.
			final Cursor downloadContactCommentCursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_CONTACT_COMMENT_URI, null, contactQuery, null, null);
			
			List<Cursor> cursorList = new ArrayList<Cursor>();
			if(downloadCursor != null) {
				if(!downloadCursor.moveToFirst()) {
					//immediately close any empty cursors
					downloadCursor.close();
				} else {
					//moveToFirst will position at first row and return true if one exists, and false if not
					cursorList.add(downloadCursor);
				}		
			}
			if(downloadCommentCursor != null) {
				if(!downloadCommentCursor.moveToFirst()) {
					//immediately close any empty cursors
					downloadCommentCursor.close();
				} else {
					cursorList.add(downloadCommentCursor);
				}
			}
			if(downloadContactCursor != null) {
				if(!downloadContactCursor.moveToFirst()) {
					//immediately close any empty cursors
					downloadContactCursor.close();
				} else {
					cursorList.add(downloadContactCursor);
				}
			}
			if(downloadContactCommentCursor != null) {
				if(!downloadContactCommentCursor.moveToFirst()) {
					//immediately close any empty cursors
					downloadContactCommentCursor.close();
				} else {
					cursorList.add(downloadContactCommentCursor);
				}
			}
			// MergeCursor takes an array, so the kept cursors are copied in order.
			Cursor[] cursorArray = new Cursor[cursorList.size()];		
			int i = 0;
			for(Cursor cursor : cursorList) {
				cursorArray[i] = cursor;
				i++;
			}
			
			final MergeCursor mergeCursor;
			// i counts the non-empty cursors; with none, the adapter gets a null cursor and the
			// no-results text is shown.
			if(i>0) {
				mergeCursor = new MergeCursor(cursorArray);
			} else {
				mergeCursor = null;
			}
			hideLoading();
			hideInputMethod();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
						public void run() {
							// Results are applied only if the task was not cancelled while the
							// queries ran.
							if(running) {
								if((mergeCursor == null) || (mergeCursor.getCount() == 0)) {
									emptyTextView.setText(getResources().getString(R.string.no_results));
								}
								//cursorAdapter will close its old cursor upon this change occuring
								cursorAdapter.changeCursor(mergeCursor);
								notifyDataChanged();
							}
							running = false;
						}
					});
			} else if (mergeCursor != null) {
				//need to clean up the resources because they haven't been moved to the Adapter
				//when the Adapter is used by the View, to swap out Cursors, it will close the old one
				mergeCursor.close();
			}
		}
		
		/**
		 * Clearing running makes a pending UI post discard its results, and TimerTask.cancel stops
		 * a run that has not started yet.
		 */
		@Override
		public boolean cancel() {
			Log.d("FilrSearchView", "SearchDirectoryTask cancelSearch called.");
			if (running) {
				running = false;
			}
			return super.cancel();
		}

		@Override
		public void run(){
			running = true;
			// The bucket decides between the server search and the local database search.
			if (getBucketType() != FileSection.DOWNLOADS) {
				runSearch();
			} else {
				runDatabaseSearch();
			}
		}
	}

	public ListView getResultsList() {
		return resultsList;
	}
	
	/**
	 * Restores the parent's state from its nested bundle. The watcher is removed, and the text and
	 * items are set in a runnable posted 100 ms later, which then adds the watcher back, so
	 * restoring the text does not start a new search. The keys must match those written by
	 * getSavedState.
	 */
	@Override
	protected void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState.getBundle("parent_state"));
		final Bundle savedInstanceState2 = savedInstanceState;

		searchText.removeTextChangedListener(textWatcher);
		//post a delayed runnable to the text box to set the text
		//this will happen after the current subroutine completes
		//then when the ui thread retrieves the runnable the text will be set
		//without triggering the watcher
		Handler textHandler = new Handler(); 
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				searchText.setText( savedInstanceState2.getString("search_text") );
				searchText.setSelection(searchText.getText().length());
				ArrayList<FilrItem>itemList = savedInstanceState2.getParcelableArrayList("results_item_list");
				if(null != itemList){
					resultsAdapter.setItems( itemList );					
				}
				//now that we've set the text, re-add the listener
				searchText.addTextChangedListener(textWatcher);
			}
		};
		textHandler.postDelayed(runnable, 100L);


		titleView.setText(savedInstanceState.getString("title"));
		currentFolder = savedInstanceState.getParcelable("current_folder");
		searchResult = savedInstanceState.getParcelable("filr_search");
		isLocal = savedInstanceState.getBoolean("is_local");
		searchSubfolders = savedInstanceState.getBoolean("search_subfolders");
	}

	@Override
	protected Bundle getSavedState() {
		Bundle outState = new Bundle();
		outState.putBoolean("search_subfolders", searchSubfolders);
		outState.putBundle("parent_state", super.getSavedState());
		outState.putString("title", titleView.getText().toString());
		outState.putParcelable("filr_search", searchResult);
		outState.putParcelable("current_folder", currentFolder);
		outState.putString("search_text", searchText.getText().toString());
		outState.putBoolean("is_local", isLocal);
		// The items are saved as a parcelable list, so restoreState can refill the adapter without
		// searching again.
		ArrayList<FilrItem>list = (ArrayList<FilrItem>) resultsAdapter.getAllItems();
		outState.putParcelableArrayList("results_item_list", list);
		return outState;
	}

	public void clearEmptyText() {
		emptyTextView.setText("");
	}

	public void hideSearchKeyboard() {
		searchText.clearFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	/**
	 * Forces the keyboard only when the field is empty, and always returns true.
	 */
	public boolean showSearchKeyboard() {
		super.requestFocus();
		searchText.requestFocus();
		searchText.requestFocusFromTouch();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(searchText.getText().toString().isEmpty()) {
			imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
		}
		return true;
	}

	public void clearSearch() {
		searchText.setText("");
		resultsAdapter.clear();
	}

	/**
	 * Cancels the search task that is waiting to start and stops the loading spinner.
	 */
	public void stopSearch() {
		textWatcher.cancelSearch();
		hideLoading();
	}

	@Override
	public void setCurrentItem(FilrItem item) {
		if (resultsAdapter != null) {
			resultsAdapter.setSelectedItem(item);
		}
	}

	/**
	 * Only a list adapter is notified here, and only while this view is visible; the cursor
	 * adapter updates through changeCursor.
	 */
	@Override
	protected void notifyDataChanged() {
		super.notifyDataChanged();
		if (getVisibility() == View.VISIBLE) {
			if ((resultsList.getAdapter() instanceof FilrItemListAdapter)) {
				((FilrItemListAdapter) resultsList.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fetches the entry at the folder's top entry URL and copies it into the same object, so
	 * comments that point to it as parent see the real data, then refreshes the list. The request
	 * starts on the UI thread because mergeComments may run on the timer thread. Errors are
	 * ignored.
	 */
	public void loadFolderChildren(final FilrItem folder) {
		if (activity != null) {
			// still attached to Activity
			activity.runOnUiThread(new Runnable() {
                public void run() {
		            SiteInfo config = FilrAppState.getInstance().getConfig();
					FilrRestService.getItemByUri(context, config, folder.getTopEntryUrl(), new com.novell.filr.android.service.ResultCallback<FilrItem>() {
						@Override
						public void onSuccess(FilrItem result) {
							if (result != null) {
								folder.copyFrom(result);
							}
							notifyDataChanged();
						}
						
						@Override
						public void onError(int errorCode, Throwable throwable) {
						}
					});
                }
			});
		}
	}

	
	
	@Override
	public FilrItem getCurrentItem() {
		// Returns null until setUp has created the adapter.
		return resultsAdapter != null ? resultsAdapter.getSelectedItem() : null;
	}

	@Override
	public int getFirstVisiblePosition() {
		return resultsList.getFirstVisiblePosition();
	}

	@Override
	public void setSelection(int position) {
		resultsList.setSelection(position);
	}
}
