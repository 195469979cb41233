/*
 * Binds cursor rows to one of three list-row layouts, chosen by an integer view type fixed at
 * construction: 1 is a file row with a thumbnail, 2 is an indented comment row with avatar, date,
 * message and reply button, and 3 is a file row with path, time, download marker, highlight and
 * reply count. newView and bindView switch on that same value, so a layout is always filled by its
 * matching branch. getItem turns a cursor row into a new FilrItem, while getItemId and
 * getCommentId read the _id and comment_id columns directly. setFileService and
 * setHighlightedEntry change fields that only type 3 binding reads.
 */
package com.novell.filr.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadType;
import com.novell.filr.android.service.AvatarCache;
import com.novell.filr.android.service.Callback;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.DateHelper;
import com.novell.filr.android.util.PathUtils;

import java.util.Date;

public class ListCursorAdapter extends CursorAdapter {
    /**
     * Passed to PathUtils when building a type 3 row's folder path; it stays null until
     * setFileService is called.
     */
    private FileSection fileService;

    /**
     * Receives reply taps from type 2 rows; only the fragment constructor sets it.
     */
    private CommentsViewFragment commentsFragment;

    /**
     * Called with the row's FilrItem when a type 3 reply count is tapped; it is null unless a
     * listener constructor supplied one.
     */
    Callback<FilrItem> selectionListener = null;

    /**
     * A type 3 row whose entry_id equals this item's entry id gets the highlight background.
     */
    private FilrItem highlightedEntry;

    /**
     * Values 1, 2 and 3 pick a layout; any other value makes newView return null.
     */
    private int viewType;

    private AvatarCache avatarCache;

    /**
     * Stays false except with the five-argument constructor; while false, the count view is
     * hidden.
     */
    private boolean showReplyCount;

    /**
     * Holds the container of the most recently bound comment row and is overwritten on each type 2
     * bind.
     */
    private RelativeLayout commentItemLayout;

    /**
     * Chains through the fragment constructor with a null fragment, so rows get neither a reply
     * handler nor a selection listener.
     */
    public ListCursorAdapter(Context context, Cursor c, int viewType) {
        this(context, c, viewType, (CommentsViewFragment) null);
    }

    public ListCursorAdapter(Context context, Cursor c, int viewType, CommentsViewFragment fragment)
    {
        // Delegates with a null listener and then stores the fragment, so the selection listener
        // stays null for this path.
        this(context, c, viewType, (Callback<FilrItem>) null);
        commentsFragment = fragment;
    }

    public ListCursorAdapter(Context context, Cursor c, int viewType, Callback<FilrItem> selectionListener) {
        // Flags 0 means the adapter registers no content observer and does not requery on its own.
        super(context, c, 0);
        this.viewType = viewType;
        this.selectionListener = selectionListener;
        // The cache is fetched through the application context rather than the passed context.
        avatarCache = AvatarCache.getInstance(context.getApplicationContext());
    }

    /**
     * Same as the four-argument listener constructor plus the reply-count flag; commentsFragment
     * stays null.
     */
    public ListCursorAdapter(Context context, Cursor c, int viewType, Callback<FilrItem> selectionListener, boolean showReplyCount) {
        super(context, c, 0);
        this.viewType = viewType;
        this.selectionListener = selectionListener;
        avatarCache = AvatarCache.getInstance(context.getApplicationContext());
        this.showReplyCount = showReplyCount;
    }

