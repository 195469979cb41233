/*
 * Stacks three child views for one file bucket: a file list, a search view and a search-results
 * list. Only one is visible at a time, and showView switches between them. The children call back
 * through FileListCallbacks, and each callback picks the next screen. A selected entry opens the
 * search view, an entry action opens the results, closing the results returns to search, and a
 * refresh returns to the list. setUp must run before the other methods, since the child fields
 * stay null until then. getSavedState and restoreState carry each child's state and the visible
 * index through a Bundle.
 */
package com.novell.filr.android;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;

/**
 * View for one bucket. Switches between the file list view, the search view and the search results view.
 */
public class FilrBucketView extends LinearLayout implements FileListCallbacks {
    private FilrListView listView;
    private FilrSearchView searchView;
    private FilrSearchResultsView searchResultsView;

    private FileSection bucketType = FileSection.UNKNOWN;
    // 0 = list view, 1 = search view, 2 = search results view
    private int currentView;
    private Context context;


    public FilrBucketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private void registerContextMenus(SherlockFragment fragment) {
        // Register the lists for context menus.
        fragment.registerForContextMenu(listView.listView.getRefreshableView());
        fragment.registerForContextMenu(searchResultsView.listView.getRefreshableView());
        fragment.registerForContextMenu(searchView.resultsList);
    }

    private void showListView() {
        showView(0);
        listView.refreshCurrent();
    }

    private void refreshListView() {
        showView(0);
        listView.showRootOrEmptyState();
    }

    /**
     * Falls back to the list view only when both search screens are hidden, so a search that is
     * still open is not disturbed.
     */
    private void restoreListIfEmpty() {
        if(searchView.getVisibility() == View.INVISIBLE && searchResultsView.getVisibility() == View.INVISIBLE) {
            showListView();
        }
    }

    @Override
    public void onRefresh() {
        // Show the list view
        showView(0);

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }

