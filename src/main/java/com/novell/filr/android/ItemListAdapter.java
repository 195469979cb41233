/*
 * Contract for list adapters that show FilrItems. It covers replacing, adding and removing items,
 * tracking a selected item and a selection mode, exposing the current path and folder navigator,
 * and refreshing the list.
 */
package com.novell.filr.android;

import com.novell.filr.android.service.FilrItem;

import java.util.List;

public interface ItemListAdapter {
    public abstract void setSelectedItem(FilrItem selectedItem);

    public abstract void setItems(List<FilrItem> list);

    public abstract void setSelectionMode(boolean selectionMode);

    public abstract void removeItem(FilrItem item);

    public abstract void addItems(List<FilrItem> list);

    public abstract void clear();

    public abstract String getCurrentPath();

    public abstract List<FilrItem> getAllItems();

    public abstract FolderNavigator getNavigator();

    public abstract FilrItem getSelectedItem();

    public abstract int getCount();

    public abstract void notifyDataSetChanged();
}