    /**
     * Get the position of the item with the given comment ID in the adapter.
     * The comment_id column is used rather than _id, since comment_id
     * distinctly identifies a comment.
     * 
     * @param id The comment ID of the item
     * @return The position of the item with the specified ID, or 0 if the item
     * is not available.
     */
    public int findPositionById(long id) {
        // Linear scan, so a missing id and a match at the first row both return 0. With comment
        // ids [7, 9, 12], searching 9 returns 1 and searching 5 returns 0.
        int result = 0;
        for (int i = 0, max = super.getCount(); i < max; ++i) {
            if (id == getCommentId(i)) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = null;
        // Unmatched types leave v as null.
        switch (viewType) {
        case 1:
            v = inflater.inflate(R.layout.recents_list_item, parent, false);
            break;
        case 2:
            v = inflater.inflate(R.layout.comment_tree_item_three_line, parent, false);
            break;
        case 3:
            v = inflater.inflate(R.layout.whats_new_list_item, parent, false);
        }
        return v;
    }

    public FilrItem getEntryAt(int position) {
        // super.getItem moves the shared cursor to this position and returns it, so the FilrItem
        // is built from that row.
        Cursor cursor = (Cursor)super.getItem(position);
        FilrItem entry = new FilrItem(cursor);
        return entry;
    }
    
    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {

        ImageView avatar;
        switch (viewType) {
        case 1:
            String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
            TextView filenameLabel = (TextView) convertView.findViewById(R.id.recents_filenameLabel);
            filenameLabel.setText(fileName);
            filenameLabel.setEllipsize(TextUtils.TruncateAt.END);

            // File icon
            ImageView icon = (ImageView) convertView.findViewById(R.id.recents_itemIcon);

            FilrItem item = new FilrItem(cursor);
            ThumbnailLoadTask.showThumbnail(context, icon, item);
            break;
        case 2:
            // The creator id is the key used to look up the avatar in the cache.
            final long userId = cursor.getLong(cursor.getColumnIndex("creator_id"));
            ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.comment_tree_item_user_Icon);
            
            // When the display_name column is absent, the label is left as it was and the reply
            // receives the empty name.
            String displayName = ""; // default
            TextView ctvUserName = (TextView) convertView.findViewById(R.id.comment_tree_item_userID);
            int columnIndex = cursor.getColumnIndex("display_name");
            if (columnIndex != -1) { // column found
                displayName = cursor.getString(columnIndex);
                ctvUserName.setText(displayName);
            }

            avatar = (ImageView) imgAvatar;
            // A null bitmap or one with zero height falls back to the ic_user drawable.
            final Bitmap imgBitmap = (Bitmap) avatarCache.get(Long.valueOf(userId));
            if (imgBitmap != null && imgBitmap.getHeight() > 0) {
                avatar.setImageBitmap(imgBitmap);
            } else {
                Drawable mDrawable = context.getResources().getDrawable(R.drawable.ic_user);
                avatar.setImageDrawable(mDrawable);
            }

            // Retrieve comment depth.
            final long commentDepth = cursor.getLong(cursor.getColumnIndex("comment_depth"));
            commentItemLayout = (RelativeLayout) convertView.findViewById(R.id.comment_tree_item_View);
            // This cast requires the comment container's parent to be a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)commentItemLayout.getLayoutParams();
            // The left indent in pixels is 20 for depth 1 and 15 per level otherwise. For example,
            // depth 2 gives 30 and depth 3 gives 45.
            if (commentDepth == 1) {
                lp.setMargins((int)(commentDepth*20), 5, 10, 10);
            }
            else {
                lp.setMargins((int)(commentDepth*15), 5, 10, 10);
            }
            commentItemLayout.setLayoutParams(lp);

            final String replyUrl = cursor.getString(cursor.getColumnIndex("reply_url"));
            TextView txtDate = (TextView) convertView.findViewById(R.id.comment_tree_item_date);
            // creation_time is read as a double and truncated to long milliseconds for Date.
            final String dateText = DateHelper.formatDisplayDate(context, 
                    new Date((long) cursor.getDouble(cursor.getColumnIndex("creation_time"))), false);
            txtDate.setText(dateText);

            TextView txtMsg = (TextView) convertView.findViewById(R.id.comment_tree_item_msg);
            final String messageText = cursor.getString(cursor.getColumnIndex("message_text"));
            txtMsg.setText(messageText.trim());
            
            ImageButton replyBtn = (ImageButton)convertView.findViewById(R.id.comment_tree_item_reply_button);
            // Captured as final for the click handler; it is null unless the fragment constructor
            // was used.
            final CommentsViewFragment fragment = commentsFragment;

            final String replyUserName = displayName;
            // The reply button is shown only while the app state is both configured and active;
            // otherwise it is removed from the layout.
            if (FilrAppState.getInstance().isConfigured() && FilrAppState.getInstance().isActive()) {
                replyBtn.setVisibility(View.VISIBLE);
                replyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Hands over the already-resolved avatar, which may be null, along with
                        // the strings shown in this row.
                        fragment.showReply(imgBitmap, messageText, dateText, replyUserName, replyUrl);
                    }
                });
            }
            else {
                replyBtn.setVisibility(View.GONE);
            }

            break;
        case 3:

            // title
            TextView listItemText = (TextView)convertView.findViewById(R.id.listItemText);
	    // timeText
            TextView listItemTimeText = (TextView)convertView.findViewById(R.id.listItemTimeText);
	    // entry path
            TextView listItemPath = (TextView)convertView.findViewById(R.id.listItemPath);
            ImageView downloadIconView = (ImageView)convertView.findViewById(R.id.downloadIcon);
            TextView commentsCountView = (TextView) convertView.findViewById(R.id.comments_count_view);

            String title = cursor.getString(cursor.getColumnIndex("file_name"));

            ImageView thumbImageView = (ImageView)convertView.findViewById(R.id.itemIcon);

            ThumbnailLoadTask.showThumbnail(context, thumbImageView, new FilrItem(cursor));

            // fileService is whatever setFileService last stored, and may be null.
            String path = PathUtils.getEntryPathInFolder(context, new FilrItem(cursor), fileService);
            
            // The path view is optional in the layout, and an empty path hides it.
            if (listItemPath != null) {
                if (path.length() > 0) {

                    listItemPath.setText(path);
                    listItemPath.setVisibility(View.VISIBLE);
                }
                else {
                    
                    listItemPath.setVisibility(View.GONE);
                }
            } 

	    // set entry time
            long lastModified = (long)(cursor.getDouble(cursor.getColumnIndex("last_modified")));
            String timeText = DateHelper.formatDisplayDate(context, new Date(lastModified), false);
            listItemTimeText.setText(timeText);

            // Get file download type. Download or cache
            // Default is file cache. If file is downloaded, set downloaded type
            DownloadType fileType = DownloadType.CACHE;
            // The type column holds a DownloadType ordinal; when the column is missing, the type
            // stays CACHE.
            columnIndex = cursor.getColumnIndex("type");
            if (columnIndex != -1) {
                fileType = DownloadType.fromOrdinal(cursor.getInt(columnIndex));
            }

            if (DownloadType.DOWNLOAD == fileType) {
                downloadIconView.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not
                // shift between downloaded and cached files.
                downloadIconView.setVisibility(View.INVISIBLE);
            }

            // highlight selected item
            columnIndex = cursor.getColumnIndex("entry_id");
            // Without an entry_id column, the background is not touched.
            if (columnIndex != -1) {
                long entryId = cursor.getLong(columnIndex);
                if (highlightedEntry != null && highlightedEntry.getEntryId() == entryId) {
                    convertView.setBackgroundResource(R.drawable.highlight);
                }
                else {
                    convertView.setBackgroundResource(android.R.color.transparent);
                }
            }

	    // set filename text
            listItemText.setText(title);

            // set comment count
            columnIndex = cursor.getColumnIndex("reply_count");
            // A count of zero or a missing column both show an empty string.
            if (columnIndex != -1) {
                int replyCount = cursor.getInt(columnIndex);
                if (replyCount > 0) {
                    commentsCountView.setText(Integer.valueOf(replyCount).toString());
                } else {
                    commentsCountView.setText("");
                }
            }
            else {
                commentsCountView.setText("");
            }
            // Keeps the count view from taking focus, so the list row itself still receives item
            // clicks.
            commentsCountView.setFocusable(false);
            if (!showReplyCount) {
                commentsCountView.setVisibility(View.GONE);
            }
            // The listener snapshots this row's FilrItem at bind time. getEntryAt repositions the
            // cursor, but only to the row already current.
            commentsCountView.setOnClickListener(new EntrySelectClickListener(cursor.getPosition()));
        }

    }

    /**
     * Holds a FilrItem built when the row was bound, so later cursor moves do not change what a
     * tap reports.
     */
    class EntrySelectClickListener implements View.OnClickListener {
        final FilrItem entry;
        public EntrySelectClickListener(int position) {
            entry = getEntryAt(position);
        }
        @Override
        public void onClick(View v) {
            selectionListener.onResult(entry);
        }
    }
    
    /**
     * Read only in bindView, so rows already on screen change only after they are rebound.
     */
    public void setFileService(FileSection service) {
        fileService = service;
    }
    
    /**
     * Read only in bindView, so rows already on screen change only after they are rebound.
     */
    public void setHighlightedEntry(FilrItem entry) {
        highlightedEntry = entry;
    }

    /**
     * Retrieve the comment ID for a specific item in the cursor list.
     * 
     * @param position The position of the item in the adapter
     * @return The comment ID of the item, or -1 if it is not available
     */
    public long getCommentId(int position) {
        // An IllegalStateException while reading the row is logged, and the method then returns
        // -1.
        try {
            Cursor cursor = (Cursor)super.getItem(position);
            // super.getItem returns null when the adapter has no valid cursor.
            if (cursor != null) {
                int columnIndex;
                columnIndex = cursor.getColumnIndex("comment_id");
                // A cursor without a comment_id column yields -1, which findPositionById never
                // matches unless it is asked for -1.
                if (columnIndex > -1) {
                    return cursor.getLong(columnIndex);
                }
            }
        }
        catch(IllegalStateException e) {
            Log.e("ListCursorAdapter", "getItemId(): IllegalStateException caught", e);
        }

        return -1;
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Returns a new FilrItem rather than the cursor, so each call builds a separate object.
        return getEntryAt(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Returns the _id column of the row at this position, or 0 if it
        // is not available.
        try {
            // Same lookup as getCommentId, but on _id; a missing column, a missing cursor or a
            // caught exception all give 0.
            Cursor cursor = (Cursor)super.getItem(position);
            if (cursor != null) {
                int columnIndex;
                columnIndex = cursor.getColumnIndex(BaseColumns._ID);
                if (columnIndex > -1) {
                    return cursor.getLong(columnIndex);
                }
            }
        }
        catch(IllegalStateException e) {
            Log.e("ListCursorAdapter", "getItemId(): IllegalStateException caught", e);
        }

        return 0;
    }
}
