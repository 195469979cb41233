/*
 * Stand-in for the outside QuickAction library (net.londatiga.android), which no package
 * registry serves. Written for this project from its callers in ItemActionMenu: one entry of a
 * QuickAction popup, with an action id, a title and an optional icon.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Values are fixed at construction, unlike the library's ActionItem, which also has setters and
 * more constructors.
 */
public class ActionItem {
    private final int actionId;
    private final String title;
    private final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
