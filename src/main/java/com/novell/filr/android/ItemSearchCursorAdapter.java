/*
 * Binds search results from a database Cursor to list rows, showing file name, formatted size,
 * file icon and modified time. Rows whose cursor has a message_text column also show the creator's
 * name, avatar and message. Each row is turned into a FilrItem so its entry id can be compared
 * with the selected item to highlight it. The path label is fixed from the section at
 * construction. setItems and addItems do nothing, and removeItem throws
 * UnsupportedOperationException.
 */
package com.novell.filr.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.DateHelper;
import com.novell.filr.android.util.FileIconHelper;
import com.novell.filr.android.util.FilrUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A list adapter that binds views to file resources from the database Cursor
 * results.
 */
public class ItemSearchCursorAdapter extends CursorAdapter implements ItemListAdapter {

    /**
     * Its own navigator, which this class never pushes to.
     */
    private FolderNavigator navigator = new FolderNavigator();
    private FilrItem selectedItem;
    private Context context;
    private String currentPath;
    private boolean selectionMode;

    public ItemSearchCursorAdapter(Context context, Cursor c,
            FileSection section) {
        super(context, c);
        this.context = context;
        // Fixed at construction from the section's label; nothing here changes it later.
        currentPath = FileSection.getLabel(section, context);
    }

    /**
     * Looks the user up through the contacts content URI with the id appended. The name is set to
     * "Unknown" when there is no row or no display_name column. When no avatar blob decodes, the
     * icon keeps whatever image it already had.
     */
    private void bindUserInfo(View view, long userId) {
        Bitmap bitmap = null;
        String name = "Unknown";

        ContentResolver cr = context.getContentResolver();

        Uri uri = Uri.withAppendedPath(FilrDatabaseProvider.CONTACTS_URI, String.valueOf(userId));
        Cursor c = cr.query(uri, null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                int index = c.getColumnIndex("display_name");

                name = "Unknown";
                if (index != -1) {
                    name = c.getString(index);
                }
                index = c.getColumnIndex("avatar");
                if (index != -1) {
                    byte[] bytes = c.getBlob(index);
                    if (bytes != null) {
                        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                    }
                }

            }
            // Closed only after both columns have been read, because the name and blob come from
            // the current row.
            c.close();

        }

        TextView text = (TextView) view.findViewById(R.id.userNameText);
        if (text != null)
            text.setText(name);

        ImageView icon = (ImageView) view.findViewById(R.id.userIcon);
        if (bitmap != null && icon != null)
            icon.setImageBitmap(bitmap);

    }

    /**
     * Does nothing for cursors without a comments_creator_id column; otherwise it also expects a
     * message_text column.
     */
    private void bindMessageRow(View row, Context context, Cursor cursor) {

        int columnIdx = cursor.getColumnIndex("comments_creator_id");

        if (columnIdx >= 0) {
            long creatorId = cursor.getLong(columnIdx);
            Log.d("FilrItemSearchListCursorAdapter", "The contact id returned from the search is: " + creatorId);
            bindUserInfo(row, creatorId);

            String text = cursor.getString(cursor.getColumnIndex("message_text"));
            TextView messageText = (TextView) row.findViewById(R.id.messageText);
            if (messageText != null)
                messageText.setText(text);
        }
    }

    /**
     * Gets the item at position
     * 
     * @param position
     *            the position to get the item at
     * @return a FilrItem instance
     */
    public FilrItem getFileAt(int position) {
        // CursorAdapter.getItem moves the cursor to the position, so the FilrItem is read from
        // that row.
        Cursor c = ((Cursor) super.getItem(position));

        return new FilrItem(c);
    }

    @Override
    public void setSelectedItem(FilrItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Does nothing; rows come only from the cursor.
     */
    @Override
    public void setItems(List<FilrItem> list) {

    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public void removeItem(FilrItem item) {
        throw new UnsupportedOperationException();
    }

    /**
     * Does nothing; rows come only from the cursor.
     */
    @Override
    public void addItems(List<FilrItem> list) {

    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {

        String filename = cursor.getString(cursor.getColumnIndex("file_name"));
        String size = FilrUtils.formatFileSize(context, cursor.getLong(cursor.getColumnIndex("size")));

        TextView pathTextView = (TextView) row.findViewById(R.id.listItemPath);
        // The path view shows the formatted size, not a path.
        pathTextView.setText(size);

        ImageView iconImageView = (ImageView) row.findViewById(R.id.itemIcon);
        FileIconHelper.setFileIcon(iconImageView, filename, false);

        TextView itemText = (TextView) row.findViewById(R.id.listItemText);
        TextView timeText = (TextView) row.findViewById(R.id.listItemTimeText);

        itemText.setText(filename);
        // last_modified is read as a double and truncated to milliseconds for the Date.
        Date date = new Date((long) cursor.getDouble(cursor.getColumnIndex("last_modified")));
        timeText.setText(DateHelper.formatDisplayDate(context, date, true));

        ImageView downloadIconImageView = (ImageView) row.findViewById(R.id.downloadIcon);
        downloadIconImageView.setVisibility(View.VISIBLE);

        // message rows also show the creator and the message text
        if (cursor.getColumnIndex("message_text") > 0) {
            FileIconHelper.setFileIcon(iconImageView, filename, true);
            bindMessageRow(row, context, cursor);
        }

        FilrItem item = new FilrItem(cursor);

        // The background is reset explicitly in both cases because views are reused for other
        // rows.
        if (selectedItem != null && selectedItem.getEntryId() == item.getEntryId())
            row.setBackgroundResource(R.drawable.highlight);
        else
            row.setBackgroundResource(android.R.color.transparent);
    }

    @Override
    public void clear() {
        // CursorAdapter.changeCursor closes the old cursor, leaving the adapter with zero rows.
        super.changeCursor(null);
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public List<FilrItem> getAllItems() {
        List<FilrItem> items = new ArrayList<FilrItem>();

        // Each getFileAt call repositions the shared cursor.
        for (int i = 0; i < getCount(); i++) {
            items.add(getFileAt(i));
        }
        return items;
    }

    @Override
    public FolderNavigator getNavigator() {
        return navigator;
    }

    @Override
    public FilrItem getSelectedItem() {
        return selectedItem;
    }

    @Override
    public Object getItem(int position) {
        // Returns a FilrItem built from the row instead of the raw Cursor.
        return getFileAt(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);

        View row;
        // messages
        if (cursor.getColumnIndex("message_text") > 0) {
            row = li.inflate(R.layout.download_messagelist_item, null);
        } else {
            row = li.inflate(R.layout.list_item, null);
        }

        // Binds right away; CursorAdapter's getView then calls bindView on the new row as well.
        bindView(row, context, cursor);
        return row;
    }
}
