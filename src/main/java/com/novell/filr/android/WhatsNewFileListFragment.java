/*
 * Shows the files of one category in a list fed by a CursorLoader on
 * FilrDatabaseProvider.WHATSNEW_URI, filtered by that category's label. loadCollection picks the
 * category and can clear its cached rows and fetch a total count through CategorySyncer; it then
 * restarts loader 0. onLoadFinished swaps the cursor into the adapter and compares loadedCount
 * with the static totalCount to decide whether the "get more" footer shows. Tapping a row marks it
 * recent and opens it, and the context menu offers details or comments. The collection, position
 * and details item are saved in onSaveInstanceState, restored in onCreateView and re-applied in
 * onResume.
 */
package com.novell.filr.android;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.Callback;
import com.novell.filr.android.service.CategorySyncer;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.ResultCallback;
import com.novell.filr.android.util.BrandingUtil;

public class WhatsNewFileListFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks, Callback<FilrItem> {

	private ListCursorAdapter adapter = null;

	private ListView listView = null;

	private FileDetailsPopup detailsPopup = null;

	private TextView titleView = null;

	private ImageButton slideButton = null;

	private LoaderManager loaderManager = null;

	private Button footerButton = null;

	/**
	 * Label of the current FileSection, set by loadCollection; it is used as the title, as the
	 * category value in the loader selection and as the key passed to deleteCategory.
	 */
	private String categoryFilter = "";

	/**
	 * Static, so every instance shares it; onCreateView captures the header's layout height here
	 * so showHeader can undo the zero height set by hideHeader.
	 */
	private static int cachedHeaderHeight = 0;

	private FilrOfflineView offlineView = null;

	/**
	 * Static count reported by CategorySyncer; loadCollection resets it to 0 before a reload, and
	 * onCursorUpdated compares it with loadedCount to show or hide the footer.
	 */
	private static int totalCount = 0;

	/**
	 * Row count of the latest non-empty cursor; passed to CategorySyncer.fetchItems together with
	 * the collection type.
	 */
	private int loadedCount = 0;

	private View headerView = null;

	private static final String COLLECTION_TYPE = "colletionType";

	private static final String SHOW_DETAILS = "show_details";
	private static final String CURRENT_ITEM_POSITION = "current_item_position";

	private static final String CURRENT_ITEM = "current_item";

	private static final String TOTAL_COUNT = "totalCount";
	private static final String CURRENT_COUNT = "currentCount";

	private FileSection collectionType = null;
	private FilrItem currentItem = null;
	/**
	 * Row position of the item whose details were last shown; -1 until then, and onResume passes
	 * it to setSelection.
	 */
	private int currentPosition = -1;

	/**
	 * List that opened the last context menu; onContextItemSelected reads the chosen row from its
	 * adapter and does nothing while this is null.
	 */
	private ListView contextListView = null;

	/**
	 * Item whose details popup is open; the dismiss listener clears it, and onResume reopens
	 * details for it, including after a state restore.
	 */
	private FilrItem showDetailsItem = null;

	public ListView getListView() {
		return listView;
	}

	/**
	 * Makes the header visible and gives it back the height cached in onCreateView.
	 */
	private void showHeader() {
		if (headerView != null) {
			headerView.setVisibility(View.VISIBLE);
			android.view.ViewGroup.LayoutParams params = headerView
					.getLayoutParams();
			params.height = cachedHeaderHeight;
		}

	}

	/**
	 * INVISIBLE alone would still reserve the header's space, so the height is also set to 0 to
	 * collapse it.
	 */
	private void hideHeader() {
		if (headerView != null) {
			headerView.setVisibility(View.INVISIBLE);
			android.view.ViewGroup.LayoutParams params = headerView
					.getLayoutParams();
			params.height = 0;
		}
	}

