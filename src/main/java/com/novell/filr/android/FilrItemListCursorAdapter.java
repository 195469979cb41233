/*
 * Binds rows of a database cursor, each read into a FilrItem, as file or folder list rows. newView
 * picks the layout from the cursor's columns. bindView lazily creates a CursorRowHolder, then sets
 * the quick-action handler, the icon and download badge, the highlight, dimming for the locked
 * item, name and time, share details or file size, and the multi-select colour. Some
 * ItemListAdapter calls are given other jobs here: removeItem records a locked row, addItems
 * records the selected items, and setItems and clear do nothing. homeFolderId is looked up on the
 * first bind and reused afterwards, and getItemAt builds a fresh FilrItem for each call.
 */
package com.novell.filr.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadType;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.PrincipalType;
import com.novell.filr.android.util.DateHelper;
import com.novell.filr.android.util.FilrUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilrItemListCursorAdapter extends CursorAdapter implements
        ItemListAdapter {

    /**
     * Created on first bind of each row view and kept as the view's tag.
     */
    protected static class CursorRowHolder {
        TextView nameText;
        TextView pathText;
        TextView timeText;
        ImageView itemIcon;
        ImageView downloadIcon;
        View quickActionButton;
    }

    private Context context;
    private FilrItem highlightedItem;
    private FileSection browseMode;
    private FolderNavigator selectionModel = new FolderNavigator();
    /**
     * -1 means not yet looked up. bindView queries again on each bind for as long as the lookup
     * keeps returning -1.
     */
    private long homeFolderId;
    private final ItemClickListener itemActionListener;
    private boolean actionsEnabled;

    /**
     * Null outside multi-select. When set, rows whose item is in the list get the selected colour,
     * and every row hides its quick-action button.
     */
    private List<FilrItem> selectedItems;

    /**
     * Item that is shown disabled and cannot be selected.
     */
    private FilrItem lockedItem;

    private String title;

    /**
     * Overwritten by every bindView call, so it only ever holds the state of the row bound last.
     */
    private FilrDatabaseHelper.DownloadsColumns.DownloadState downloadStatus;

    public FilrItemListCursorAdapter(Context context, Cursor c,
            FileSection browseMode, ItemClickListener itemActionListener) {
        // The third argument true asks CursorAdapter to requery automatically when the cursor's
        // content changes.
        super(context, c, true);
        highlightedItem = null;
        homeFolderId = -1;
        actionsEnabled = true;
        this.lockedItem = null;
        this.downloadStatus = FilrDatabaseHelper.DownloadsColumns.DownloadState.NOT_DOWNLOADED;
        this.context = context;
        this.browseMode = browseMode;
        this.title = FileSection.getLabel(browseMode, context);
        this.itemActionListener = itemActionListener;
    }

    /**
     * Returns false when the cursor has no share_count column, which tells bindView to show the
     * file size instead. Otherwise it builds a "prefix name and N others" line plus a shared-on or
     * expired date. In sections other than shared-by-me and shared-with-me, the prefix and name
     * stay empty, leaving a line of just a space. timeText is written only when pathText is
     * non-null.
     */
    private boolean bindShareInfo(Cursor cursor, TextView pathText,
            TextView timeText) {
        Resources res = this.context.getResources();
        boolean hasBindings = false;

        int shareColumnIndex = cursor.getColumnIndex("share_count");
        if (shareColumnIndex != -1) {
            hasBindings = true;
            int shareCount = cursor.getInt(shareColumnIndex);

            String preKey = "";
            String shareName = "";
            // Sections are compared by enum ordinal.
            if (browseMode.ordinal() == FileSection.SHARED_BY_ME.ordinal()) {
                preKey = res.getString(R.string.shared_with_pre);
                PrincipalType recipientType = PrincipalType
                        .fromString(cursor.getString(cursor
                                .getColumnIndexOrThrow("recipeint_type")));
                // The recipient type decides whether the name comes from the display-name column,
                // the email column or a fixed resource string.
                switch (recipientType) {
                case Group:
                case User:
                    shareName = cursor.getString(cursor
                            .getColumnIndexOrThrow("share_display_name"));
                    break;
                case ExternalUser:
                    shareName = cursor.getString(cursor
                            .getColumnIndexOrThrow("shared_with_email"));
                    break;
                case PublicLink:
                    shareName = this.context.getResources().getString(
                            R.string.filr_link);
                    break;
                case Public:
                    shareName = this.context.getResources().getString(
                            R.string.public_users);
                    break;
                }
            } else if (browseMode.ordinal() == FileSection.SHARED_WITH_ME
                    .ordinal()) {
                preKey = res.getString(R.string.shared_by_pre);
                shareName = cursor.getString(cursor
                        .getColumnIndexOrThrow("share_display_name"));
            }
            String shareTitle = preKey + " ";
            if (!TextUtils.isEmpty(shareName)) {
                shareTitle += shareName;
            }
            // The first recipient is named and the rest are counted. With shareCount 4, the
            // quantity string gets 3; with 1, no suffix is added.
            if ((shareCount - 1) > 0) { 
                shareTitle += " "
                        + res.getQuantityString(R.plurals.number_of_others,
                                shareCount - 1, (shareCount - 1));
            }

            // The date is stored as a double of milliseconds and truncated to a long for Date.
            double shareDate = cursor.getDouble(cursor
                    .getColumnIndexOrThrow("share_date"));

            String sharedOnDate = res.getString(
                    R.string.shared_on_date,
                    DateHelper.formatDisplayDate(this.context, new Date(
                            (long) shareDate), true));

            boolean isExpired = false;
            double expirationDate = cursor.getDouble(cursor
                    .getColumnIndex("expiration_date"));
            // A zero or negative value means the share has no expiration. A past date replaces the
            // shared-on text with the expired text and later turns it red.
            if (expirationDate > 0) {
                if (DateHelper.isInPast(this.context, new Date(
                        (long) expirationDate))) {
                    isExpired = true;
                    sharedOnDate = res
                            .getString(
                                    R.string.file_property_expired,
                                    DateHelper.formatDisplayDate(this.context,
                                            new Date((long) expirationDate),
                                            true));
                }
            }

            if (pathText != null) {
                pathText.setVisibility(View.VISIBLE);
                pathText.setText(shareTitle);
                timeText.setText(sharedOnDate);
                if (isExpired) {
                    timeText.setTextColor(Color.RED);
                } else {
                    // The normal colour is set explicitly so that a recycled view that showed an
                    // expired share stops being red.
                    timeText.setTextColor(this.context.getResources().getColor(
                            R.color.file_details_text));
                }
            }
        }

        return hasBindings;
    }

    /**
     * A null item counts as selectable. Otherwise the item is selectable unless its entry id
     * equals lockedItem's.
     */
    private boolean isSelectable(FilrItem item) {
        boolean retVal = true;

        if (item != null) {
            retVal = (lockedItem == null || (lockedItem != null && lockedItem
                    .getEntryId() != item.getEntryId()));
        }
        return retVal;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        // The check looks at the cursor's columns rather than the row's values, so every row of
        // one cursor gets the same layout. A cursor with neither column throws.
        if (cursor.getColumnIndex("file_name") > -1) {
            v = inflater.inflate(R.layout.list_item, null);
        } else if (cursor.getColumnIndex("folder_name") > -1) {
            v = inflater.inflate(R.layout.list_item_folder, null);
        } else {
            throw new IllegalStateException(
                    "Row item must be either a folder or a file.");
        }

        return v;
    }

    /**
     * Returns null for any position at or past getCount. Otherwise super.getItem moves the cursor
     * to that position, and a new FilrItem is read from that row, so each call allocates a new
     * object.
     */
    public FilrItem getItemAt(int position) {
        FilrItem retVal = null;

        if (position >= getCount()) {
            retVal = null;
        } else {
            Cursor cursor = (Cursor) super.getItem(position);
            retVal = new FilrItem(cursor);
        }

        return retVal;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Both are final so that the click listener created below reports the row being bound now.
        // Binding a recycled view replaces its earlier listener.
        final int position = cursor.getPosition();
        final FilrItem item = new FilrItem(cursor);

        Log.d("FilrItemListCursorAdapter", "Bind view called for " + position);

        String name = item.getName();
        CursorRowHolder holder = (CursorRowHolder) view.getTag();

        if (holder == null) {
            holder = new CursorRowHolder();
            holder.nameText = (TextView) view.findViewById(R.id.listItemText);
            holder.pathText = (TextView) view.findViewById(R.id.listItemPath);
            holder.timeText = (TextView) view
                    .findViewById(R.id.listItemTimeText);
            holder.itemIcon = (ImageView) view.findViewById(R.id.itemIcon);
            holder.quickActionButton = view
                    .findViewById(R.id.quickActionButton);
            holder.downloadIcon = (ImageView) view.findViewById(R.id.downloadIcon);
            view.setTag(holder);
        }

        // The home collection row id is needed later to tell the home folder apart from other
        // mirrored folders.
        if (homeFolderId == -1) {
            homeFolderId = FilrDatabaseHelper.findCollectionRowId(context,
                    browseMode);
        }

        // The quick-action button is usable only when a listener was supplied and actions are
        // enabled. The listener receives the quickActionIcon view inside the button.
        if (itemActionListener != null && actionsEnabled) {
            holder.quickActionButton.setVisibility(View.VISIBLE);
            holder.quickActionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    itemActionListener.onItemClick(
                            v.findViewById(R.id.quickActionIcon), item,
                            position);
                }
            });
        } else {
            holder.quickActionButton.setVisibility(View.GONE);
        }

        // For a file, the download type is always DOWNLOAD in the Downloads section. Elsewhere it
        // comes from the type column, but only when downloads_id is positive. A FAILURE state
        // forces DOWNLOAD so the warning badge appears. Any type other than NONE is passed to the
        // thumbnail loader as cached.
        if (!item.isFolder()) {
        	DownloadType downloadType;
        	if (browseMode == FileSection.DOWNLOADS) {
        		downloadType = DownloadType.DOWNLOAD;
        	} else {
        		downloadType = DownloadType.NONE;
            	long downloadsId = -1;
            	int downloadsColumnIndex = cursor.getColumnIndex("downloads_id");
            	if (downloadsColumnIndex != -1) {
            		downloadsId = cursor.getLong(downloadsColumnIndex);
            	}
            	if (downloadsId > 0) {
            		int typeColumnIndex = cursor.getColumnIndex("type");
            		if (typeColumnIndex != -1) {
            			downloadType = DownloadType.fromOrdinal(cursor.getInt(typeColumnIndex));
            		}
            	}
        	}
        	downloadStatus = FilrDatabaseHelper.getDownloadStateForEntry(context, item);
            if (downloadStatus == FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE) {
            	downloadType = DownloadType.DOWNLOAD;
            }
            boolean isCached = (downloadType != DownloadType.NONE);
            ThumbnailLoadTask.showThumbnailOrIcon(context, holder.itemIcon, item, isCached, false);
            // Clears any spinner background left on a recycled view before the new state is drawn.
            holder.downloadIcon.setBackgroundResource(android.R.color.transparent);
            if (downloadType == DownloadType.DOWNLOAD) {
	            if (downloadStatus == FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED) {
	            	holder.downloadIcon.setVisibility(View.VISIBLE);
	            	holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downloaded));
	            } else if (downloadStatus == FilrDatabaseHelper.DownloadsColumns.DownloadState.PROGRESS) {
	        		holder.downloadIcon.setBackgroundResource(R.drawable.spinner_animation_progress);
	        		holder.downloadIcon.setImageDrawable(null);
	        		holder.downloadIcon.setVisibility(View.VISIBLE);
	        		// The cast holds only as long as spinner_animation_progress is an animation
	        		// drawable. start is needed because the animation does not run by itself.
	        		AnimationDrawable a = (AnimationDrawable)holder.downloadIcon.getBackground();
	        		a.start();
	            } else if (downloadStatus == FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE) {
	            	holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_download_warn));
	            	holder.downloadIcon.setVisibility(View.VISIBLE);
	            } else {
	            	holder.downloadIcon.setVisibility(View.INVISIBLE);
	            }
            } else {
            	holder.downloadIcon.setVisibility(View.INVISIBLE);
            }
        } else {
        	holder.downloadIcon.setBackgroundResource(android.R.color.transparent);
            // Cancels any thumbnail load for this ImageView before the folder icon is set.
            ThumbnailLoadTask.cancelLoad(holder.itemIcon);
            IconCache.setIconResource(holder.itemIcon, R.drawable.ic_folder);
            // A mirrored folder whose parent is the home collection row shows the home icon in My
            // Files. Any other mirrored folder shows the net-folder icon.
            if (item.isMirrored()) {
                long folderId = item.getParentFolderId();
                if (homeFolderId == folderId
                        && browseMode == FileSection.MY_FILES) {
                    IconCache.setIconResource(holder.itemIcon,
                            R.drawable.ic_home_folder);
                } else {
                    IconCache.setIconResource(holder.itemIcon,
                            R.drawable.ic_netfolder_list);
                }
            }
        	// For folders, the state comes from getDownloadState rather than the per-entry lookup
        	// used for files. The badge branches otherwise match the file case.
        	downloadStatus = FilrDatabaseHelper.getDownloadState(context, item);
        	holder.downloadIcon.setBackgroundResource(android.R.color.transparent);
            if (holder.downloadIcon != null) {
	            if (downloadStatus == FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED) {
	            	holder.downloadIcon.setVisibility(View.VISIBLE);
	            	holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downloaded));
	            } else if (downloadStatus == FilrDatabaseHelper.DownloadsColumns.DownloadState.PROGRESS) {
	        		holder.downloadIcon.setBackgroundResource(R.drawable.spinner_animation_progress);
	        		holder.downloadIcon.setImageDrawable(null);
	        		holder.downloadIcon.setVisibility(View.VISIBLE);
	        		AnimationDrawable a = (AnimationDrawable)holder.downloadIcon.getBackground();
	        		a.start();
	            } else if (downloadStatus == FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE) {
	            	holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_download_warn));
	            	holder.downloadIcon.setVisibility(View.VISIBLE);
	            } else {
	            	holder.downloadIcon.setVisibility(View.INVISIBLE);
	            	holder.downloadIcon.setBackgroundResource(android.R.color.transparent);
	            }
            }
        }

        // Highlighting needs both a matching entry id and a section for which FilrMainActivity
        // enables highlighting.
        if (highlightedItem != null
                && highlightedItem.getEntryId() == item.getEntryId()
                && FilrMainActivity.isHighlightEnabled(browseMode)) {
            view.setBackgroundResource(R.drawable.highlight);
        } else {
            view.setBackgroundResource(android.R.color.transparent);
        }

        // The locked item is dimmed and disabled. isEnabled applies the same test so the list
        // ignores clicks on it.
        if (isSelectable(item)) {
            FilrUtils.setDimmed(view, false);
            view.setEnabled(true);
        } else {
            FilrUtils.setDimmed(view, true);
            view.setEnabled(false);
        }
        holder.nameText.setText(name);

        String timeDisplay = DateHelper.formatDisplayDate(context,
                item.getLastModified(), false);
        holder.timeText.setText(timeDisplay);

        // Show share info when the cursor has it; otherwise show the file
        // size, or hide the second line for folders.
        if (!bindShareInfo(cursor, holder.pathText, holder.timeText)
                && holder.pathText != null) {
            if (item.isFolder()) {
                holder.pathText.setVisibility(View.GONE);
            } else {
                String fileSize = FilrUtils.formatFileSize(context,
                        item.getSize());
                holder.pathText.setText(fileSize);
            }
        }

        // In multi-select the button is made INVISIBLE, which overrides the visibility set above
        // while keeping its space.
        if (this.selectedItems != null) {
            holder.quickActionButton.setVisibility(View.INVISIBLE);
        }

        // getItemAt rereads the row at this position, and List.contains compares with
        // FilrItem.equals. A selected row gets the selection colour. A row that is neither
        // selected nor highlighted is made transparent, so a highlighted row keeps its highlight
        // drawable.
        if (this.selectedItems != null && this.selectedItems.contains(getItemAt(position))) {
            view.setBackgroundColor(context.getResources().getColor(R.color.passcode_list_row_selected));
        } else if (!(highlightedItem != null
                && highlightedItem.getEntryId() == item.getEntryId()
                && FilrMainActivity.isHighlightEnabled(browseMode))) {
            view.setBackgroundColor(0x00000000);
        }
    }

    @Override
    public void setSelectedItem(FilrItem item) {
        this.highlightedItem = item;
    }

    @Override
    public void setItems(List<FilrItem> items) {
    }

    @Override
    public void setSelectionMode(boolean isEnabled) {
        actionsEnabled = isEnabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * The row is not removed. The item is recorded as locked, and it then shows dimmed and cannot
     * be selected.
     */
    @Override
    public void removeItem(FilrItem item) {
        this.lockedItem = item;
    }

    @Override
    public void addItems(List<FilrItem> items) {
        // The list is kept as passed, not copied. Passing null leaves multi-select.
        this.selectedItems = items;
    }

    @Override
    public void clear() {
    }

    @Override
    public String getCurrentPath() {
        // Returns the section label computed in the constructor.
        return title;
    }

    @Override
    public List<FilrItem> getAllItems() {
        // Each element is a new FilrItem read from the cursor. An empty cursor gives an empty
        // list.
        List<FilrItem> retVal = new ArrayList<FilrItem>();

        for (int i = 0; i < this.getCount(); ++i) {
            retVal.add(this.getItemAt(i));
        }

        return retVal;
    }

    @Override
    public FolderNavigator getNavigator() {
        return selectionModel;
    }

    @Override
    public FilrItem getSelectedItem() {
        return highlightedItem;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the row's _ID value, or 0 when the column is missing, the cursor is null, or the
        // position is out of bounds, in which case the exception is logged rather than thrown.
        long retVal = 0;
        try {
            Cursor cursor = (Cursor) super.getItem(position);
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex(BaseColumns._ID);
                if (idIndex > -1) {
                    retVal = cursor.getLong(idIndex);
                }
            }
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e("FilrItemListCursorAdapter",
                    "getItemId(): CursorIndexOutOfBoundsException caught", e);
        }

        return retVal;
    }

    @Override
    public int getItemViewType(int position) {
        // Folders get type 1 and files type 0, both below getViewTypeCount's 2.
        Cursor cursor = (Cursor) super.getItem(position);
        FilrItem item = new FilrItem(cursor);
        return item.isFolder() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // A position at or past getCount yields a null item, which isSelectable treats as enabled.
        FilrItem item = getItemAt(position);
        return isSelectable(item);
    }
}
