/*
 * Callbacks a host implements to react when a shared item is opened, shared or removed.
 */
package com.novell.filr.android;

import com.novell.filr.android.service.Share;

public interface ItemActionListener {

    public abstract void onItemOpened(Share item);

    public abstract void onItemShared(Share item);

    public abstract void onItemRemoved(Share item);

}
