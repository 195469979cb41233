/*
 * Shows the recent items of one file space as an inflated panel with a list, a space icon and
 * title, and a new-shares badge. setup must run first: it inflates the layout, creates the cursor
 * adapter that setRecentItems later feeds, and wires the row, icon-tap and icon-touch handlers. A
 * row tap caches the item's folder and then opens either the main activity on this space's tab
 * with the row id (tablet) or a file view with the item (phone). The badge and its stored count
 * are shared with the database helper; only SHARED_WITH_ME shows it, and opening one of its items
 * clears it.
 */
package com.novell.filr.android;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;

import java.lang.ref.WeakReference;

public class FilrRecentView extends LinearLayout
{
	private TextView badgeView;

	private ListCursorAdapter adapter;
	/**
	 * Holds the activity through a WeakReference, so this listener does not keep the activity
	 * alive, and a tap after it is collected does nothing.
	 */
	class RecentItemClickListener implements AdapterView.OnItemClickListener
	{
		WeakReference<FilrHomePagerActivity> activityRef;
    private FileSection fileSpace;

	    public RecentItemClickListener(FilrHomePagerActivity activity, FileSection fileSpace)
	    {
	        this.activityRef = new WeakReference<FilrHomePagerActivity>(activity);
	        this.fileSpace = fileSpace;
	    }
	    
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			FilrHomePagerActivity activity = activityRef.get();
			if (activity != null)
			{
				// The adapter's item at the tapped position is cast straight to FilrItem, so the
				// adapter set in setup must return FilrItem rows.
				FilrItem item = (FilrItem) parent.getAdapter().getItem(position);
	            FilrRestService.addFolderToCache(activity.getApplicationContext(), item, fileSpace);
	            
				Bundle bundle = new Bundle();
				// A tablet gets the tab key and list row id for the main activity to select the
				// item, while a phone gets the whole item as a Parcelable for FileViewActivity.
				if (FilrMainActivity.isTablet(activity))
				{
				    long rowID = parent.getItemIdAtPosition(position);
	                bundle.putString("SELECT_TAB", FileSection.getKeyName(fileSpace));
	                bundle.putLong("RECENTS_ID", rowID);
				    
                    FilrHomePagerActivity.startActivityIfSignedIn(activity, bundle, FilrMainActivity.class);
				}
				else
				{
					bundle.putParcelable("ITEM", item);
					FilrHomePagerActivity.startActivityIfSignedIn(activity, bundle, FileViewActivity.class);
				}
				// Opening any shared-with-me item counts as seeing the new shares, so the badge
				// and stored count are reset.
				if (fileSpace == FileSection.SHARED_WITH_ME)
				    clearBadge();
			}
		}
	}

	private Context context;
	private ListView recentsList;
	private FileSection fileSpace;

	public FilrRecentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	private void setSpaceIconAndTitle(ImageView imageView, TextView title)
	{
		// UNKNOWN gets no icon or title; both views are hidden but keep their space in the layout.
		switch (fileSpace)
		{
		case NET_FOLDERS:
			IconCache.setIconResource(imageView, R.drawable.ic_netfolder);
			title.setText(R.string.file_space_net_folders);
			break;
		case PUBLIC:
			IconCache.setIconResource(imageView, R.drawable.ic_public);
			title.setText(R.string.file_space_public);
			break;
		case SHARED_WITH_ME:
			IconCache.setIconResource(imageView, R.drawable.ic_shared);
			title.setText(R.string.file_space_shared_with_me);
			break;
		case SHARED_BY_ME:
			IconCache.setIconResource(imageView, R.drawable.ic_sharedbyme);
			title.setText(R.string.file_space_shared_by_me);
			break;
            case UNKNOWN:
                imageView.setVisibility(View.INVISIBLE);
                title.setVisibility(View.INVISIBLE);
                break;
		}
	}

	@SuppressWarnings("deprecation")
	public void updateBadge()
	{
		// The count is read fresh from the database each call, so a count of 3 shows "3" and a
		// count of 0 hides the badge.
		if ((badgeView != null) && (fileSpace == FileSection.SHARED_WITH_ME))
		{
			int count = FilrDatabaseHelper.getNewSharesCount(context);
			if (count == 0)
			{
				badgeView.setVisibility(GONE);
			}
			else
			{
				badgeView.setVisibility(VISIBLE);
				badgeView.setText(Integer.toString(count));
			}
		}
		else
		{
			badgeView.setVisibility(ImageView.GONE);
		}
	}

	public void setRecentItems(Cursor cursor)
    {
        // The adapter exists only after setup, and changeCursor swaps in the new cursor for the
        // list rows.
        adapter.changeCursor(cursor);
	}

	public void setup(FilrHomePagerActivity activity, FileSection fileSpace)
	{
		this.fileSpace = fileSpace;

		Resources resources = getResources();
		assert (resources != null);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null)
		{
			inflater.inflate(R.layout.recents_view, this);
		}

		recentsList = (ListView)findViewById(R.id.recents_list);
        // The adapter starts with no cursor, so the list stays empty until setRecentItems supplies
        // one.
        adapter = new ListCursorAdapter(context, null, 1);
		recentsList.setAdapter(adapter);
		recentsList.setOnItemClickListener(new RecentItemClickListener(activity, fileSpace));

		ImageView imageView = (ImageView) findViewById(R.id.recents_imageView);
		TextView collectionTitleView = (TextView) findViewById(R.id.recents_collection_title_View);
		setSpaceIconAndTitle(imageView, collectionTitleView);
		// For UNKNOWN the recents heading is hidden as well, matching the hidden icon and title.
		if (fileSpace == FileSection.UNKNOWN) {
	        TextView recentsTitle = (TextView)findViewById(R.id.recents_title_view);
	        recentsTitle.setVisibility(View.INVISIBLE);
		}
		imageView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				bundle.clear();
				bundle.putString("SELECT_TAB", FileSection.getKeyName(fileSpace));
				FilrHomePagerActivity.startActivityIfSignedIn(context, bundle, FilrMainActivity.class);
			}
		});
		// Dim the icon while it is pressed
		imageView.setOnTouchListener(new OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent evt)
			{
				switch (evt.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// Alpha 135 of 255 dims the icon while pressed and 255 restores it; returning
					// false lets the click listener still receive the tap.
					imageView.setAlpha(135);
					break;
				case MotionEvent.ACTION_UP:
					imageView.setAlpha(255);
					break;
				}
				return false;
			}
		});

		badgeView = (TextView) findViewById(R.id.badgeView);
		updateBadge();
	}

	public void clearBadge()
	{
		if (badgeView != null)
		{
			// The stored count goes to zero along with the view, so a later updateBadge keeps the
			// badge hidden until new shares raise the count.
			FilrDatabaseHelper.setNewSharesCount(context, 0);
			badgeView.setVisibility(GONE);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		return super.onSaveInstanceState();
	}
}
