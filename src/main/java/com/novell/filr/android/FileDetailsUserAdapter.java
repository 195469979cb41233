/*
 * Extends the share list cursor adapter with a per-row layout and keeps a user filter string and
 * an integer mode for callers to read back.
 */
package com.novell.filr.android;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FileDetailsUserAdapter extends ShareListCursorAdapter {
	
	private String userFilter = "";
	private int mode;
	
	
	public FileDetailsUserAdapter(Context context, Cursor c, String userFilter, int mode) {
		// Only mode 1 sets the superclass flag to true; every other mode passes false.
		super(context, c, mode == 1);
		this.userFilter = userFilter;
		this.mode = mode;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		View v = LayoutInflater.from(context).inflate(R.layout.file_details_user_item, null);
		
		// The new row is bound at once, so it shows the cursor's current row when returned.
		bindView(v, context, cursor);
		
		return v;
	}
	
	public int getMode() {
		return mode;
	}
	
	public String getUserFilter() {
		return userFilter;
	}

}
