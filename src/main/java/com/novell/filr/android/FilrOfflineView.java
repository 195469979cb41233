package com.novell.filr.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/** This class controls the offline indicator view **/
public class FilrOfflineView extends LinearLayout {

	private Context context;
	
	public FilrOfflineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	//inflates the offline item, hidden at first
	protected void inflateOfflineItem() {
		// If no inflater service exists, nothing is inflated. The view stays hidden until
		// setOfflineVisible is called.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater != null) {
        	inflater.inflate(R.layout.offline_item, this);
        }
		this.setVisibility(View.GONE);
	}
	
	//update the visibility of the item
	public void setOfflineVisible(final boolean isOffline){
		if (isOffline){
			this.setVisibility(View.GONE);
		} else{
			this.setVisibility(View.VISIBLE);
		}
	}
}
