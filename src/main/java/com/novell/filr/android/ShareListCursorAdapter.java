/*
 * Binds each share row of a cursor into a list item. A Share and a Contact are built from the same
 * row to pick the icon and name, and the row shows the share and expiration dates, access role,
 * reshare rights, note and sync-state icon. Rows whose state is DELETED or ERROR_DELETED are
 * greyed out. When highlighting is on, the row matching the selected share gets a highlight
 * background; when it is off, checked rows get it instead. Checkbox changes go to the item-checked
 * listener, with the position resolved through the list view given to setListView.
 */
package com.novell.filr.android;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.novell.filr.android.service.AvatarCache;
import com.novell.filr.android.service.Contact;
import com.novell.filr.android.service.PrincipalType;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.service.SyncState;
import com.novell.filr.android.util.DateHelper;

import java.util.Date;

public class ShareListCursorAdapter extends CursorAdapter
{
	/**
	 * The false flag turns off automatic requery. isRecipientView makes bindView take the
	 * principal type from the share's recipient type rather than from the contact.
	 */
	public ShareListCursorAdapter(Context context, Cursor c, boolean isRecipientView)
	{
		super(context, c, false);
		thumbnailCache = AvatarCache.getInstance(context.getApplicationContext());
		resources = context.getResources();

		this.recipientView = isRecipientView;
	}

	/**
	 * Falls back to the generic user drawable when the avatar cache has no bitmap for the id or
	 * the cached bitmap has a height of 0 or less.
	 */
	private void loadUserIcon(long userId, ImageView view)
	{
		Bitmap thumbnail = (Bitmap) thumbnailCache.get(userId);
		if( (thumbnail == null) || thumbnail.getHeight() <= 0 )
		{
			view.setImageDrawable( resources.getDrawable( R.drawable.ic_user ));
		}
		else
		{
			view.setImageBitmap(thumbnail);
		}
	}

