/*
 * Keeps the stack of folders the user has opened, from the root at index 0 to the current folder
 * at the end. The stack changes through push, pop, replaceFolders and clear. Each change passes
 * the new current folder and its parent to the attached FilrNavigationView so the title follows
 * the stack. getPath joins the stacked names into a slash-separated string.
 */
package com.novell.filr.android;

import android.util.Log;

import com.novell.filr.android.service.FilrItem;

import java.util.ArrayList;
import java.util.List;

public class FolderNavigator {

    /**
     * Ordered root first; the last element is the current folder and the one before it is the
     * parent.
     */
    private List<FilrItem> items = new ArrayList<FilrItem>();
    private FilrNavigationView navigationView;

    public List<FilrItem> getItems() {
        return items;
    }

    public void setNavigationView(FilrNavigationView navigationView) {
        this.navigationView = navigationView;
    }

    /**
     * Updates the title with the pushed item as current and the item below it as parent.
     */
    public void push(FilrItem item) {
        items.add(item);

        if (navigationView != null) {
            navigationView.updateTitle(item, getParentFolder());
        }
    }

    /**
     * Replaces the whole stack in array order; a null array throws NullPointerException after the
     * stack has already been cleared.
     */
    public void replaceFolders(FilrItem[] newItems) {
        items.clear();

        for (FilrItem item : newItems) {
            Log.d("FilrListNavigator", "folder name: " + item.getName());
            items.add(item);
        }

        if (navigationView != null) {
            navigationView.updateTitle(getCurrentFolder(), getParentFolder());
        }
    }

    /**
     * Returns the second-to-last entry, e.g. B for [A, B, C], and null when fewer than two folders
     * are stacked.
     */
    public FilrItem getParentFolder() {
        FilrItem parent = null;

        if (items.size() > 1)
            parent = items.get(items.size() - 2);
        return parent;
    }

    public void clear() {
        items.clear();

        if (navigationView != null) {
            navigationView.updateTitle((FilrItem) null, (FilrItem) null);
        }
    }

    /**
     * Removes the top folder and then also removes and returns the one below it. For [A, B, C] it
     * returns B and leaves [A], so the title gets B with a null parent. For a one-element stack it
     * empties the list and returns null.
     */
    public FilrItem pop() {
        FilrItem item = null;
        if (items.size() > 0) {
            items.remove(items.size() - 1);
            if (items.size() > 0)
                item = items.remove(items.size() - 1);
        }

        if (navigationView != null) {
            navigationView.updateTitle(item, getParentFolder());
        }
        return item;
    }

    public FilrItem getCurrentFolder() {
        return items.size() > 0 ? items.get(items.size() - 1) : null;
    }

    /**
     * Builds the path, e.g. "A/B" for [A, B], or "" when the stack is empty.
     */
    public String getPath() {
        String path = "";
        for (FilrItem item : items) {
            if (path.equals("")) {
                path = item.getName();
            } else {
                path += "/" + item.getName();
            }
        }
        return path;
    }
}
