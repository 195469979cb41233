/*
 * Holds the item shown by a FileDetailsView: setItem stores it and binds the view, and the item is
 * saved under "current_item" and read back when the view is rebuilt. setItem needs onCreateView to
 * have run first, since it uses the view created there.
 */
package com.novell.filr.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.service.FilrItem;

public class FileDetailsFragment extends SherlockFragment
{
	private FilrItem item;
	private FileDetailsView details;
	public FilrItem getItem()
	{
		return item;
	}

	public void setItem(FilrItem item)
	{
		this.item = item;
		details.bindDetails(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		if( savedInstanceState != null )
		{
			this.item = savedInstanceState.getParcelable("current_item");
		}
		
		View v = inflater.inflate( R.layout.file_details_fragment, null );
		
		details = (FileDetailsView) v.findViewById( R.id.fileDetailsViewLayout );
		// On a fresh start the item is still null here. The activity supplies it later through
		// setItem.
		details.setupViews(this.item);
		details.hideActionBar();
		
		return v;
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putParcelable("current_item", this.item);
	}
	
	
}