	/**
	 * Reads the modified_state column, which must exist; getColumnIndexOrThrow throws if it is
	 * missing. Visibility is reset first because list rows are reused. SAVING swaps the icon for
	 * the spinner, and state codes not listed hide the icon.
	 */
	private void updateStateIcon(final ImageView imageView, final ProgressBar progressBar, Cursor cursor)
	{
		if (imageView != null)
		{
			int modifiedState = cursor.getInt(cursor.getColumnIndexOrThrow("modified_state"));
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);


			switch (SyncState.fromCode(modifiedState))
			{
				case ADDED:
					imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_state_flag_added));
					break;
				case MODIFIED:
					imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_state_flag_modified));
					break;
				case DELETED:
					imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_state_flag_deleted));
					break;
				case SAVED:
					imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_state_saved));
					break;
				case SAVING:
					imageView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					break;
				case ERROR:
				case ERROR_DELETED:
					imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_state_flag_error));
					break;
				default:
					imageView.setVisibility(View.GONE);
					break;
			}
		}
	}

	/**
	 * The base color is always applied before the disabled override, so a reused row never keeps
	 * the grey of a deleted entry it showed earlier.
	 */
	private void applyTextColor(TextView textView, SyncState modifiedState, int textColor)
	{
		textView.setTextColor(textColor);
		if ((modifiedState == SyncState.DELETED) || (modifiedState == SyncState.ERROR_DELETED))
		{
			textView.setTextColor(resources.getColor(R.color.file_details_text_disabled));
		}
	}

	/**
	 * The layout is inflated without a parent. The view holder is created lazily on the first
	 * bindView.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup group)
	{
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.file_details_user_item, null);

		return view;
	}

	/**
	 * Returns null for any position at or past the end. super.getItem moves the cursor to the
	 * position, and each call builds a new Share from that row.
	 */
	public Share getEntryAt(int position)
	{
		Share share = null;
		if(position > (getCount() -1))
			return share;
		else
		{
			Cursor cursor = (Cursor) super.getItem(position);
			share = new Share(cursor);
		}

		return share;
	}

	@Override
	public void bindView(final View view, Context context, final Cursor cursor)
	{
		final Share item = new Share(cursor);
		Contact c = new Contact(cursor);
		// Child view lookups are cached in a tag on the row, so only the first bind of a given
		// view runs findViewById.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null)
		{
			holder = new ViewHolder();

			holder.icon = (ImageView) view.findViewById(R.id.fileDetailsUserIcon);
			holder.nameText = (TextView) view.findViewById(R.id.fileDetailsUserNameText);
			holder.shareTimeText = (TextView) view.findViewById(R.id.fileDetailsUserShareTime);
			holder.expirationText = (TextView) view.findViewById(R.id.fileDetailsUserExpirationTime);
			holder.accessText = (TextView) view.findViewById(R.id.fileDetailsUserAccess);
			holder.reshareText = (TextView) view.findViewById(R.id.fileReshare);
			holder.noteText = (TextView)view.findViewById(R.id.fileDetailsUserNote);
			holder.modificationIcon = (ImageView) view.findViewById(R.id.shareModificationIcon);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.shareProgressBar);
			holder.checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
			view.setTag(holder);
		}

		// In recipient view the type comes from the share itself, otherwise from the contact
		// columns of the same row.
		final PrincipalType type = (recipientView == true) ? item.getRecipientType() : c.getType();
		final String iconText;
		switch (type)
		{
			case Group:
				holder.icon.setImageDrawable( resources.getDrawable( R.drawable.ic_group ));
				iconText = c.getDisplayName();
				break;
			case User:
				iconText = c.getDisplayName();
				loadUserIcon(c.getId(), holder.icon);
				break;
			// External users have no display name, so their shared-with email is shown instead.
			// Public and PublicLink rows show fixed strings.
			case ExternalUser:
				holder.icon.setImageDrawable( resources.getDrawable( R.drawable.ic_external_user ));
				iconText = item.getSharedWithEmail();
				break;
			case Public:
				holder.icon.setImageDrawable( resources.getDrawable( R.drawable.ic_public ));
				iconText = context.getResources().getString(R.string.public_users);
				break;
			case PublicLink:
				holder.icon.setImageDrawable( resources.getDrawable( R.drawable.ic_publiclink ));
				iconText = context.getResources().getString(R.string.filr_link);
				break;
			default:
				iconText = "";
				break;
		}
		holder.nameText.setText(iconText);

		applyTextColor(holder.nameText, item.getModifiedState(), resources.getColor(R.color.file_details_text));

		Date date = item.getShareDate();
		final String shareTime = resources.getString(R.string.file_property_shared_on, DateHelper.formatDisplayDate(context, date, true));
		holder.shareTimeText.setText(shareTime);
		applyTextColor(holder.shareTimeText, item.getModifiedState(), resources.getColor(R.color.file_details_text));

		// Stays empty when the role is not Contributor, Editor or Viewer, which leaves the access
		// line blank.
		String accessText = "";
		date = item.getExpirationDate();
		if (date != null)
		{
			final String displayExpirationDate = DateHelper.formatDisplayDate(context, date, true);
			String expirationText = "";
			// Past dates read as expired in red, future dates as expiring in the normal color. For
			// example, a date yesterday gives the file_property_expired string.
			if (DateHelper.isInPast(context, date))
			{
				expirationText = resources.getString(R.string.file_property_expired, displayExpirationDate);
				holder.expirationText.setTextColor(Color.RED);
			}
			else
			{
				expirationText = resources.getString(R.string.file_property_expires, displayExpirationDate);
				holder.expirationText.setTextColor(resources.getColor(R.color.file_details_text));
			}
			holder.expirationText.setVisibility(View.VISIBLE);
			holder.expirationText.setText(expirationText);

			// Runs after the red/normal choice so that a deleted share's expiration line is grey
			// even when it has expired.
			if ((item.getModifiedState() == SyncState.DELETED) || (item.getModifiedState() == SyncState.ERROR_DELETED))
			{
				holder.expirationText.setTextColor(resources.getColor(R.color.file_details_text_disabled));
			}
		}
		else
		{
			holder.expirationText.setVisibility(View.GONE);
		}

		switch(item.getRole())
		{
			case Contributor:
				accessText = resources.getString(R.string.file_property_access, resources.getString(R.string.contributor));
				break;
			case Editor:
				accessText = resources.getString(R.string.file_property_access, resources.getString(R.string.editor));
				break;
			case Viewer:
				accessText = resources.getString(R.string.file_property_access, resources.getString(R.string.viewer));
				break;
		}

		holder.accessText.setText(accessText);
		applyTextColor(holder.accessText, item.getModifiedState(), resources.getColor(R.color.file_details_text));

		// Builds a comma-separated list of reshare rights for non-public recipients. For example,
		// canShare plus canSharePublicLink gives "<internal>, <filr_link>" wrapped in
		// reshare_label. With no rights the line is hidden.
		if (item.getRecipientType() != PrincipalType.Public)
		{
			String reshareText = "";
			if (item.isCanShare())
			{
				reshareText = resources.getString(R.string.internal);
			}
			if (item.isCanShareExternal())
			{
				if (!reshareText.isEmpty())
				{
					reshareText += ", ";
				}
				reshareText += resources.getString(R.string.external);
			}
			if (item.isCanSharePublic())
			{
				if (!reshareText.isEmpty())
				{
					reshareText += ", ";
				}
				reshareText += resources.getString(R.string.public_users);
			}
			if (item.isCanSharePublicLink())
			{
				if (!reshareText.isEmpty())
				{
					reshareText += ", ";
				}
				reshareText += resources.getString(R.string.filr_link);
			}

			if (reshareText.isEmpty())
			{
				holder.reshareText.setVisibility(View.GONE);
			}
			else
			{
				holder.reshareText.setVisibility(View.VISIBLE);
				holder.reshareText.setText(resources.getString(R.string.reshare_label, reshareText));
				applyTextColor(holder.reshareText, item.getModifiedState(), resources.getColor(R.color.file_details_text));
			}
		}
		else
		{
			holder.reshareText.setVisibility(View.GONE);

		}

		String note = item.getNote();
		if(!TextUtils.isEmpty(note))
		{
			holder.noteText.setText(note);
			holder.noteText.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.noteText.setVisibility(View.GONE);
		}
		// The note uses a black base color rather than the details color, and is still greyed for
		// deleted states.
		applyTextColor(holder.noteText, item.getModifiedState(), resources.getColor(R.color.generic_black));

		updateStateIcon(holder.modificationIcon, holder.progressBar, cursor);

		// A new listener replaces the one from the row's previous bind. The position is looked up
		// when the event fires, so setListView must have been called if a checked listener is set.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (checkedListener != null)
					{
						int position = listView.getPositionForView(view);
						checkedListener.onItemChecked(view, position, isChecked);
					}
				}
			});

		// The background is cleared first because reused rows may carry a highlight from an
		// earlier item.
		view.setBackgroundResource(android.R.color.transparent);
		if (highlightSelection)
		{
			if (selectedEntry != null)
			{
				// User and Group rows match by shareWithId. Any Public row matches a Public
				// selection. External users match by email, ignoring case. Other recipient types
				// are never highlighted.
				switch (selectedEntry.getRecipientType())
				{
					case User:
					case Group:
						if (selectedEntry.getShareWithId() == item.getShareWithId())
						{
							view.setBackgroundResource(R.drawable.highlight);
						}
						break;
					case Public:
						if (item.getRecipientType() == PrincipalType.Public)
						{
							view.setBackgroundResource(R.drawable.highlight);
						}
						break;
					case ExternalUser:
						if (selectedEntry.getSharedWithEmail().equalsIgnoreCase(item.getSharedWithEmail()))
						{
							view.setBackgroundResource(R.drawable.highlight);
						}
						break;
				}
			}
		}
		else if(view instanceof Checkable)
		{
			if(((Checkable)view).isChecked())
				view.setBackgroundResource(R.drawable.highlight);
		}
	}

	public void setListView(ListView listView)
	{
		this.listView = listView;
	}

	public void setOnItemCheckedListener(OnItemCheckedListener checkedListener)
	{
		this.checkedListener = checkedListener;
	}

	public void setSelectedEntry(Share item)
	{
		selectedEntry = item;
	}

	void setHighlightSelection(boolean flag)
	{
		highlightSelection = flag;
	}

	/**
	 * Scans every row, building a Share for each, and returns the first index where entryId,
	 * shareById and shareWithId all match. It returns 0 when nothing matches, which cannot be told
	 * apart from a match on the first row.
	 */
	public int findPosition(Share item)
	{
		int position = 0;

		int count = getCount();
		for (int index = 0; index < count; index++)
		{
			Share entry = getEntryAt(index);
			if ((entry != null) && (item.getEntryId() == entry.getEntryId())
				 && (item.getShareById() == entry.getShareById()) && (item.getShareWithId() == entry.getShareWithId()))
			{
				position = index;
				break;
			}
		}

		return position;
	}

	public Share getSelectedEntry()
	{
		return selectedEntry;
	}

	class ViewHolder
	{
		ImageView icon;
		TextView nameText;
		TextView shareTimeText;
		TextView expirationText;
		TextView accessText;
		TextView noteText;
		ImageView modificationIcon;
		ProgressBar progressBar;
		CheckBox checkBox;
		TextView reshareText;
	}

	public interface OnItemCheckedListener
	{
		void onItemChecked(View view, int position, boolean isChecked);
	}

	private ListView listView;
	private OnItemCheckedListener checkedListener;
	/**
	 * Defaults to true, so selection highlighting is on until setHighlightSelection(false) is
	 * called.
	 */
	private boolean highlightSelection = true;
	private final Resources resources;
	private AvatarCache thumbnailCache;
	private Share selectedEntry;
	private boolean recipientView = true;
	
	/**
	 * Callers get a Share, or null past the end, rather than the positioned cursor.
	 */
	@Override
	public Object getItem(int position)
	{
		return getEntryAt(position);
	}

	/**
	 * Returns the row's _id column. It returns 0 when the cursor is null, the column is absent, or
	 * the position is out of range; the last case is logged.
	 */
	@Override
	public long getItemId(int position) 
	{
		long itemId = 0;
	    try
	    {
	        Cursor cursor = (Cursor) super.getItem(position);
	        if (cursor != null)
	        {
	            int index = cursor.getColumnIndex("_id");
	            if (index > -1)
	            {
	                itemId = cursor.getLong(index);
	            }
	        }
	    }
	    catch (CursorIndexOutOfBoundsException ioobE)
	    {
	        Log.e("ShareListCursorAdapter", "getItemId(): CursorIndexOutOfBoundsException caught", ioobE);
	    }

	    return itemId;
	}
}
