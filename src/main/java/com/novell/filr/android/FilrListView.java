/*
 * Shows one folder level of a remote file collection in a pull-to-refresh list, backed by
 * content-provider cursors and kept current by requests to FilrRestService. setUpWithOptions must
 * run first: it inflates the layout, creates the cursor adapter, whose navigator holds the folder
 * stack, and wires the click, scroll and refresh listeners. Opening a folder pushes it on that
 * stack, shows the spinner, loads cached counts and child cursors from the database, and asks the
 * service for fresh contents. Service results come back through callbacks routed via the retained
 * handler fragment to the hosting screen, which calls onListingResult to relabel the empty view
 * and hide the spinner. Picker mode swaps the row click listener so that file taps toggle a shared
 * selection list instead of opening files.
 */
package com.novell.filr.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.ShareRole;
import com.novell.filr.android.service.ShareSettings;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.util.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty navigator stack means the bucket root is shown. Most methods use adapter, listView and
 * the text views without null checks, so they must not be called before setUpWithOptions has run.
 */
public class FilrListView extends LinearLayout implements Refreshable {
    private static final String TAG = "FilrListView";
    /**
     * This column, the next one and SELECTION_ID_EQUALS are used together to read one folder row's
     * stored file and folder totals from FOLDER_URI.
     */
    private static final String COLUMN_FILES_COUNT = "files_count";
    private static final String COLUMN_FOLDERS_COUNT = "folders_count";
    private static final String SELECTION_ID_EQUALS = "_id = ?";

    /**
     * Sort orders for the child queries: the shared-with-me root lists the newest share first, and
     * every other listing sorts by name without regard to case.
     */
    private static final String FOLDER_NAME_EQ_ASC = "folder_name COLLATE NOCASE ASC";
    private static final String FOLDER_DATE_EQ_DESC = "share_date DESC";
    private static final String FILE_NAME_EQ_ASC = "file_name COLLATE NOCASE ASC";
    private static final String FILE_DATE_EQ_DESC = "share_date DESC";

    /**
     * The number of rows the visible end of the list must move past the last checked position
     * before another page is requested. For example, with lastScrollPosition 0 the first check
     * happens once first plus visible rows reaches 250.
     */
    private static final int SCROLL_THRESHOLD = 250;
    protected FilrNavigationView navigationView;
    protected ItemListAdapter adapter;
    protected final Context context;
    private ItemActionMenu itemActionMenu;
    private FileListCallbacks actionListener;
    private FileClickListener fileItemClickHandler;
    protected TextView loadingTextView;
    protected TextView emptyTextView;

    protected TextView folderTitleView;
    private ImageView searchIcon;
    protected View emptyView;
    protected FilrOfflineView offlineView;
    /**
     * True between showLoading and hideLoading. It is saved and restored with the view state,
     * re-shows the spinner in onResume, and lets navigateTo reload a folder that is already
     * current.
     */
    private boolean loadingFiles;
    /**
     * Stays UNKNOWN until setBucketType runs during setup, so root lookups before then find no
     * matching case.
     */
    private FileSection bucketType = FileSection.UNKNOWN;
    /**
     * This flag and loadFolders decide which of the two child cursors loadChildCursors queries;
     * both are fixed at setup.
     */
    private boolean loadFiles;
    private boolean loadFolders;
    /**
     * Stays INVALID_POSITION until saveScrollPosition or restoreState sets it;
     * restoreScrollPosition applies whatever is held here.
     */
    private int savedScrollPosition = ListView.INVALID_POSITION;

    protected SherlockFragmentActivity activity;
    protected PullToRefreshListView listView;
    /**
     * Looked up once from the activity by getHandlerFragment and then reused for every callback
     * created afterwards.
     */
    private RetainedFragment handlerFragment;
    protected TextView tooManyFilesView;
    /**
     * When true, showNewItemMenu disables the entries at positions 1 and 2 of the popup menu.
     * markInitialized sets it and each setUpWithOptions call clears it.
     */
    private boolean initialized;
    private BroadcastReceiver uploadReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Selects which click listener the list uses: selectionListener when true, openItemListener
     * when false. Set at setup and by setSelectionMode.
     */
    public boolean pickerMode = false;
    private AdapterView.OnItemClickListener openItemListener;
    private ImageView newFolderIcon;
    /**
     * The list end position at the last paging check. navigateTo resets it to 0 so paging in a new
     * folder starts counting from the top.
     */
    private int lastScrollPosition;
    private TextView titleField;
    /**
     * Once hideSearchIcon sets it, showRootOrEmptyState keeps the search icon invisible instead of
     * showing it again.
     */
    private boolean searchHidden;

