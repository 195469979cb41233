package com.novell.filr.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;

/** This class controls the navigation item at the top of the listview **/
public class FilrNavigationView extends LinearLayout {
	
	private TextView title;
	private Refreshable callback;
	private Context context;
	private String baseTitle;
	
	public FilrNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * Must run before updateTitle. It inflates the layout, finds the title view and starts the
	 * view hidden.
	 */
	protected void setUp(FileSection filter, Refreshable parent) {
		//Sets the initial title for each section
		baseTitle = FileSection.getLabel(filter, context);
		callback = parent;
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null) {
        	inflater.inflate(R.layout.nav_item, this);
        }
        
		title = (TextView) findViewById(R.id.listItemText);
		
		//Clicking the item notifies the parent
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clicking asks the parent to refresh.
				callback.refresh();	
			}
			
		});
		
		this.setVisibility(GONE);
	}
	
	//Updates the title of the navigation
	public void updateTitle(FilrItem parent, FilrItem previous) {
		// Hidden when both items are null. Otherwise the "up to" text names the previous item, or
		// the section label when only the parent is set.
		if(parent == null && previous == null) {
			this.setVisibility(GONE);
		} else {
			this.setVisibility(VISIBLE);
			String text = null;
			if(previous != null) {
				//current directory is a sub directory or file
				text = previous.getName();
			} else {
				//current directory is root for that section
				text = baseTitle;
			}
			title.setText(context.getResources().getString(R.string.up_to, text));
		}
	}

}