        searchView.clearSearch();
    }

    /**
     * Any value other than 0, 1 or 2 changes neither the visibility nor currentView.
     */
    public void showView(int viewType) {
        switch (viewType) {
            case 0:
                listView.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.INVISIBLE);
                searchResultsView.setVisibility(View.INVISIBLE);
                currentView = 0;
                break;
            case 1:
                listView.setVisibility(View.INVISIBLE);
                searchView.setVisibility(View.VISIBLE);
                searchView.showSearchKeyboard();
                searchResultsView.setVisibility(View.INVISIBLE);
                currentView = 1;
                break;
            case 2:
                listView.setVisibility(View.INVISIBLE);
                searchView.setVisibility(View.INVISIBLE);
                searchResultsView.setVisibility(View.VISIBLE);
                currentView = 2;
                break;
        }
    }

    public void selectItemById(long id) {
        listView.openEntryById(id);
    }

    /**
     * The keys match getSavedState. If current_view is missing, getInt returns 0 and the list view
     * is shown.
     */
    protected void restoreState(Bundle savedState) {
        listView.restoreState(savedState.getBundle("files_list_view_state"));
        searchView.restoreState(savedState.getBundle("search_view_state"));
        searchResultsView.restoreState(savedState.getBundle("search_results_view_state"));
        showView(savedState.getInt("current_view"));
    }

    /**
     * Inflates the layout into this view, looks up the three children, and hands each one the
     * activity, the bucket and this object as callbacks. Context menus are registered last because
     * they need the children's list views.
     */
    protected void setUp(SherlockFragment fragment, FileSection bucketType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.file_bucket_view, this);
        }

        setBucketType(bucketType);

        listView = (FilrListView) findViewById(R.id.fileListView);
        listView.setUp(fragment.getSherlockActivity(), bucketType, this);

        searchView = (FilrSearchView) findViewById(R.id.fileSearchView);
        searchView.setUp(fragment.getSherlockActivity(), bucketType, this);

        searchResultsView = (FilrSearchResultsView) findViewById(R.id.fileSearchResultsView);
        searchResultsView.setUp(fragment.getSherlockActivity(), bucketType, this);

        registerContextMenus(fragment);
    }

    @Override
    public void onEntrySelected(FileSection bucket, FilrItem item) {
        showView(1);
        // The selected item becomes the search scope, and the list's bucket name is passed along
        // for display.
        searchView.setCurrentFolder(item, listView.getBucketName(), true);
    }

    public void selectItem(FilrItem item) {
        if (item.getRowId() != -1) {
            listView.navigateToEntry(item.getRowId());
        }
    }

    public void updateItem(Integer op, FilrItem currentItem) {
        // searchResultsView and searchView are returned through the FilrListView type, so
        // instanceof tells whether the results screen is the visible one. Otherwise the update
        // goes to the file list, even while the search view is showing.
        if(this.getVisibleView() instanceof FilrSearchResultsView) {
            searchResultsView.onListingResult(op, currentItem);
        } else {
            listView.onListingResult(op, currentItem);
        }
    }

    public void setSearchMode(boolean value) {
        if (value) {
            // Turning search mode on resets the list to the root or its empty state; turning it
            // off only brings the list back if neither search screen is visible.
            refreshListView();
        } else {
            restoreListIfEmpty();
        }
    }

    @Override
    public void onListClosed() {
        // When search results are closed, return back to the search view.
        showView(1);
    }

    @Override
    public void onEntryAction(FilrItem currentItem) {
        showView(2);
        searchResultsView.openFolder(currentItem);
    }

    protected void setCurrentItem(FilrItem item) {
        listView.setCurrentItem(item);
        listView.notifyDataChanged();

        searchView.setCurrentItem(item);
        searchView.notifyDataChanged();

        searchResultsView.setCurrentItem(item);
        searchResultsView.notifyDataChanged();
    }

    /**
     * Returns true when the press was used. On tablets it is never used. On a phone, the list and
     * results screens step back through their navigation stacks and return false once the stack is
     * empty; the search screen is always reset to the list and consumes the press.
     */
    public boolean handleBack() {
        if (!FilrMainActivity.isTablet(getContext())) {
            if (currentView == 0) {
                if (listView.isNavStackEmpty()) {
                    return false;
                } else {
                    listView.refresh();
                }
            } else if (currentView == 1) {
                // When the user presses back on the phone from the search screen, we want to reset it and return to the list view.
                onRefresh();
            } else if (currentView == 2) {
                if (searchResultsView.isNavStackEmpty()) {
                    return false;
                } else {
                    searchResultsView.refresh();
                }
            }

            return true;
        }

        return false;
    }

    public void resetViews() {
        listView.updateOfflineState();
        searchView.updateOfflineState();
    }

    public void updateItemState(FilrItem item) {
        listView.onEntryUpdated(item);
        searchView.onEntryUpdated(item);
        searchResultsView.onEntryUpdated(item);
    }

    public void reloadList() {
        listView.onResume();
    }

    public void scrollList() {
        listView.saveScrollPosition();
    }

    public void refreshList() {
        listView.restoreScrollPosition();
    }

    public FileSection getBucketType() {
        return bucketType;
    }

    protected Bundle getSavedState() {
        Bundle state = new Bundle();
        state.putBundle("files_list_view_state", listView.getSavedState());
        state.putBundle("search_view_state", searchView.getSavedState());
        state.putBundle("search_results_view_state", searchResultsView.getSavedState());
        state.putInt("current_view", currentView);

        return state;
    }

    public FilrSearchView getSearchView() {
        return searchView;
    }

    /**
     * Checked in list, search, results order; returns null if none of the three is visible.
     */
    public FilrListView getVisibleView() {
        if(listView.getVisibility() == VISIBLE) {
            return listView;
        } else if(searchView.getVisibility() == VISIBLE) {
            return searchView;
        } else if(searchResultsView.getVisibility() == VISIBLE) {
            return searchResultsView;
        }
        return null;
    }

    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        // searchView is still null if this runs before setUp, and the keyboard handling is skipped
        // then. When the view becomes visible, the keyboard is shown again only if the search
        // screen (index 1) was the one in front.
        if (getSearchView() != null) {
            // If the view is hidden, the search keyboard is put away; if the search view is shown again, it comes back.
            if (visibility == View.INVISIBLE) {
                getSearchView().hideSearchKeyboard();
            } else if (visibility == View.VISIBLE && currentView == 1) {
                getSearchView().showSearchKeyboard();
            }

            super.onVisibilityChanged(view, visibility);
        }
    }

    protected void setBucketType(FileSection bucketType) {
        this.bucketType = bucketType;
    }
}