    /**
     * Only stores the context; the child views, the adapter and the listeners do not exist until
     * setUpWithOptions inflates the layout.
     */
    public FilrListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    /**
     * Turns a colon-separated path of folder row ids into folder items by reading each row from
     * FOLDER_URI. The result is all or nothing: one missing row makes it return an empty list. For
     * example, a path of x:12:34 yields the items of rows 12 and 34. A segment that is not a
     * number makes Long.parseLong throw.
     */
    private List<FilrItem> parseNavStack(String navinfo) {
        List<FilrItem> navstack = new ArrayList<FilrItem>();
        String[] segments = navinfo.split(":");

        //get rid of first element
        segments[0] = "";

        for(String segment : segments) {
            if (!TextUtils.isEmpty(segment)) {
                Uri uri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, Long.parseLong(segment));
                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                FilrItem item = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        item = new FilrItem(cursor);
                    }
                    cursor.close();
                }
                if (item != null) {
                    navstack.add(item);
                } else {
                    //if any item is missing
                    // then the entire path is discarded
                    Log.e(FilrListView.TAG, "error building navstack for file");
                    return new ArrayList<FilrItem>();
                }
            }
        }

        return navstack;
    }

    /**
     * Builds the cursor for a parent folder row: a folder cursor and a file cursor, each only if
     * asked for. At the root of the two shared buckets it uses their dedicated provider URIs;
     * otherwise it uses the general folder and file listing. It shares the instance lock with
     * updateFolderCounts, which calls it.
     */
    private synchronized void loadChildCursors(long parentFolderId, boolean folders, boolean files) {
        List<Cursor> cursors = new ArrayList<Cursor>();
        if (folders) {
            Cursor cursor;
            // Only at the bucket root, when the navigator stack is empty, do the shared buckets
            // use their own URIs; inside a subfolder they fall back to the general folder listing.
            if (bucketType == FileSection.SHARED_WITH_ME && isNavStackEmpty()) {
                cursor =
                        getActivity().getContentResolver().query(FilrDatabaseProvider.FOLDER_SHARED_WITH_ME_URI, null,
                                "parent_folder_id = " + parentFolderId, null,
                                FOLDER_DATE_EQ_DESC);
            } else if (bucketType == FileSection.SHARED_BY_ME && isNavStackEmpty()) {
                cursor = getActivity().getContentResolver().query(FilrDatabaseProvider.FOLDER_SHARED_BY_ME_URI, null,
                        "parent_folder_id = " + parentFolderId, null,
                        FOLDER_NAME_EQ_ASC);
            } else {
                cursor = getActivity().getContentResolver().query(
                        FilrDatabaseProvider.FOLDER_URI,
                        null,
                        "parent_folder_id = " + parentFolderId,
                        null, FOLDER_NAME_EQ_ASC);
            }
            // A null cursor is logged and left out, so the list still shows whichever of the two
            // cursors succeeded.
            if (cursor != null) {
                cursors.add(cursor);
            } else {
                Log.e(TAG, "Folder cursor returned null with parentId: " + parentFolderId);
            }
        }
        if (files) {
            Cursor cursor;
            // File cursors mirror the folder choice above but filter by folder_info_id rather than
            // parent_folder_id.
            if (bucketType == FileSection.SHARED_WITH_ME && isNavStackEmpty() ) {
                cursor = getActivity().getContentResolver().query(FilrDatabaseProvider.FILE_SHARED_WITH_ME_URI,
                        null, "folder_info_id = " + parentFolderId,
                        null, FILE_DATE_EQ_DESC);
            } else if (bucketType == FileSection.SHARED_BY_ME && isNavStackEmpty()) {
                cursor = getActivity().getContentResolver().query(FilrDatabaseProvider.FILE_SHARED_BY_ME_URI,
                        null, "folder_info_id = " + parentFolderId,
                        null, FILE_NAME_EQ_ASC);
            } else {
                cursor = getActivity().getContentResolver().query(FilrDatabaseProvider.FILE_LISTING_URI,
                        null, "folder_info_id = " + parentFolderId,
                        null, FILE_NAME_EQ_ASC);
            }
            if (cursor != null) {
                cursors.add(cursor);
            } else {
                Log.e(TAG, "File cursor returned null with parentId: " + parentFolderId);
            }
        }


        // Because the folder cursor is added first, a merged result lists every folder before any
        // file. With one cursor it is used directly; with none, null goes to swapCursor.
        Cursor cursor;
        if (cursors.size() > 1) {
            Cursor[] cursorArray = new Cursor[cursors.size()];
            cursors.toArray(cursorArray);
            cursor = new MergeCursor(cursorArray);
        } else {
            cursor = cursors.size() > 0 ? cursors.get(0) : null;
        }

        swapCursor(cursor);
    }

    /**
     * Swaps the new cursor into the adapter and keeps the activity's managed set in step with it.
     * The cast means the adapter must be a FilrItemListCursorAdapter, as created in
     * setUpWithOptions.
     */
    private void swapCursor(Cursor cursor) {
        FilrItemListCursorAdapter cursorAdapter = (FilrItemListCursorAdapter) adapter;

        Cursor oldCursor = cursorAdapter.swapCursor(cursor);

        // The old cursor is taken out of the activity's management before it is closed, so the
        // activity will not try to requery or close it later.
        if (oldCursor != null) {
            activity.stopManagingCursor(oldCursor);
            oldCursor.close();
        }

        // an empty cursor stands in when there is nothing to manage
        Cursor managedCursor;
        if (cursor != null) {
            managedCursor = cursor;
        } else {
            managedCursor = new MatrixCursor(new String[] {"_id"});
        }
        activity.startManagingCursor(managedCursor);
    }

    /**
     * Reloads the top level of a bucket. For the five server-backed buckets it shows the cached
     * root at once and then asks the service for fresh contents. DOWNLOADS is built only from
     * local tables, and any other type is just logged.
     */
    private void loadBucketRoot(FileSection bucketType) {
        switch (bucketType) {
            case MY_FILES:
            case NET_FOLDERS:
            case SHARED_BY_ME:
            case SHARED_WITH_ME:
            case PUBLIC: {
                reloadRootFolder();
                // The shared-by-me request is skipped when FilrSettings.skipSharedByMeRefresh is
                // set; every other bucket always makes the request.
                if (getBucketType() != FileSection.SHARED_BY_ME || !FilrSettings.skipSharedByMeRefresh()) {
                    // The reply comes back through ChildListCallback, which carries the bucket
                    // type so the result reaches the listing that asked for it.
                    FilrRestService.getCollection(getActivity().getApplicationContext(), bucketType,
                            new ChildListCallback(getHandlerFragment(), getBucketType()));
                }
            }
            break;

            case DOWNLOADS:
                getDownLoadsFromRoot();
                break;
            default:
                Log.e(FilrListView.TAG, "Failed to update root items. Invalid collection type " + bucketType.toString());
        }
    }

    /**
     * Opens a folder. The spinner is shown first. If entry is the very same object as the current
     * folder, which is a reference comparison, and the call is neither forced nor already loading,
     * the spinner is hidden and no network reload is made. Otherwise a different entry is pushed
     * onto the stack. The title, the icon and the cached listing are refreshed in every case.
     */
    private void navigateTo(FilrItem entry, boolean forceLoad) {
        boolean refresh = true;
        showLoading();
        if (adapter.getNavigator().getCurrentFolder() == entry) {
            if (!forceLoad && !loadingFiles) {
                //already on this entry
                // call hide loading in case loading spinner was preserved
                hideLoading();
                refresh = false;
            }
        } else {
            //push new item on stack
            adapter.getNavigator().push(entry);
        }

        folderTitleView.setText(getCurrentPath());
        folderTitleView.setTextSize(15);
        // The new-item icon appears only for the Contributor role; getAccess is expected to be
        // non-null here.
        if(entry.getAccess().getRole() == ShareRole.Contributor) {
            newFolderIcon.setVisibility(View.VISIBLE);
        } else {
            newFolderIcon.setVisibility(View.INVISIBLE);
        }
        // The cached counts and cursors are reloaded even when refresh is false, so the list
        // matches the database.
        updateFolderInfo(entry);
        // Resetting the paging position makes the scroll listener count pages from the start of
        // the new folder.
        lastScrollPosition = 0;

        if (refresh) {
            // Two independent requests go out: the folder's first page of contents, and its share
            // access settings for AccessInfoCallback.
            loadFolderChildren(entry);
            FilrRestService.requestAccess(context, entry, new AccessInfoCallback(entry, getHandlerFragment()));
        }
    }

    /**
     * While the too-many-files notice shows, the list's empty view is removed so the two never
     * appear together. Before setup, when the notice view is null, nothing happens.
     */
    private void setTooManyFilesVisible(boolean visible) {
        if (tooManyFilesView != null) {
            if(visible) {
                tooManyFilesView.setVisibility(View.VISIBLE);
                listView.setEmptyView(null);
            } else {
                tooManyFilesView.setVisibility(View.GONE);
                listView.setEmptyView(emptyView);
            }
        }
    }

    /**
     * Reads the stored totals for a folder row and skips loading any kind of child whose total
     * exceeds 50000. For example, 60000 files and 10 folders shows the notice and loads only the
     * folder cursor, if loadFolders is set. A missing row leaves both totals at 0, so both kinds
     * load.
     */
    private synchronized void updateFolderCounts(long folderId) {
        Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI,
                new String[] {COLUMN_FILES_COUNT, COLUMN_FOLDERS_COUNT}, SELECTION_ID_EQUALS,
                new String[] {String.valueOf(folderId)}, null);
        int totalFiles = 0;
        int totalFolders = 0;
        // This limit is the same number that setUpWithOptions formats into the too_many_files
        // text.
        int maxItemsToLoad = 50000;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int fileCountInd = cursor.getColumnIndex(COLUMN_FILES_COUNT);
                if (fileCountInd > -1) {
                    totalFiles = cursor.getInt(fileCountInd);
                }
                int folderCountInd = cursor.getColumnIndex(COLUMN_FOLDERS_COUNT);
                if (folderCountInd > -1) {
                    totalFolders = cursor.getInt(folderCountInd);
                }
            }
            cursor.close();
        }

        boolean tooManyFolders = totalFolders > maxItemsToLoad;
        boolean tooManyFiles =  totalFiles > maxItemsToLoad;

        setTooManyFilesVisible(tooManyFolders || tooManyFiles);
        loadChildCursors(folderId, !tooManyFolders && loadFolders, !tooManyFiles && loadFiles);
    }

    /**
     * Requests contents starting at offset 0, the first page; later pages are requested by the
     * scroll listener with a larger offset.
     */
    private void loadFolderChildren(FilrItem entry) {
        FilrRestService.getFolderContents(getActivity().getApplicationContext(),
                entry, 0, new ChildListCallback(getHandlerFragment(), getBucketType()));
    }

    /**
     * Maps the entry's id to its folder row id and reloads counts and cursors for that row. Unlike
     * refreshCounts, it does not skip a row id of -1.
     */
    private void updateFolderInfo(FilrItem entry) {
        long id = FilrDatabaseHelper.findFolderRowIdByVibeId(getActivity(), entry.getEntryId());
        updateFolderCounts(id);
    }

    /**
     * Reloads the listing only when the entry is the folder on screen, or the bucket root when the
     * stack is empty. A row id of -1, meaning no row was found, is skipped.
     */
    private void refreshCounts(FilrItem entry) {
        if (entry != null && isCurrentFolder(entry)) {
            long id = FilrDatabaseHelper.findFolderRowIdByVibeId(getActivity(), entry.getEntryId());
            if (id > -1) {
                updateFolderCounts(id);
            }
        }
    }

    /**
     * Returns the root entry of the current bucket from the site config. When the config lacks
     * that entry, it reads it from the database by the same fixed id that getCurrentRootEntryId
     * gives. It returns null when there is no config or for any other bucket, such as DOWNLOADS.
     */
    private FilrItem getCurrentRoot() {
        FilrItem entry = null;
        SiteInfo info = FilrAppState.getInstance().getConfig();
        if (info != null ) {
            switch (getBucketType()) {
                case MY_FILES:
                    entry = info.getMyFilesEntry() == null ? FilrDatabaseHelper.findEntryByVibeId(getContext().getApplicationContext(), -100L) : info.getMyFilesEntry();
                    break;
                case NET_FOLDERS:
                    entry = info.getNetFoldersEntry() == null ? FilrDatabaseHelper.findEntryByVibeId(getContext().getApplicationContext(), -103L) : info.getNetFoldersEntry();

                    break;
                case SHARED_BY_ME:
                    entry = info.getSharedByMeEntry() == null ? FilrDatabaseHelper.findEntryByVibeId(getContext().getApplicationContext(), -102L) : info.getSharedByMeEntry();
                    break;
                case SHARED_WITH_ME:
                    entry = info.getSharedWithMeEntry() == null ? FilrDatabaseHelper.findEntryByVibeId(getContext().getApplicationContext(), -101L) : info.getSharedWithMeEntry();
                    break;
                case PUBLIC:
                    entry = info.getPublicSharesEntry() == null ? FilrDatabaseHelper.findEntryByVibeId(getContext().getApplicationContext(), -104L) : info.getPublicSharesEntry();
                    break;
            }
        }

        return entry;
    }

    /**
     * The fixed root ids here match those used by getCurrentRoot; any other bucket gives -1.
     * isCurrentFolder compares against this value when the stack is empty.
     */
    private long getCurrentRootEntryId() {
        long entryId;
        switch (getBucketType()) {
            case MY_FILES:
                entryId = -100L;
                break;
            case NET_FOLDERS:
                entryId = -103L;

                break;
            case SHARED_BY_ME:
                entryId = -102L;
                break;
            case SHARED_WITH_ME:
                entryId = -101L;
                break;
            case PUBLIC:
                entryId = -104L;
                break;
            default:
                entryId = -1;
        }

        return entryId;
    }

    /**
     * The hosting activity must implement FragmentProvider and return a non-null fragment;
     * otherwise this throws IllegalStateException. The result is cached in the field after the
     * first successful call.
     */
    private RetainedFragment getHandlerFragment() {
        if (handlerFragment == null) {
            try {
                FragmentProvider fp = (FragmentProvider) getActivity();
                handlerFragment = fp.getFragment();
                if (handlerFragment == null) {
                    throw new IllegalStateException("Must have a handler fragment");
                }
            } catch (ClassCastException e) {
                throw new IllegalStateException("This view must be in a CallbackHandlerActivity", e);
            }
        }

        return handlerFragment;
    }

    /**
     * Handles replies to requestAccess. A result is stored on the entry and passed to the file
     * list fragment's removeItem, but only when that fragment is in the layout. Errors are only
     * logged.
     */
    private static class AccessInfoCallback extends TaskCallback<ShareSettings> {
        private FilrItem entry;

        public AccessInfoCallback(FilrItem entry, RetainedFragment handlerFragment) {
            super(handlerFragment);
            this.entry = entry;
        }

        @Override
        public void onError(int errorKey, Throwable t) {
            Log.e(TAG, "Failed to get access object (" + errorKey + ")." , t);
        }

        @Override
        public void onResult(ShareSettings things) {
            // A null or finishing activity means there is no screen to update, so the result is
            // dropped.
            SherlockFragmentActivity activity = getHost().getSherlockActivity();
            if (activity != null && !activity.isFinishing()) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (entry != null) {
                    FileListFragment fragment = (FileListFragment) fragmentManager.findFragmentById(R.id.fileListFragment);
                    if (fragment != null && fragment.isInLayout()) {
                        entry.setAccess(things);
                        fragment.removeItem(entry);
                    }
                }

            }
        }
    }

    /**
     * Routes a folder listing result to whichever screen is showing it. The bucket type is
     * captured when the request is made, so a late reply still names the bucket that asked. The
     * raw TaskCallback type means results arrive as Object and are cast to Bundle.
     */
    public static class ChildListCallback extends TaskCallback {

        FileSection bucketType;
        public ChildListCallback(RetainedFragment handlerFragment, FileSection bucketType) {
            super(handlerFragment);
            this.bucketType = bucketType;
        }

        /**
         * Reports a count of 0 and a null parent to the same targets as a success, so they can
         * stop their loading state. Here the file list fragment is updated without the isVisible
         * check used on success.
         */
        @Override
        public void onError(int errorKey, Throwable t) {
            Log.e(FilrListView.TAG, "Error retrieving child files and folders " + errorKey, t);
            FragmentActivity activity = getHost().getActivity();
            if (activity != null && !activity.isFinishing()) {
                // An UploadActivity receives the result directly; no fragment lookup is made for
                // it.
                if(activity instanceof UploadActivity){
                    ((UploadActivity)activity).selectItem(0, null, bucketType);
                } else {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FileListFragment fragment = (FileListFragment) fragmentManager.findFragmentById(R.id.fileListFragment);
                    SearchFragment searchFragment = (SearchFragment) fragmentManager.findFragmentById(R.id.searchFragment);
                    if (fragment != null) {
                        fragment.updateBucket(0, null, bucketType);
                    } else if (searchFragment != null && searchFragment.isVisible()) {
                        searchFragment.updateResultItem(0, null, bucketType);
                    }

                    // The picker dialog is found by its tag and is told as well, in addition to
                    // the list or search fragment.
                    FilePickerDialog dialog = (FilePickerDialog) fragmentManager.findFragmentByTag("browseDialogTag");
                    if (dialog != null) {
                        dialog.selectItem(0, null, bucketType);
                    }
                }
            }
        }

        @Override
        public void onResult(Object results) {
            Bundle result = (Bundle) results;
            handleChildrenResult(result);
        }

        /**
         * Reads total_count and parent_folder from the bundle. It updates the visible file list
         * fragment, or else the visible search fragment, and also any open picker dialog. A null
         * bundle is ignored, and a missing count reads as 0.
         */
        public void handleChildrenResult(Bundle result) {
            if (result != null) {
                int files = result.getInt("total_count");
                FilrItem parentItem = result.getParcelable("parent_folder");
                FragmentActivity activity = getHost().getActivity();
                if (activity != null && !activity.isFinishing()) {
                    if(activity instanceof UploadActivity) {
                        ((UploadActivity)activity).selectItem(files, parentItem, bucketType);
                    } else {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        FileListFragment fragment = (FileListFragment) fragmentManager.findFragmentById(R.id.fileListFragment);
                        SearchFragment searchFragment = (SearchFragment) fragmentManager.findFragmentById(R.id.searchFragment);
                        if (fragment != null && fragment.isVisible()) {
                            fragment.updateBucket(files, parentItem, bucketType);
                        } else if (searchFragment != null && searchFragment.isVisible()) {
                            searchFragment.updateResultItem(files, parentItem, bucketType);
                        }

                        FilePickerDialog dialog = (FilePickerDialog) fragmentManager.findFragmentByTag("browseDialogTag");
                        if (dialog != null) {
                            dialog.selectItem(files, parentItem, bucketType);
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares by entry id rather than by object. At the root it compares against the bucket's
     * fixed root id. entry must not be null.
     */
    private boolean isCurrentFolder(FilrItem entry) {
        if (getCurrentFolder() == null) {
            return getCurrentRootEntryId() == entry.getEntryId();
        } else {
            return entry.getEntryId() == getCurrentFolder().getEntryId();
        }
    }

    /**
     * On API 14 and above it shows a popup anchored on the new-item icon with new folder, upload
     * and camera actions; on older devices it shows a two-item dialog. Each action targets the
     * current folder or, at the root, the bucket root.
     */
    @SuppressLint("NewApi")
    private void showNewItemMenu() {
        if (Build.VERSION.SDK_INT >= 14){
            PopupMenu menu = new PopupMenu(context, newFolderIcon);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean result = true;
                    // Do the appropriate action
                    switch (item.getItemId()) {
                        case R.id.newFolder:
                            //open dialog
                            FilrMainActivity.showNewFolderDialog(getActivity(), getCurrentFolderOrRoot());
                            break;
                        case R.id.uploadFile:
                            if (!getActivity().isFinishing()) {
                                FilrMainActivity.chooseFilesFromDevice(getActivity(), getCurrentFolderOrRoot());
                                // The receiver is registered after the picker starts so that a
                                // finished upload triggers a refresh of this listing.
                                registerUploadReceiver();
                            }
                            break;
                        case R.id.cameraUpload:
                            if (!getActivity().isFinishing()) {
                                boolean permissionGranted = true;
                                // On API 23 and above, if either the camera or the storage
                                // permission is missing, the target folder is stored on the
                                // activity, which must be a BaseFilrActivity, and both are
                                // requested with request code 100. The capture is then not started
                                // from here.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        permissionGranted = false;
                                        ((BaseFilrActivity) getActivity()).setFolderItem(getCurrentFolderOrRoot());
                                        getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                    }
                                }
                                if (permissionGranted) {
                                    FilrMainActivity.captureImage(getActivity(), getCurrentFolderOrRoot());
                                    registerUploadReceiver();
                                }
                            }
                            break;
                        default:
                            result = false;
                            break;
                    }

                    return result;
                }
            });

            menu.inflate(R.menu.file_actions);
            // Which actions sit at positions 1 and 2 depends on the order in the file_actions menu
            // resource.
            if(initialized) {
                menu.getMenu().getItem(1).setEnabled(false);
                menu.getMenu().getItem(2).setEnabled(false);
            }
            menu.show();
        } else {
            // The older-device dialog offers only upload and new folder, and its upload passes
            // null as the folder.
            final CharSequence[] items = {getResources().getString(R.string.upload_file), getResources().getString(R.string.file_action_newFolder_title) };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        if (!getActivity().isFinishing()) {
                            FilrMainActivity.chooseFilesFromDevice(getActivity(), null);
                        }
                    } else if (item == 1) {
                        FilrMainActivity.showNewFolderDialog(getActivity(), getCurrentFolderOrRoot());
                    }
                }
            });
            AlertDialog alert = builder.create();
            Window dialogWindow = alert.getWindow();
            // The dialog is placed at the top-left of its window and is dismissed by a touch
            // outside it.
            dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }



    }
    /**
     * Finds the row of the current folder, or of the bucket root when the stack is empty, clears
     * its stored URL modification times, and forces a refresh. It takes the same steps as the
     * pull-to-refresh handler.
     */
    private void onUploadFinished() {
        FilrItem entry = null;
        if (adapter!= null && adapter.getNavigator() != null && adapter.getNavigator().getCurrentFolder() != null) {
            entry = adapter.getNavigator().getCurrentFolder();
        }
        long id;
        if (entry != null) {
            id = FilrDatabaseHelper.findFolderRowIdByVibeId(activity.getApplicationContext(), entry.getEntryId());
        } else {
            id = FilrDatabaseHelper.findCollectionRowId(activity.getApplicationContext(), bucketType);
        }

        FilrDatabaseHelper.resetFolderUrlModTimes(activity.getApplicationContext(), id);
        refresh(true);
    }

    /**
     * Builds a fresh receiver on each call and unregisters the previous one first, so at most one
     * receiver from this view is registered at a time. The broadcasts are local to the process
     * through LocalBroadcastManager.
     */
    private void registerUploadReceiver() {
        if (uploadReceiver != null && localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(uploadReceiver);
        }
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("com.novell.filr.android.UPLOAD_PROGRESS")) {
                    // A missing status extra reads as -1 and so falls to the default branch.
                    int status = intent.getIntExtra("status", -1);
                    switch (status) {
                        // Only status 0 triggers the refresh. Any value other than 0, 1, 2 or 4
                        // throws IllegalStateException from inside onReceive.
                        case 0:
                            onUploadFinished();
                            break;
                        case 1:
                        case 2:
                        case 4:
                            //ignore the rest
                            break;
                        default:
                            Log.e(FilrListView.TAG, "unknown status in download broadcast receiver");
                            throw new IllegalStateException("Unknown status code " + status);
                    }
                }
            }
        };
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        registerUploadFilter();
    }

    /**
     * Expects uploadReceiver and localBroadcastManager to be set already, which
     * registerUploadReceiver does just before calling this.
     */
    private void registerUploadFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.novell.filr.android.UPLOAD_PROGRESS");
        localBroadcastManager.registerReceiver(uploadReceiver, intentFilter);
    }

    /**
     * Hands the bucket and the current folder to the action listener; at the root the folder is
     * null.
     */
    private void onSearchClicked() {
        actionListener.onEntrySelected(getBucketType(), adapter.getNavigator().getCurrentFolder());

    }

    /**
     * Shows the loading label in place of the empty text and removes any click listener from it.
     * The label's left compound drawable must be an AnimationDrawable. Its start is posted 100 ms
     * later on a new Handler, which needs a Looper on the calling thread, so this runs on the UI
     * thread.
     */
    private void showLoading() {
        Log.i(FilrListView.TAG, "Showing loading text........Loading......");
        loadingFiles = true;
        loadingTextView.setText(R.string.loading);
        loadingTextView.setOnClickListener(null);
        loadingTextView.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(GONE);
        final Drawable[] drawables = loadingTextView.getCompoundDrawables();
        drawables[0].setVisible(true,true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((AnimationDrawable)drawables[0]).start();
            }
        }, 100L);

    }

    /**
     * Also ends any pull-to-refresh in progress. The empty text is made visible, but the list's
     * empty view still decides whether it appears.
     */
    private void hideLoading() {
        Log.i(FilrListView.TAG, "Hide loading text........Loading......");
        loadingFiles = false;
        loadingTextView.setVisibility(View.GONE);
        loadingTextView.getCompoundDrawables()[0].setVisible(false,false);
        emptyTextView.setVisibility(VISIBLE);
        listView.onRefreshComplete();
    }

    /**
     * Loads the cached root only when the list has no rows and the navigator stack is empty. A row
     * id of -1 means the bucket has no stored root, and nothing is loaded.
     */
    private void loadRootIfEmpty() {
        //this will load root items if root is not loaded at all
         if (adapter.getCount() == 0 && adapter.getNavigator().getItems().size() == 0) {
             long id = FilrDatabaseHelper.findCollectionRowId(getActivity(), getBucketType());
             if(id > -1) {
                 updateFolderCounts(id);
             }
         }
    }

    /**
     * Clearing the navigator first makes the current folder null, so later code treats the view as
     * at the bucket root. If rows are already shown, the list scrolls back to the top.
     */
    private void reloadRootFolder() {
        adapter.getNavigator().clear();

        long id = FilrDatabaseHelper.findCollectionRowId(getActivity(), getBucketType());
        if(id > -1) {
            Log.d(TAG, "loading root folder with id " + id);
            updateFolderCounts(id);
        }

        //scroll to top of the list if the bucket is already active
        if(adapter.getCount() > 0) {
            ListView list = listView.getRefreshableView();
            list.setSelection(0);
        }
    }

    /**
     * Reads the row with every column and returns only folders_count; it returns 0 when the row or
     * the column is missing. The scroll pager uses it for folders that have a children URL.
     */
    public int getFolderCount(Context context, Long id) {
        int folderCount = 0;
        int fileCount = 0;

        Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI,
                null, SELECTION_ID_EQUALS, new String[] {String.valueOf(id)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int fileCountInd = cursor.getColumnIndex(COLUMN_FILES_COUNT);
                if (fileCountInd > -1) {
                    fileCount = cursor.getInt(fileCountInd);
                }
                int folderCountInd = cursor.getColumnIndex(COLUMN_FOLDERS_COUNT);
                if (folderCountInd > -1) {
                    folderCount = cursor.getInt(folderCountInd);
                }
            }
            cursor.close();
        }
        return folderCount;
    }

    /**
     * Relies on the projection order: column 0 is files_count and column 1 is folders_count. For
     * example, 30 files and 5 folders give 35. A missing row gives 0.
     */
    private long getChildCount(long id) {
        Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI,
                new String[] {COLUMN_FILES_COUNT, COLUMN_FOLDERS_COUNT}, SELECTION_ID_EQUALS,
                new String[] {String.valueOf(id)}, null);
        long count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getLong(0) + cursor.getLong(1);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Stores the first visible row for getSavedState and restoreScrollPosition.
     */
    protected void saveScrollPosition() {
        savedScrollPosition = listView.getRefreshableView().getFirstVisiblePosition();
    }

    /**
     * Opens a recent file by its row id in RECENT_FILES_URI. When the row has no folder path, one
     * is computed and saved with the file. The path is then rebuilt as a navigator stack and its
     * last folder is opened. The file viewer opens even when no path could be built.
     */
    public void openEntryById(long entryId) {
        Uri uri = ContentUris.withAppendedId(FilrDatabaseProvider.RECENT_FILES_URI, entryId);
        assert uri != null;

        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                FilrItem item = new FilrItem(c);

                String navigationUri = c.getString(c.getColumnIndex("folder_id_path"));
                // build and store the path when it is missing
                if ( navigationUri == null ){
                    navigationUri = FilrDatabaseHelper.getFolderPath(context, item);
                    FilrDatabaseHelper.saveFile(context, item, navigationUri, null);
                }
                if (navigationUri != null) {
                    List<FilrItem> items = parseNavStack(navigationUri);
                    if (items.size() > 0) {
                        // The last id in the path is the folder that holds the file. It is taken
                        // off so openFolder can push it back as the top. For example, path ids 12,
                        // 34, 56 give the stack [12, 34], and then 56 is opened.
                        FilrItem top = items.remove(items.size() - 1);
                        adapter.getNavigator().replaceFolders(items.toArray(new FilrItem[0]));
                        openFolder(top);
                    }
                }

                openFileView(item);
            }

            c.close();
        }
    }


    /**
     * Reverses getSavedState. The navigator stack and the title are restored only when the adapter
     * exists; the loading flag and the scroll position are always read. A title equal to the
     * bucket name gets size 16 and any other gets size 15, matching the sizes that
     * showRootOrEmptyState and navigateTo set.
     */
    protected void restoreState(Bundle savedInstanceState) {

        FilrItem[] items;
        String title;
        List<FilrItem> list;
        if (adapter != null) {
            list = savedInstanceState.getParcelableArrayList("navstack");
            if (list != null) {
                items = new FilrItem[list.size()];
                list.toArray(items);
                adapter.getNavigator().replaceFolders(items);
            }
            title = savedInstanceState.getString("title");
            if (title != null) {
                folderTitleView.setText(title);
                if (title.equals(getBucketName())) {
                    folderTitleView.setTextSize(16);
                } else {
                    folderTitleView.setTextSize(15);
                }
            }
        }
        loadingFiles = savedInstanceState.getBoolean("loading_files");
        // A bundle without this key yields 0, which scrolls to the top rather than to
        // INVALID_POSITION.
        savedScrollPosition = savedInstanceState.getInt("scroll_position");

    }

    /**
     * Uses the defaults: selection mode on, both files and folders loaded, no global search, and
     * no picker mode.
     */
    protected void setUp(SherlockFragmentActivity activity, FileSection bucketType, final FileListCallbacks actionListener) {
        setUpWithOptions(activity, bucketType, actionListener, true, true, true, false, false);
    }

    /**
     * Must run once before the view is used; it inflates file_list_view into this layout and
     * creates all listeners and the adapter. With globalSearch, the navigation view and the
     * adapter get GLOBAL_SEARCH, while the bucketType field keeps the given value.
     */
    protected void setUpWithOptions(SherlockFragmentActivity activity, FileSection bucketType, final FileListCallbacks actionListener, boolean selectionMode, boolean loadFiles, boolean loadFolders, boolean globalSearch, boolean pickerMode) {
        Resources resources = getResources();
        assert resources != null;
        this.loadFiles = loadFiles;
        this.loadFolders = loadFolders;
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.file_list_view, this);
        }

        this.navigationView = (FilrNavigationView) findViewById(R.id.navigationView);
        navigationView.setUp(globalSearch ? FileSection.GLOBAL_SEARCH : bucketType, this);

        this.offlineView = (FilrOfflineView) findViewById(R.id.offlineView);
        offlineView.inflateOfflineItem();

        setActionListener(actionListener);
        setBucketType(bucketType);

        // A final copy of the activity for use inside the anonymous listeners below.
        final SherlockFragmentActivity local = activity;
        AdapterView.OnItemClickListener myFilesClickHandler = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FilrItem entry = (FilrItem) parent.getItemAtPosition(position);
                Log.d(TAG, "File Clicked " + entry.getName());
                if (entry == null)
                    return;

                // A folder tap ends any pull-to-refresh, opens the folder and notifies the client
                // handler. It then checks the folder's download state: a downloaded folder is
                // synced, and a failed one is downloaded again when that is allowed.
                if (entry.isFolder()) {
                    // this is a folder
                    if (listView.isRefreshing()) {
                        listView.onRefreshComplete();
                    }
                    openFolder(entry);
                    if (fileItemClickHandler != null) {
                        fileItemClickHandler.onItemSelected(entry);
                    }
                    FilrDatabaseHelper.DownloadsColumns.DownloadState folderDownloadState = FilrDatabaseHelper.getDownloadState(local, entry);
                    if(folderDownloadState == FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED) {
                        DownloadUtils.syncLibraryChanges(getActivity(), entry);
                    }
                    if(folderDownloadState == FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE) {
                        if (DownloadUtils.canDownload(context, entry) ) {
                            int fileCount = ItemActionMenu.countFiles(context, entry, 0);
                            // The retry is limited to folders where ItemActionMenu.countFiles,
                            // started from 0, finds at most 100 files.
                            if (fileCount <= 100) {
                                boolean cross = FilrDatabaseHelper.isParentDownload(local, entry);

                                DownloadUtils.downloadFolder(local, entry, cross, 0);
                            }
                        }
                    }

                } else if (fileItemClickHandler == null) {
                    //open the default file action handler
                    FilrRestService.addFolderToCache(getContext(), entry, getBucketType());

                    openFileView(entry);
                } else {
                    // open the file in client specific file handler
                    fileItemClickHandler.onItemSelected(entry);
                }
            }
        };

        // Requests further pages of the current folder as the user scrolls. No paging happens at
        // the bucket root, where the current folder is null.
        AbsListView.OnScrollListener scrollHandler = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int position, int visibleCount, int totalCount) {
                //if we are at or close to the bottom, load more items
                int curScroll = position + visibleCount;
                if (curScroll >= (lastScrollPosition + SCROLL_THRESHOLD) && lastScrollPosition != curScroll) {
                    FilrItem folder = adapter.getNavigator().getCurrentFolder();
                    if (folder != null) {
                        long id = FilrDatabaseHelper.findFolderRowIdByVibeId(context, folder.getEntryId());
                        long loadedCount = totalCount;
                        // A folder listed through its children link stores that total in both
                        // counts; otherwise files and folders are counted apart and added up.
                        long folderChildCount = TextUtils.isEmpty(folder.getChildrenUrl())
                                ? getChildCount(id) : getFolderCount(context, id);
                        // A page is requested only when the database reports more children than
                        // the list holds, starting at offset curScroll. A failure shows a timeout
                        // toast.
                        if (folderChildCount > loadedCount) {
                            FilrRestService.getFolderContents(context, folder, curScroll, new TaskCallback(null) {
                                @Override
                                public void onError(int errorKey, Throwable t) {
                                    Toast.makeText(context, R.string.listing_timed_out, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onResult(Object results) {
                                    Bundle result = (Bundle) results;
                                    handleResult(result);
                                }

                                public void handleResult(Bundle result) {
                                }
                            });
                        }
                        // Updated even when no request is made, so the next check waits for
                        // another 250 rows.
                        lastScrollPosition = curScroll;
                    }

                }

            }
        };

        listView = (PullToRefreshListView) findViewById(R.id.fileList);
        listView
                .getRefreshableView().setOnScrollListener(scrollHandler);
        // The pull, release and refreshing labels of the pull-to-refresh header come from string
        // resources.
        ILoadingLayout endLabels =
                listView.getLoadingLayoutProxy();
        endLabels.setPullLabel(
                resources.getString(R.string.pull_to_refresh));
        endLabels.setReleaseLabel(resources.getString(R.string.release_to_refresh));
        endLabels.setRefreshingLabel(resources.getString(R.string.loading));

        // The adapter starts with no cursor. Tapping an item's action area opens an ItemActionMenu
        // for that item and requests its access settings, which AccessInfoCallback then applies.
        adapter = new FilrItemListCursorAdapter(getContext(), null, !globalSearch ? bucketType : FileSection.GLOBAL_SEARCH, new ItemClickListener() {
            @Override
            public void onItemClick(View item, FilrItem entry, int position) {
                itemActionMenu = new ItemActionMenu(getActivity(), entry, getBucketType());
                itemActionMenu.show(item, position);
                FilrRestService.requestAccess(context, entry, new AccessInfoCallback(entry, getHandlerFragment()));
            }
        });

        adapter.setSelectionMode(selectionMode);
        // Pulling down clears the stored URL modification times of the current folder or bucket
        // root and forces a refresh, the same steps as onUploadFinished.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                FilrItem folder = adapter.getNavigator().getCurrentFolder();
                long id;
                if (folder != null) {
                    id = FilrDatabaseHelper.findFolderRowIdByVibeId(local.getApplicationContext(), folder.getEntryId());
                } else {
                    id = FilrDatabaseHelper.findCollectionRowId(local.getApplicationContext(), FilrListView.this.bucketType);
                }

                FilrDatabaseHelper.resetFolderUrlModTimes(local.getApplicationContext(), id);
                refresh(true);
            }

        });

        listView.setAdapter((FilrItemListCursorAdapter) adapter);
        this.pickerMode = pickerMode;
        // The open listener is kept so setSelectionMode can switch back to it after picker mode.
        this.openItemListener = myFilesClickHandler;
        if(this.pickerMode)
            listView.getRefreshableView().setOnItemClickListener(selectionListener);
        else
            listView.getRefreshableView().setOnItemClickListener(myFilesClickHandler);

        // The navigator reports stack changes to the navigation view set up above.
        adapter.getNavigator().setNavigationView(navigationView);

        this.emptyView = findViewById(R.id.fileListEmptyView);
        // The empty view is registered here and is taken off and put back by
        // setTooManyFilesVisible.
        listView.setEmptyView(emptyView);
        this.loadingTextView = (TextView) findViewById(R.id.loadingTextView);
        this.emptyTextView = (TextView) findViewById(R.id.emptyTextView);
        this.newFolderIcon = (ImageView)findViewById(R.id.newFolderIcon);
        if(newFolderIcon != null) {
            newFolderIcon.setClickable(true);
            newFolderIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNewItemMenu();
                }
            });
        }

        this.folderTitleView = (TextView) findViewById(R.id.folderTitleView);
        this.searchIcon = (ImageView)findViewById(R.id.searchIcon);
        if(searchIcon != null) {
            if(!globalSearch) {
                this.searchIcon.setClickable(true);
                this.searchIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSearchClicked();
                    }
                });
                this.searchIcon.setVisibility(View.VISIBLE);
            } else {
                searchIcon.setVisibility(View.INVISIBLE);
            }
        }

        this.tooManyFilesView = (TextView) findViewById(R.id.tooManyFilesTextView);
        // The notice text is formatted with 50000, the same limit that updateFolderCounts applies.
        tooManyFilesView.setText(resources.getString(R.string.too_many_files, 50000));
        tooManyFilesView.setVisibility(View.GONE);

        // The downloads listing comes only from local tables in getDownLoadsFromRoot, so
        // pull-to-refresh is turned off for it.
        if(this.bucketType == FileSection.DOWNLOADS) {
            this.listView.setMode(PullToRefreshBase.Mode.DISABLED);
        } else {
            this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }

        // Each setup clears this, so the popup entries stay enabled until markInitialized is
        // called again.
        initialized = false;
    }

    /**
     * On a tablet whose file view fragment is in the layout, the item is shown in that pane;
     * otherwise FileViewActivity starts with the item under the ITEM extra.
     */
    protected void openFileView(FilrItem entry) {
        // Find out if this is a 2-pane layout or regular 1-pane.
        FileViewFragment fileViewFragment = (FileViewFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.fileViewFragment);
        if(FilrMainActivity.isTablet(getActivity())){
            if(fileViewFragment != null && fileViewFragment.isInLayout()){
                //We have 2 pane, preview the file there.
                fileViewFragment.showItem(entry);
            }else{
                //We have only 1 pane. Open new pane.
                Intent intent = new Intent(getActivity(), FileViewActivity.class);
                intent.putExtra("ITEM", entry);
                getActivity().startActivity(intent);
            }
        }else{
            Intent intent = new Intent(getActivity(), FileViewActivity.class);
            intent.putExtra("ITEM", entry);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Same choice as openFileView, but it also passes the comment item under COMMENTS_ITEM; in the
     * two-pane case the comments are shown in place.
     */
    protected void openFileViewWithComments(FilrItem entry, FilrItem commentEntry) {
        // Find out if this is a 2-pane layout or regular 1-pane.
        FileViewFragment fileViewFragment = (FileViewFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.fileViewFragment);
        if(FilrMainActivity.isTablet(getActivity())){
            if(fileViewFragment != null && fileViewFragment.isInLayout()){
                //We have 2 pane, preview the file there.
                fileViewFragment.showItem(entry);
                showComments(entry, commentEntry);
            }else{
                //We have only 1 pane. Open new pane.
                Intent intent = new Intent(getActivity(), FileViewActivity.class);
                intent.putExtra("ITEM", entry);
                intent.putExtra("COMMENTS_ITEM", commentEntry);
                getActivity().startActivity(intent);
            }
        }else{
            Intent intent = new Intent(getActivity(), FileViewActivity.class);
            intent.putExtra("ITEM", entry);
            intent.putExtra("COMMENTS_ITEM", commentEntry);
            getActivity().startActivity(intent);
        }
    }



    /**
     * Called with a finished listing, where entry is null on failure. The empty text is chosen
     * first: my-files-not-enabled at the My Files root when the config has no My Files URL, timed
     * out when entry is null, and empty folder otherwise. The loading spinner ends up hidden on
     * every path.
     */
    public void onListingResult(Integer totalFiles, FilrItem entry) {
        if(listView != null) {
            listView.onRefreshComplete();
        }

        SiteInfo info = FilrAppState.getInstance().getConfig();
        if ( bucketType == FileSection.MY_FILES && isNavStackEmpty() && info != null && TextUtils.isEmpty(info.getMyFilesUrl())) {
            emptyTextView.setText(R.string.my_files_not_enabled);
        } else if (entry == null) {
            emptyTextView.setText(R.string.listing_timed_out);
        } else {
            emptyTextView.setText(R.string.empty_folder);
        }
        // Reloads the cached listing only if the result concerns the folder on screen.
        refreshCounts(entry);
        if (entry == null) {
            //this is a general failure
            hideLoading();
        } else {
            if (totalFiles == 0) {

                // A total of 0 for this bucket's root at the root level lets loadRootIfEmpty fill
                // an empty list from the database.
                if (getCurrentFolder() == null) {
                    long rootEntryId = getCurrentRootEntryId();
                    if (rootEntryId == entry.getEntryId()) {
                        // files & folders will be loaded from db if it already exists
                        loadRootIfEmpty();
                        hideLoading();
                    } else {
                        hideLoading();
                    }
                } else if (entry.getEntryId() == getCurrentFolder().getEntryId()) {
                    hideLoading();
                }
            }
            hideLoading();
        }

    }

    /**
     * At the bucket root, a forced call or an empty list reloads the root; otherwise the spinner
     * is just hidden. Inside a folder, it navigates to that same folder, and forceLoad decides
     * whether the network reload happens.
     */
    public void refresh(boolean forceLoad) {
        FilrItem currentFolder = adapter.getNavigator().getCurrentFolder();
        if (currentFolder == null) {
            if (forceLoad || adapter.getCount() == 0) {
                //its a top level root with nothing currently there, so attempt to load
                showRootOrEmptyState();
            } else {
                hideLoading();
            }
        } else {
            navigateTo(currentFolder, forceLoad);
        }
    }

    /**
     * Applies the saved position, which may still be INVALID_POSITION, and sets the pull mode
     * again by the same rule as setup, DISABLED for DOWNLOADS.
     */
    protected void restoreScrollPosition() {
        listView.getRefreshableView().setSelectionFromTop(savedScrollPosition, 0);
        if(bucketType == FileSection.DOWNLOADS) {
            this.listView.setMode(PullToRefreshBase.Mode.DISABLED);
        } else {
            this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Rebuilds the navigator stack from the stored folder path of a row id and opens the last
     * folder on it. Nothing happens when there is no path or any folder on it is missing.
     */
    public void navigateToEntry(long entryId) {
        String navigationStr = FilrDatabaseHelper.getFolderPathById(context, entryId);
        if (navigationStr != null) {
            List<FilrItem> items = parseNavStack(navigationStr);
            if(items.size() > 0) {
                //remove the last item and not included in new stack
                FilrItem top = items.remove(items.size() - 1);
                adapter.getNavigator().replaceFolders(items.toArray(new FilrItem[0]));
                openFolder(top);
            }
        }
    }

    /**
     * A non-forced navigation: reopening the current folder object while nothing is loading makes
     * no network request.
     */
    public void openFolder(FilrItem entry) {
        navigateTo(entry, false);
    }

    /**
     * Makes the comments pane visible and, if its fragment exists, shows the entry's comments
     * starting from the comment item's reply id, with 5 records from offset 0.
     */
    protected void showComments(FilrItem entry, FilrItem commentEntry) {
        Log.d("Show comment", "File item fileId : " + entry.getVibeFileId() + " Comment Item: " + commentEntry.getVibeFileId());
        Log.d("Show comment", "File item entryId: " + entry.getEntryId() + " Comment Item: " + commentEntry.getEntryId());
        Log.d("Show comment", "File item topId: " + entry.getTopEntryId() + " Comment Item: " + commentEntry.getTopEntryId());
        Log.d("Show comment", "File item commentId: " + entry.getReplyId() + " Comment Item: " + commentEntry.getReplyId());
        SherlockFragmentActivity activity = getActivity();
        FragmentManager m = activity.getSupportFragmentManager();
        CommentsViewFragment.setCommentsVisible(activity, true);
        CommentsViewFragment commentsViewFragment = (CommentsViewFragment)m.findFragmentById(R.id.commentsViewFragment);
        if( commentsViewFragment!= null) {
            int defaultRecordDisplayCount = 5;
            commentsViewFragment.showItem(entry, commentEntry.getReplyId(), defaultRecordDisplayCount, 0, true);
        }
    }

    /**
     * If the loading flag survived a restore, the spinner and its animation are started again.
     */
    protected void onResume() {
        if (loadingFiles) {
            showLoading();
        }
    }

    /**
     * If the open action menu targets an entry with the same id, it gets the updated item. If the
     * entry is the folder on screen, the new-item icon is set again from its role.
     */
    public void onEntryUpdated(FilrItem entry) {
        //update the item if its action menu is showing
        if (itemActionMenu != null && itemActionMenu.isMenuShowing()) {
            FilrItem currentItem = itemActionMenu.getTargetItem();
            if (currentItem.getEntryId() == entry.getEntryId()) {
                itemActionMenu.setTargetItem(entry);
            }
        }

        if(isCurrentFolder(entry)) {
            if(entry.getAccess().getRole() == ShareRole.Contributor) {
                newFolderIcon.setVisibility(View.VISIBLE);
            } else {
                newFolderIcon.setVisibility(View.INVISIBLE);
            }
        }
    }



    protected void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes the same steps as a folder tap in the list, but without the download-state checks.
     */
    public void onEntryClicked(FilrItem entry) {
        if (listView.isRefreshing()) {
            listView.onRefreshComplete();
        }
        openFolder(entry);
        if (fileItemClickHandler != null) {
            fileItemClickHandler.onItemSelected(entry);
        }
    }

    /**
     * A non-forced refresh, so an already shown root or folder is not reloaded.
     */
    public void refreshCurrent() {
        refresh(false);
    }

    /**
     * When set, a client handler receives file taps in place of the default viewer, and folder
     * taps after the folder opens.
     */
    public interface FileClickListener {
        public void onItemSelected(FilrItem item);
    }

    /**
     * If the app is configured, it shows the spinner and root title at size 16, sets the new-item
     * icon, visible only for My Files with a user name, and the search icon, then reloads the
     * bucket root. If not configured, it only hides the spinner.
     */
    public void showRootOrEmptyState() {
        FilrAppState appState = FilrAppState.getInstance();
        if (appState.isConfigured()) {
            showLoading();
            folderTitleView.setText(this.adapter.getCurrentPath());
            folderTitleView.setTextSize(16);

            if(newFolderIcon != null) {
                if (getBucketType() == FileSection.MY_FILES && appState.hasUserName()) {
                    newFolderIcon.setVisibility(View.VISIBLE);
                } else {
                    newFolderIcon.setVisibility(View.INVISIBLE);
                }
            }
            if(searchIcon != null) {
                if(!searchHidden) {
                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    searchIcon.setVisibility(View.INVISIBLE);
                }
            }
            loadBucketRoot(getBucketType());

        } else {
            hideLoading();
        }
    }

    /**
     * The flag keeps later calls to showRootOrEmptyState from showing the icon again.
     */
    public void hideSearchIcon() {
        this.searchHidden = true;
        if(this.searchIcon != null) {
            this.searchIcon.setVisibility(View.INVISIBLE);
        }
    }

    public FileListCallbacks getActionListener() {
        return actionListener;
    }

    /**
     * Returns the activity passed to setUpWithOptions; it is null before setup.
     */
    protected SherlockFragmentActivity getActivity() {
        return activity;
    }

    protected String getBucketName() {
        return FileSection.getLabel(getBucketType(), getContext());
    }

    public FileSection getBucketType() {
        return bucketType;
    }

    /**
     * Null either at the bucket root or before the adapter exists.
     */
    public FilrItem getCurrentFolder() {
        return adapter == null ? null : adapter.getNavigator().getCurrentFolder();
    }

    /**
     * Falls back to the bucket root, which getCurrentRoot can return as null when there is no
     * config or for DOWNLOADS.
     */
    public FilrItem getCurrentFolderOrRoot() {
        return getCurrentFolder() != null ? getCurrentFolder() : getCurrentRoot();
    }

    public FilrItem getCurrentItem() {
        return adapter != null ? adapter.getSelectedItem() : null;
    }

    /**
     * The result has the form /label/path, built from the bucket's label and the navigator path;
     * at the root the path part is whatever the navigator returns for an empty stack.
     */
    public String getCurrentPath() {
        return "/" + getBucketName() + "/" + adapter.getNavigator().getPath();
    }

    /**
     * Builds the downloads list from two local queries: folder rows with parent_download 0 and a
     * download state other than NOT_DOWNLOADED, then DOWNLOAD-type rows whose parent_download is
     * not 1. Folders come first in the merge. The filters use enum ordinals, so reordering those
     * enums changes what matches.
     */
    public void getDownLoadsFromRoot(){
        List<Cursor> cursors = new ArrayList<Cursor>();
        Cursor folderCursor = getActivity().getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
                "parent_download == 0 AND download_state != " +
                        FilrDatabaseHelper.DownloadsColumns.DownloadState.NOT_DOWNLOADED.ordinal(), null, null);

        Cursor fileCursor = getActivity().getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
                "type = " +
                        FilrDatabaseHelper.DownloadsColumns.DownloadType.DOWNLOAD.ordinal() + " AND parent_download != 1", null, null);
        cursors.add(folderCursor);
        cursors.add(fileCursor);
        Cursor[] cursorArray = new Cursor[cursors.size()];
        cursors.toArray(cursorArray);
        swapCursor(new MergeCursor(cursorArray));
        hideLoading();
    }

    public int getFirstVisiblePosition() {
        return listView.getRefreshableView().getFirstVisiblePosition();
    }

    /**
     * Writes the keys that restoreState reads. The cast needs the navigator's item list to be an
     * ArrayList. A null title is stored as an empty string.
     */
    protected Bundle getSavedState() {
        Bundle state = new Bundle();
        if (adapter != null) {
            state.putParcelableArrayList("navstack", (ArrayList<? extends Parcelable>) adapter.getNavigator().getItems());
            String title = folderTitleView.getText() != null ? folderTitleView.getText().toString() : "";
            state.putString("title", title);
        }
        state.putBoolean("loading_files", loadingFiles);
        state.putInt("scroll_position", savedScrollPosition);
        return state;
    }

    public void markInitialized() {
        this.initialized = true;
    }

    /**
     * Moves one level up: pops the navigator, shows the bucket root when pop returns null, or
     * otherwise opens the returned folder. The client handler is then told the new current folder
     * or the root.
     */
    @Override
    public void refresh() {
        if (listView.isRefreshing()) {
            listView.onRefreshComplete();
        }

        FilrItem item = adapter.getNavigator().pop();
        if (item == null) {
            showRootOrEmptyState();
        } else {
            openFolder(item);
        }

        if (fileItemClickHandler != null) {
            fileItemClickHandler.onItemSelected(getCurrentFolder() != null ? getCurrentFolder() : getCurrentRoot());
        }
    }

    /**
     * An empty stack means the bucket root is shown; loadChildCursors uses this to choose the
     * shared buckets' own URIs.
     */
    public boolean isNavStackEmpty() {
        return adapter.getNavigator().getItems().size() == 0;
    }

    /**
     * Passes the app state's active flag to setOfflineVisible exactly as it is read.
     */
    public void updateOfflineState() {
        boolean isOnline = FilrAppState.getInstance().isActive();

        offlineView.setOfflineVisible(isOnline);
    }

    protected void setActionListener(FileListCallbacks actionListener) {
        this.actionListener = actionListener;
    }

    protected void setBucketType(FileSection bucketType) {
        this.bucketType = bucketType;
    }

    public void setCurrentItem(FilrItem item) {
        if (adapter != null)
            adapter.setSelectedItem(item);
    }

    /**
     * Removes the item from the adapter only; the cursor and the database are left as they are.
     */
    public void setDisabledItem(FilrItem item) {
        adapter.removeItem(item);
    }

    protected void setFileItemClickHandler(FileClickListener fileItemClickHandler) {
        this.fileItemClickHandler = fileItemClickHandler;
    }

    public void setSelection(int position){
        listView.getRefreshableView().setSelection(position);
    }

    /**
     * Turns picker selection on or off after setUpWithOptions. On, a tap toggles files in the
     * shared FilePickerDialog.selectedItems and the rows show that list; off, a tap opens the item
     * again and no row is marked. The rows are rebound either way.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.pickerMode = selectionMode;
        listView.getRefreshableView().setOnItemClickListener(selectionMode ? selectionListener : openItemListener);
        adapter.addItems(selectionMode ? FilePickerDialog.selectedItems : null);
        notifyDataChanged();
    }


    /**
     * In picker mode a folder tap navigates, while a file tap toggles the file in the static
     * FilePickerDialog.selectedItems, so the selection is shared by every view that uses that
     * list. Membership is tested with contains, so it follows FilrItem equality. The row
     * background is set on the tapped view, and the adapter is given the list again after each
     * tap.
     */
    AdapterView.OnItemClickListener selectionListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FilrItem entry = (FilrItem) parent.getItemAtPosition(position);
            if(entry.isFolder()) {
                onEntryClicked(entry);
            } else {
                if(FilePickerDialog.selectedItems.contains(entry)) {
                    // A color of 0 is fully transparent, which clears the highlight on a
                    // deselected row.
                    view.setBackgroundColor(0);
                    FilePickerDialog.selectedItems.remove(entry);
                    Log.d("docpikr", "Removed " + entry.getName());
                }
                else {
                    view.setBackgroundColor(getResources().getColor(R.color.passcode_list_row_selected));
                    FilePickerDialog.selectedItems.add(entry);
                    Log.d("docpikr", "Added" + entry.getName());
                    adapter.addItems(FilePickerDialog.selectedItems);
                }
            }
            int listSize = FilePickerDialog.selectedItems.size();

            // Without a title field, neither the count nor the dialog's positive button is
            // updated. With, for example, 3 files selected, the button is enabled and the title
            // shows num_selected_title with 3; with none, it shows select_files.
            if(titleField!= null) {
                FilePickerDialog.setPositiveEnabled(listSize > 0);
                if(listSize > 0)
                    titleField.setText(context.getString(R.string.num_selected_title,listSize));
                else
                    titleField.setText(context.getString(R.string.select_files));
            }
            adapter.addItems(FilePickerDialog.selectedItems);

        }
    };


    /**
     * Supplies the title that the picker listener updates with the selection count.
     */
    public void setTitleField(TextView title){
        titleField = title;
    }

}