	protected void updateSlideIcon(boolean expanded) {
		if (expanded) {
			slideButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_bar_slide));
		} else {
			slideButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_bar_slide_right));
		}
	}

	/**
	 * The callback only ever hides the footer: a result of 0 or less, or any error, makes it
	 * invisible; making it visible is left to onCursorUpdated.
	 */
	private void loadTotalCount() {
		CategorySyncer categorySyncer = new CategorySyncer(getActivity()
				.getApplicationContext());
		categorySyncer.fetchItems(loadedCount, collectionType,
				new ResultCallback<Integer>() {

					@Override
					public void onSuccess(Integer result) {
						totalCount = result;
						if (totalCount <= 0) {
							footerButton.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onError(int errorCode, Throwable cause) {
						footerButton.setVisibility(View.INVISIBLE);
					}

				});
	}

	/**
	 * An item without a content URL is fetched again by its entry URL, given the original item's
	 * path, and passed back into this method; onError does nothing, so a failed fetch shows no
	 * details.
	 */
	protected void showItemDetails(final int position, final FilrItem item) {
		if (TextUtils.isEmpty(item.getContentUrl())) {
			FilrRestService.getItemByUri(this.getActivity(), FilrAppState
					.getInstance().getConfig(), item.getEntryUrl(),
					new ResultCallback<FilrItem>() {
						@Override
						public void onSuccess(FilrItem resultItem) {
							if (getActivity() == null
									|| getActivity().isFinishing()) {
								return;
							}

							resultItem.setPath(item.getPath());
							showItemDetails(position, resultItem);
						}

						@Override
						public void onError(int errorCode, Throwable cause) {

						}
					});
		} else {
			// Wide screens get a popup anchored to the list; other screens start
			// FileDetailsActivity with the item under the "item" extra.
			if (WhatsNewMainActivity.isWideScreen(getActivity())) {
				Log.d("FileListFragment",
						"Loading the new details popup window.");

				ListView parent = getListView();
				// currentItem is captured before the new highlight so that dismissing the popup
				// highlights it again and clears showDetailsItem.
				final FilrItem previousItem = this.currentItem;
				refreshSelection(item);
				currentPosition = position;
				showDetailsItem = item;
				detailsPopup = new FileDetailsPopup(getActivity(), item, parent);
				detailsPopup
						.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								showDetailsItem = null;
								refreshSelection(previousItem);
							}
						});
				// The popup takes the row's index among the visible children: position 12 with
				// first visible position 10 gives 2.
				int firstItemPosition = parent.getFirstVisiblePosition();
				detailsPopup.show(position - firstItemPosition);
			} else {
				Intent fileDetailsIntent = new Intent(getActivity(),
						FileDetailsActivity.class);
				fileDetailsIntent.putExtra("item", item);

				getActivity().startActivity(fileDetailsIntent);
			}
		}
	}

	/**
	 * Uses the same fetch-then-retry step as showItemDetails when the content URL is empty; a
	 * finished or detached activity stops it before any work.
	 */
	protected void openItem(final long recentId, FilrItem item) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (TextUtils.isEmpty(item.getContentUrl())) {
			FilrRestService.getItemByUri(getActivity(), FilrAppState
					.getInstance().getConfig(), item.getEntryUrl(),
					new ResultCallback<FilrItem>() {
						@Override
						public void onSuccess(FilrItem resultItem) {
							openItem(recentId, resultItem);
						}

						@Override
						public void onError(int errorCode, Throwable cause) {

						}
					});
		} else {
			// Inside WhatsNewMainActivity the file is shown in place; elsewhere FileViewActivity
			// is started with CLEAR_TOP and the item under "ITEM".
			if (getActivity() instanceof WhatsNewMainActivity) {
				WhatsNewMainActivity activity = (WhatsNewMainActivity) getActivity();
				activity.showFileView(item, true);
			} else {
				Intent intent = new Intent(getActivity(), FileViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("ITEM", item);
				getActivity().startActivity(intent);
			}
		}
	}

	/**
	 * Toggles the comments pane for the activity; only when val is true is the comments fragment,
	 * if present, asked to show the item.
	 */
	public void showComments(FragmentActivity activity, boolean val, FilrItem item) {
		FragmentManager fm = activity.getSupportFragmentManager();
		CommentsViewFragment.setCommentsVisible(activity, val);
		if (val) {
			CommentsViewFragment commentsFragment = (CommentsViewFragment) fm
					.findFragmentById(R.id.commentsViewFragment);
			if (commentsFragment != null) {
				commentsFragment.showItem(item, -1L, 5, 0, true);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.whats_new_file_list_fragment, null);
		super.onCreate(savedInstanceState);

		listView = (ListView) view.findViewById(R.id.whatsNewFilesList);
		titleView = (TextView) view
				.findViewById(R.id.whatsNewFileListTitleView);
		slideButton = (ImageButton) view
				.findViewById(R.id.whatsNewFileListSlideButton);
		headerView = (RelativeLayout) view
				.findViewById(R.id.whatsNewFileListViewHeader);
		headerView
				.setBackground(BrandingUtil.getViewHeaderDrawable(getActivity()));
		// The height is cached from the layout params before onResume can call hideHeader and zero
		// it.
		if (headerView != null) {
			cachedHeaderHeight = headerView.getLayoutParams().height;
		}
		offlineView = (FilrOfflineView) view.findViewById(R.id.offlineView);
		offlineView.inflateOfflineItem();

		// The footer starts as a disabled, text-less spinner; onCursorUpdated turns it into an
		// enabled "get more" button once rows arrive.
		footerButton = new Button(getActivity());
		footerButton.setText("");
		footerButton.setCompoundDrawablesWithIntrinsicBounds(null,
				getActivity().getResources().getDrawable(
						R.drawable.spinner_animation), null, null);
		footerButton.setBackgroundDrawable(getActivity().getResources()
				.getDrawable(R.drawable.list_item_bg_selector));
		listView.addFooterView(footerButton);
		// Index 1 of getCompoundDrawables is the top drawable; setVisible(true, true) restarts its
		// animation.
		footerButton.getCompoundDrawables()[1].setVisible(true, true);
		footerButton.setEnabled(false);

		// The value of isCommentsEnabled is what the adapter receives as its last constructor
		// argument.
		boolean isDownloadedFilesMode = FilrDatabaseHelper
				.isCommentsEnabled(getActivity().getApplicationContext());
		adapter = new ListCursorAdapter(getActivity(), null, 3, this,
				isDownloadedFilesMode);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final FilrItem item = (FilrItem) parent.getAdapter().getItem(
						position);
				// The row is marked recent first; on success the recent-files row with the
				// returned id is read and, if it exists, replaces the tapped item before opening.
				// On error the original item opens with id -1.
				FilrRestService.markRecent(
						WhatsNewFileListFragment.this.getActivity(), item,
						collectionType, new ResultCallback<Long>() {

							@Override
							public void onSuccess(Long result) {
								Activity activity = getActivity();
								if (activity == null || activity.isFinishing()) {
									return;
								}

								final long recentId = result;
								Uri recentUri = ContentUris.withAppendedId(
										FilrDatabaseProvider.RECENT_FILES_URI,
										recentId);
								Cursor recentCursor = activity
										.getContentResolver().query(recentUri,
												null, null, null, null);
								FilrItem newItem = item;
								if (recentCursor != null
										&& recentCursor.moveToFirst()) {
									newItem = new FilrItem(recentCursor);
								}
								// The cursor is closed whether or not it had a row, before
								// openItem runs.
								if (recentCursor != null) {
									recentCursor.close();
								}

								openItem(recentId, newItem);
							}

							@Override
							public void onError(int errorCode, Throwable cause) {
								openItem(-1L, item);
							}
						});
				return;
			}
		});

		// Puts the spinner back and disables the footer while loadTotalCount runs; only
		// onCursorUpdated re-enables it.
		footerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				footerButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getActivity().getResources().getDrawable(
								R.drawable.spinner_animation), null, null);
				footerButton.getCompoundDrawables()[1].setVisible(true, true);
				footerButton.setEnabled(false);
				loadTotalCount();
			}

		});

		// The slide button only unregisters the host activity's status receiver, and only when
		// that host is WhatsNewMainActivity.
		slideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = WhatsNewFileListFragment.this
						.getActivity();
				if (activity instanceof WhatsNewMainActivity) {
					WhatsNewMainActivity acitvity = (WhatsNewMainActivity) activity;
					acitvity.unregisterStatusReceiver();
				}
			}
		});

		registerForContextMenu(listView);

		// A restored fragment reloads its saved collection with the spinner but without clearing
		// rows or refetching the count; a fresh one in WhatsNewMainActivity loads All with a full
		// reload, and any other host just hides the slide button.
		boolean loadInitData = true;
		if (savedInstanceState != null) {
			loadInitData = false;
			collectionType = FileSection.fromOrdinal(savedInstanceState
					.getInt(COLLECTION_TYPE));
			showDetailsItem = savedInstanceState.getParcelable(SHOW_DETAILS);
			currentPosition = savedInstanceState
					.getInt(CURRENT_ITEM_POSITION);
			currentItem = savedInstanceState.getParcelable(CURRENT_ITEM);
			this.loadCollection(collectionType, true, false);
		}

		if (loadInitData) {
			if (getActivity() instanceof WhatsNewMainActivity) {
				this.loadCollection(FileSection.All, true, true);
			} else {
				slideButton.setVisibility(View.INVISIBLE);
			}
		}

		return view;
	}

	/**
	 * With showLoading the footer becomes a disabled spinner; with reloadTotalCount as well, the
	 * category's cached rows are deleted, both counts are zeroed and a new total is requested.
	 * showLoading false skips both steps.
	 */
	public void loadCollection(FileSection collection, boolean showLoading,
			boolean reloadTotalCount) {
		adapter.setFileService(collection);
		collectionType = collection;
		categoryFilter = FileSection.getLabel(collection, getActivity()
				.getApplicationContext());
		if (showLoading) {
			footerButton.setText("");
			footerButton.setCompoundDrawablesWithIntrinsicBounds(null,
					getActivity().getResources().getDrawable(
							R.drawable.spinner_animation), null, null);
			footerButton.getCompoundDrawables()[1].setVisible(true, true);
			footerButton.setEnabled(false);
			if (reloadTotalCount) {
				CategorySyncer categorySyncer = new CategorySyncer(
						getActivity().getApplicationContext());
				categorySyncer.deleteCategory(categoryFilter);
				WhatsNewFileListFragment.totalCount = 0;
				loadedCount = 0;
				loadTotalCount();
			}
		}

		titleView.setText(categoryFilter);
		if (loaderManager == null) {
			loaderManager = getLoaderManager();
		}
		// initLoader would reuse an existing loader whose selection holds the old category, so an
		// idle loader is destroyed first; a running one is restarted. Either way onCreateLoader
		// rebuilds the selection from categoryFilter.
		if (loaderManager.hasRunningLoaders()) {
			loaderManager.restartLoader(0, null, this);
		} else {
			loaderManager.destroyLoader(0);
			loaderManager.initLoader(0, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {
		// The selection matches rows whose category column equals categoryFilter as it is when the
		// loader is created.
		CursorLoader loader = new CursorLoader(getActivity(),
				FilrDatabaseProvider.WHATSNEW_URI, null, "category='"
						+ categoryFilter + "'", null, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		onCursorUpdated(loader, (Cursor) cursor);
	}

	/**
	 * A null or empty cursor leaves loadedCount and the footer untouched. With 20 rows and
	 * totalCount 50 the footer shows; with 50 rows and totalCount 50 it hides. The adapter gets
	 * the cursor in every case.
	 */
	public void onCursorUpdated(Loader<Cursor> loader, Cursor cursor) {

		if (cursor != null && (cursor.getCount() > 0)) {
			loadedCount = cursor.getCount();
			footerButton.setText(getActivity().getString(R.string.get_more));
			footerButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
			footerButton.setEnabled(true);
			if (loadedCount < totalCount) {
				footerButton.setVisibility(View.VISIBLE);
			} else {
				footerButton.setVisibility(View.INVISIBLE);
			}
		}

		if (adapter != null) {
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

		// Drops the adapter's cursor so the loader can close it.
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The dismiss listener is removed before dismissing, so showDetailsItem survives and
		// onResume or saved state can reopen the details.
		if (detailsPopup != null) {
			detailsPopup
					.setOnDismissListener((PopupWindow.OnDismissListener) null);
			detailsPopup.dismiss();
			detailsPopup = null;
		}
	}

	protected void refreshSelection(FilrItem selectedItem) {
		if (adapter != null) {
			adapter.setHighlightedEntry(selectedItem);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof WhatsNewFileListActivity) {
			hideHeader();
		} else {
			showHeader();
		}
		// Reloads the current collection without the spinner or a count refresh, then scrolls back
		// to currentPosition.
		this.loadCollection(collectionType, false, false);
		getListView().setSelection(currentPosition);
		if (showDetailsItem != null) {
			// Details are reopened after a 500 ms delay, and the runnable returns early if the
			// activity has gone or is finishing by then.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (getActivity() == null || getActivity().isFinishing()) {
						return;
					}

					showItemDetails(currentPosition, showDetailsItem);
				}
			}, 500);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 1 and 2 are the ones added in onCreateContextMenu: details and comments.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		FilrItem itemData = null;
		if (contextListView != null) {
			final int position = info.position;
			itemData = (FilrItem) contextListView.getAdapter().getItem(position);

			switch (item.getItemId()) {
			case 1:
				showItemDetails(position, itemData);
				break;
			case 2:
				showComments(getActivity(), true, itemData);
				break;
			default:
				Log.e("FileListFragment",
						"onContextItemSelected: unknown item id");
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v instanceof ListView) {
			contextListView = (ListView) v;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;
			FilrItem itemData = (FilrItem) contextListView.getAdapter()
					.getItem(position);
			// Only items of type 0 get a menu, titled with the item name; other types are logged
			// and get no entries.
			int type = itemData.getType();
			switch (type) {
			case 0:
				menu.setHeaderTitle(itemData.getName());
				menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_details);
				menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_comments);
				break;
			default:
				Log.e("FileListFragment",
						"onContextItemSelected: unknown item type");
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// collectionType must be set here, since its ordinal is what onCreateView later turns back
		// into a FileSection.
		outState.putInt(COLLECTION_TYPE, collectionType.ordinal());
		outState.putInt(TOTAL_COUNT, totalCount);
		outState.putInt(CURRENT_COUNT, loadedCount);

		outState.putParcelable(SHOW_DETAILS, showDetailsItem);
		outState.putInt(CURRENT_ITEM_POSITION, currentPosition);
		outState.putParcelable(CURRENT_ITEM, currentItem);
	}

	public void updateOfflineView() {
		// The value of isActive is passed straight to setOfflineVisible; nothing happens before
		// onCreateView has set offlineView.
		boolean isOnline = FilrAppState.getInstance().isActive();
		if (offlineView != null) {
			offlineView.setOfflineVisible(isOnline);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * The fragment is passed to ListCursorAdapter's constructor as a Callback; a delivered item
	 * opens the comments pane for it.
	 */
	@Override
	public void onResult(FilrItem data) {
		showComments(getActivity(), true, data);
	}

}
