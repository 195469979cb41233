/*
 * Callback for a click on one item view, giving the item and its position.
 */
package com.novell.filr.android;

import android.view.View;

import com.novell.filr.android.service.FilrItem;

public interface ItemClickListener
{
	void onItemClick( View itemView, FilrItem item, int position );
}
