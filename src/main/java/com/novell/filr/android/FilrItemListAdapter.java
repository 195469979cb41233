/*
 * Renders a list of FilrItem objects as file, folder and comment rows. getView takes a recycled
 * row, or builds one through createRowView, which stores the row's child views in an
 * ArrayRowHolder tag, and then fills that holder according to the item type. A comment row shows
 * its author through loadUserInfo, and its name, time and path come from the commented parent
 * entry. Two 20-entry LruCaches hold per-creator name and avatar pairs and per-entry "has a
 * download row" flags. notifyDataSetChanged empties only the flag cache, so download badges are
 * queried again after each data change.
 */
package com.novell.filr.android;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.DateHelper;
import com.novell.filr.android.util.FileIconHelper;
import com.novell.filr.android.util.PathUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class FilrItemListAdapter extends ArrayAdapter implements ItemListAdapter {

	/**
	 * Stored as the row view's tag. A field stays null when the inflated layout has no view with
	 * that id, which is why getView checks most of them before use.
	 */
	static class ArrayRowHolder {
		TextView nameText;
		TextView pathText;
		TextView timeText;
		TextView userNameText;
		ImageView userIcon;
		TextView messageText;
		ImageView itemIcon;
        ImageView downloadIcon;
		View quickActionButton;
	}
	
	private Context context;
	private FilrItem highlightedItem;
	private FileSection browseMode;
	private FolderNavigator selectionModel = new FolderNavigator();
	private boolean actionsEnabled;
	private String title;
	/**
	 * Keyed by creator id, holding up to 20 entries. The pair's second value is null when the
	 * contact has no avatar or it failed to decode.
	 */
	private LruCache<Long, Pair<String, Bitmap>> avatarCache = null;
	/**
	 * Keyed by entry id, holding up to 20 entries. Each value is true when FilrDatabaseHelper
	 * found a download row for that entry.
	 */
	private LruCache<Long, Boolean> membershipCache = null;

	public FilrItemListAdapter(Context context, int textViewResourceId, List<FilrItem> objects, FileSection browseMode) {
		super(context, textViewResourceId, objects);
		this.title = FileSection.getLabel(browseMode, context);
		this.browseMode = browseMode;
		this.context = context;
        avatarCache = new LruCache<Long, Pair<String, Bitmap>>(20);
        membershipCache = new LruCache<Long, Boolean>(20);
	}

	/**
	 * On a cache miss, queries the contacts provider for the row whose id is creatorId and reads
	 * the display_name and avatar columns when they exist. A null cursor, an empty cursor or a
	 * missing column gives an empty name. The result is cached even when it is empty, so a failed
	 * lookup is not repeated until the entry is evicted. The view's tag must be an ArrayRowHolder,
	 * as createRowView sets it.
	 */
	private void loadUserInfo(View view, long creatorId) {
		String userName;
		Bitmap avatarBitmap = null;

    	Pair<String, Bitmap> cached = avatarCache.get(creatorId);
    	if (cached == null) {
	        Uri avatarUri = ContentUris.withAppendedId(FilrDatabaseProvider.CONTACTS_URI, creatorId);
	        Cursor userCursor = this.context.getContentResolver().query(avatarUri, null, null, null, null);
	        if (userCursor != null) {
	            if (userCursor.moveToFirst()) {
	        		int index = userCursor.getColumnIndex("display_name");
	        		if (index != -1) {
	        			userName = userCursor.getString(index);
	        		} else {
	        			userName = "";
	        		}
	        		byte[] avatarData = null;
	        		index = userCursor.getColumnIndex("avatar");
	        		if (index != -1) {
	        			avatarData = userCursor.getBlob(index);
	        		}
		        	if (avatarData != null) {
		        		// BitmapFactory returns null for bytes it cannot decode, and a null bitmap
		        		// makes the row fall back to the ic_user drawable.
		        		avatarBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(avatarData));
		            }
	            } else {
	        		userName = "";
	        	}
	            // The cursor is closed only after both columns have been read.
	            userCursor.close();
	        } else {
	        	userName = "";
	        }
	        cached = new Pair<String, Bitmap>(userName, avatarBitmap);
	        avatarCache.put(creatorId, cached);
    	}
    	userName = cached.first;
    	avatarBitmap = cached.second;
    	// The holder fields are null-checked because not every row layout has a user name or
    	// avatar view.
    	ArrayRowHolder	holder = (ArrayRowHolder)view.getTag();
        if (holder.userNameText != null) {
            holder.userNameText.setText(userName);
        }
        if (holder.userIcon != null) {
        	if (avatarBitmap != null) {
        		holder.userIcon.setImageBitmap(avatarBitmap);
        	} else {
        		holder.userIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_user));
        	}
        }
	}
	
    private void showImage(ImageView imageView) {
    	imageView.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space in the row layout.
     */
    private void hideImage(ImageView imageView) {
    	imageView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * findDownloadRowId returns -1 when no row exists, so any id above -1 counts as present. For
     * example, 42 caches true and -1 caches false, under the item's entry id.
     */
    private boolean isInDatabase(FilrItem item) {
    	Boolean cached = membershipCache.get(item.getEntryId());
    	if (cached == null) {
		    long rowId = FilrDatabaseHelper.findDownloadRowId(getContext().getApplicationContext(), item.getEntryId());
			if (rowId > -1) {
				cached = true;
			} else {
				cached = false;
			}
			membershipCache.put(item.getEntryId(), cached);
    	}
   		return cached;
    }

	/**
	 * The layout follows the item type, and a selected folder gets the nav_item layout instead of
	 * the folder layout. An unknown type throws. findViewById returns null for ids a layout lacks,
	 * so the holder may be partly empty.
	 */
	private View createRowView(FilrItem item) {
		View retVal;
		ArrayRowHolder holder = new ArrayRowHolder();
		switch(item.getType()) {
		case 0: // file
			retVal = LayoutInflater.from(context).inflate(R.layout.list_item, null);
			break;
		case 1: // folder
			if (item.isSelected()) {
				retVal = LayoutInflater.from(context).inflate(R.layout.nav_item, null);
			} else {
				retVal = LayoutInflater.from(context).inflate(R.layout.list_item_folder, null);
			}
			break;
		case 2: // comment
			retVal = LayoutInflater.from(context).inflate(R.layout.comment_list_item, null);
			break;
		default:
			throw new IllegalStateException("Invalid item type");
		}

		holder.messageText = (TextView)retVal.findViewById(R.id.messageText);
		holder.itemIcon = (ImageView)retVal.findViewById(R.id.itemIcon);
        holder.downloadIcon = (ImageView)retVal.findViewById(R.id.downloadIcon);
		holder.nameText = (TextView)retVal.findViewById(R.id.listItemText);
		holder.timeText = (TextView)retVal.findViewById(R.id.listItemTimeText);
		holder.pathText = (TextView)retVal.findViewById(R.id.listItemPath);
		holder.userNameText = (TextView)retVal.findViewById(R.id.userNameText);
		holder.userIcon = (ImageView)retVal.findViewById(R.id.userIcon);
		holder.quickActionButton = retVal.findViewById(R.id.quickActionButton);

		retVal.setTag(holder);

		return retVal;
	}

	public FilrItem getItemAt(int position) {
		return (FilrItem) super.getItem(position);
	}


	@Override
	public void setSelectedItem(FilrItem item) {
		this.highlightedItem = item;
	}

	@Override
	public void setItems(List<FilrItem> items) {
		// ArrayAdapter's clear and add call notifyDataSetChanged while notify-on-change is
		// enabled, and this class's override of that method also empties membershipCache.
		clear();
		for (FilrItem item : items) {
			add(item);
		}
	}

	@Override
	public void setSelectionMode(boolean isEnabled) {
		actionsEnabled = isEnabled;
	}

	@Override
	public void removeItem(FilrItem item) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addItems(List<FilrItem> items) {
	}

	/**
	 * Returns the section label computed in the constructor, not a folder path.
	 */
	@Override
	public String getCurrentPath() {
		return this.title;
	}

	/**
	 * Builds a new list from the adapter's current items, which is empty when the adapter has
	 * none.
	 */
	@Override
	public List<FilrItem> getAllItems() {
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
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * ListView recycles rows only between positions of the same view type. A selected item gets 3,
	 * otherwise its type of 0 to 2, all below getViewTypeCount's 4. A null item gives -1, which
	 * Adapter treats as IGNORE_ITEM_VIEW_TYPE.
	 */
	@Override
	public int getItemViewType(int position) {
		int retVal = -1;
		FilrItem item = getItemAt(position);
		if (item != null) {
			if(item.isSelected()) {
				retVal = 3;
			} else {
				retVal = item.getType();
			}
		}
		return retVal;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retVal;
		FilrItem item = getItemAt(position);
		// A recycled convertView already carries its holder tag, so only new rows are inflated.
		if (convertView == null) {
			retVal = createRowView(item);
		} else {
			retVal = convertView;
		}
		ArrayRowHolder holder = (ArrayRowHolder)retVal.getTag();
		switch(item.getType()) {
		case 0: // file
            // A file row gets its thumbnail, a download badge when a download row exists, and the
            // highlight background when its entry id matches highlightedItem.
            ThumbnailLoadTask.showThumbnail(getContext(), holder.itemIcon, item);
            if (isInDatabase(item)) {
            	showImage(holder.downloadIcon);
            } else {
            	hideImage(holder.downloadIcon);
            }
			if (highlightedItem != null && highlightedItem.getEntryId() == item.getEntryId()) {
				retVal.setBackgroundResource(R.drawable.highlight);
			} else {
				retVal.setBackgroundResource(android.R.color.transparent);
			}
			break;
		case 1: // folder
			// Only a selected folder swaps in the down-level icon. Other folders keep the icon
			// from list_item_folder.
			if (item.isSelected()) {
				IconCache.setIconResource(holder.itemIcon, R.drawable.ic_down_level);
			}
			if (highlightedItem != null && highlightedItem.getEntryId() == item.getEntryId()) {
				retVal.setBackgroundResource(R.drawable.highlight);
			} else {
				retVal.setBackgroundResource(android.R.color.transparent);
			}
			break;
		case 2: // comment
			// A comment row shows its author and trimmed message. Highlighting, the file icon and
			// the download badge all follow the parent entry. The badge's alpha of 127 out of 255
			// draws it at about half opacity.
			loadUserInfo(retVal, item.getCreatorId());
	        holder.messageText.setText(item.getDescription().trim());
	        FilrItem parentItem = item.getParent();
	        if (parentItem != null) {
	        	if (highlightedItem != null && highlightedItem.getEntryId() == parentItem.getEntryId()) {
	        		retVal.setBackgroundResource(R.drawable.highlight);
	        	} else {
	        		retVal.setBackgroundResource(android.R.color.transparent);
	        	}
	            FileIconHelper.setFileIcon(holder.itemIcon, parentItem.getName(), true);
	            if (isInDatabase(parentItem)) {
	            	showImage(holder.downloadIcon);
            		holder.downloadIcon.setAlpha(127);
	            } else {
	            	hideImage(holder.downloadIcon);
	            }
	            // The remaining row fields describe the commented entry.
	            item = parentItem;
	        }
			break;
		default:
			throw new IllegalStateException("Invalid item type");
		}

        // From here on, item may be the parent entry of a comment. Each field is skipped when the
        // layout lacks its view.
        if (holder.nameText != null) {
	        String name = item.getName();
	        holder.nameText.setText(name);
        }

		if (holder.timeText != null) {
			String timeDisplay = DateHelper.formatDisplayDate(context, item.getLastModified(), false);
			holder.timeText.setText(timeDisplay);
		}

		if (holder.pathText != null) {
			String path = PathUtils.getEntryPathInFolder(context, item, this.browseMode);

			// An empty path hides the view and also clears its text, so a recycled row never shows
			// an earlier row's path.
			if(!TextUtils.isEmpty(path)) {
				holder.pathText.setVisibility(View.VISIBLE);
				holder.pathText.setText(path);
			} else {
				holder.pathText.setVisibility(View.GONE);
				holder.pathText.setText("");
			}
		}

		// This only hides the button when actions are disabled. The method never sets it back to
		// VISIBLE.
		if(holder.quickActionButton != null && !actionsEnabled) {
			holder.quickActionButton.setVisibility(View.GONE);
		}

		return retVal;
	}

	@Override
	public int getViewTypeCount() {
		// Four types, matching the 0 to 3 values returned by getItemViewType.
		return 4;
	}

	@Override
	public void notifyDataSetChanged() {
		// Only the download flags are cleared. Avatars and names stay cached.
		membershipCache.evictAll();
		super.notifyDataSetChanged();
	}
}
