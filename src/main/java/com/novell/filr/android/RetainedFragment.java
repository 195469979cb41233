/*
 * Fragment that marks itself retained when it is created, so the same instance survives activity
 * recreation.
 */
package com.novell.filr.android;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

public class RetainedFragment extends SherlockFragment {

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Retain through config changes
		setRetainInstance( true );
	}
	
	
}
