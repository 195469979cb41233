/*
 * Shows a dialog-style screen that emails a link to a shared item. It shows the item's name, path
 * and icon, lets the user edit the share's note and expiration, and collects recipient addresses.
 * The item and share come from the intent extras "item" and "share", are replaced from saved state
 * when present, and are saved again in onSaveInstanceState. A NoteTextWatcher, attached only
 * between onResume and onPause, copies note edits into the share, and the date picker callback
 * rewrites its expiration. Send checks the recipient field, then sendEmailLink hands item, share
 * and addresses to FilrRestService.saveShareToEmails, and EmailSendCallback either finishes the
 * activity or shows a toast.
 */
package com.novell.filr.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.Contact;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.ServiceException2;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.service.TimeRelation;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.DateHelper;
import com.novell.filr.android.util.FileIconHelper;
import com.novell.filr.android.util.PathUtils;

import java.util.ArrayList;
import java.util.Date;

public class EmailLinkActivity extends BaseFilrActivity implements ChoiceDialogFragment.ChoiceListener, DialogResultListener
{
	/**
	 * Recipient entry field. Its inner text view is kept in nameInputView, and its collected
	 * addresses are what sendEmailLink sends.
	 */
	private ContactsEmailNameCompletionView recipientsView;
	/**
	 * The share being edited. The note watcher and the expiration picker change it in place, and
	 * it is sent exactly as it stands when send is pressed.
	 */
	public Share share;
	private FilrItem item;
	private TextView noteView;
	private View expireDateLayout;
	private TextView expireDateView;
	private TextView filePathView;
	private TextView fileNameView;
	private ImageView fileTypeIcon;

	private Button sendButton;

	private TextView nameInputView;

	/**
	 * Non-null only while resumed. updateNoteText detaches it around setText so that a
	 * programmatic change of the note text does not trigger it.
	 */
	private NoteTextWatcher noteWatcher;

	/**
	 * True if this device is running Marshmallow (API 23) or later.
	 */
	private final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	/*
	 * Set the dialog width to the smaller of desired width or screen width
	 */
	private void setDialogWidth(int desiredWidth)
	{
		// desiredWidth is in dp. For example, 600 dp at density 2.0 gives 1200 px, and on a 1080
		// px wide screen the window width becomes 1080.
		int widthInPixel = (int) (desiredWidth * getResources().getDisplayMetrics().density);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;

		desiredWidth = screenWidth >= widthInPixel ? widthInPixel : screenWidth;

		// Changes the window's current attributes object. setupDialogLayout, called right after,
		// sets height and gravity on the same object.
		getWindow().getAttributes().width = desiredWidth;
	}

	/**
	 * Builds the recipient label used in error messages. Users and groups get the display name
	 * from the local contacts provider, external users get their email, and link and public shares
	 * get a fixed string. Any other type, or a missing contact row, yields an empty string.
	 */
	private static String getShareDisplayName(Context context, Share share)
	{
		String displayName = "";
		switch (share.getRecipientType())
		{
			case Group:
			case User:
				Cursor cursor = context.getContentResolver()
					.query(FilrDatabaseProvider.CONTACTS_URI, new String[]
					{
						"display_name",
					}, "contact_id = ?", new String[]
					{
						String.valueOf(share.getShareWithId()),
					}, null);
				if (cursor != null && cursor.moveToFirst())
				{
					displayName = cursor.getString(0);
				}
				break;

			case ExternalUser:
				displayName = share.getSharedWithEmail();
				break;

			case PublicLink:
				displayName = context.getString(R.string.filr_link);
				break;
			case Public:
				displayName = context.getString(R.string.public_users);
				break;
		}

		return displayName;
	}
	
	/**
	 * For any other day count, the passed date is ignored and the expiration is recomputed from
	 * now. For example, dayCount 7 stores a date seven days ahead with an After relation.
	 */
	private void applyExpiration(Share share, Date date, int dayCount)
	{
		// A day count of -1 means an explicit expiration date was chosen
		if (dayCount == -1)
		{
			share.setExpirationDate(date);
			share.setExpireType(TimeRelation.On);
		}
		else
		{
			share.setExpirationDate(DateHelper.daysFromNow(dayCount));
			share.setExpireType(TimeRelation.After);
		}
	}
	
	@Override
	public void onDateSelected(int which, Date date, int dayCount)
	{
		// Only request code 1 is handled. That is the code setupExpireClick passes when it opens
		// the date picker.
		switch (which)
		{
			case 1:
				applyExpiration(share, date, dayCount);
				updateExpireText();
				break;
		}
	}

	@Override
	public void onItemsConfirmed(int which, ArrayList<ChoiceDialogFragment.ChoiceItem> selectedItems)
	{
		// No-op
	}

	@Override
	public void onItemSelected(int which, int position)
	{
		// No-op
	}

	/**
	 * The invalid address alert only informs; its OK button just closes it.
	 */
	@Override
	public void onDialogPositive(SherlockDialogFragment dialog, int sender)
	{
	}

	@Override
	public void onDialogNegative(SherlockDialogFragment dialog, int sender)
	{
	}
	
	/**
	 * Shows an alert with an OK button saying the email address is invalid. The send button calls
	 * it when the recipient text is empty, and nothing is sent in that case.
	 */
	private void launchCameraUpload()
	{
		AlertDialogFragment invalidEmailalert = AlertDialogFragment.newInstance(-1,
							13,
							-1,
							R.string.send_emailLink_title,
							getString(R.string.invalid_email_Address),
							R.string.ok,
							-1);

		invalidEmailalert.show(getSupportFragmentManager(), "alertDialog");
	}
	
	/**
	 * Resets the item's share-modified state in the local database 500 ms later, on the calling
	 * thread's looper. It still runs if the activity has finished by then, and null items are
	 * ignored.
	 */
	private static void openItemLater(final FragmentActivity activity, final FilrItem filrItem)
	{
		if (filrItem != null)
		{
			// Clear the share modified flag after a short delay.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (activity != null)
					{
						FilrDatabaseHelper.resetShareModifiedState(activity, filrItem);
					}
				}
			}, 500);
		}
	}
	
	/**
	 * Receives the outcome of saveShareToEmails. Being static, it reaches the activity only
	 * through its RetainedFragment host, and it reads the item and share from the extras that
	 * sendEmailLink set.
	 */
	private static class EmailSendCallback extends TaskCallback<Share>
	{
		public EmailSendCallback(RetainedFragment host)
		{
			super(host);
		}

		@Override
		public void onError(int errorId, Throwable error)
		{
			Share modifiedShare = (Share) getExtras().getParcelable("share");

			String message = "";
			if (error != null)
			{
				if (error instanceof ServiceException2)
				{
					ServiceException2 e1 = (ServiceException2) error;
					// Only BAD_INPUT and INVALID_EMAIL_ADDRESS errors supply their own text. Any
					// other error, or a null error, leaves the message empty so the fallback below
					// is used.
					if (e1.getErrorCode() == ServiceException2.ErrorCode.BAD_INPUT)
						message = e1.getErrorMessage();
					else if (e1.getErrorCode() == ServiceException2.ErrorCode.INVALID_EMAIL_ADDRESS)
						message = e1.getErrorMessage();
				}
			}

			if (TextUtils.isEmpty(message))
			{
				// The fallback names the recipient, for example a contact's display name or an
				// external address, inside the "failed to save share" text.
				String name = getShareDisplayName(getHost().getActivity(), modifiedShare);
				Resources res = getHost().getResources();
				message = res.getString(R.string.failed_to_save_share, name);
			}

			// No toast is shown when the extras carry no share.
			if (modifiedShare != null)
				Toast.makeText(getHost().getActivity(), message, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResult(Share result)
		{
			// On success, a delayed reset of the item's share-modified flag is scheduled, the
			// activity finishes, and a confirmation toast is shown, in that order.
			FilrItem originalItem = (FilrItem) getExtras().getParcelable("item");
			EmailLinkActivity.openItemLater(getHost().getActivity(), originalItem);
			getHost().getActivity().finish();
			Toast.makeText(getHost().getActivity(), R.string.email_sent, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the link to every address now in the recipient field. Both arguments go into the
	 * callback extras so onError and onResult can read them back.
	 */
	public void sendEmailLink(FilrItem originalItem, Share modifiedShare)
	{
		Bundle extras = new Bundle();
		extras.putParcelable("item", originalItem);
		extras.putParcelable("share", modifiedShare);

		// Use EmailSendCallback to surface the ServiceException2 error to UI.
		EmailSendCallback callback = new EmailSendCallback(getFragment());
		callback.setExtras(extras);

		FilrRestService.saveShareToEmails(this, originalItem, modifiedShare,
				recipientsView.getEmailAddresses(), true, callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View shareView = inflater.inflate(R.layout.email_link_activity, null);
		assert shareView != null;

		ActionBar actionBar = getSupportActionBar();
		// With an action bar the layout is shown directly. Without one, it is wrapped in a
		// DialogFrameLayout with its own title and its save button hidden, so the positive and
		// negative buttons remain the only actions.
		if (actionBar != null)
		{
			setContentView(shareView);

			actionBar.setBackgroundDrawable(BrandingUtil.getViewHeaderDrawable(this));
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		else
		{
			ViewGroup root = new DialogFrameLayout(this, null, 600, 600);
			FrameLayout contentView = (FrameLayout) root.findViewById(R.id.dialogContentView);
			contentView.addView(shareView);
			setContentView(root);
			
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
	        dialogTitle.setText(R.string.email_via_filr);
			
			View saveButton = root.findViewById(R.id.dialogSaveButton);
			saveButton.setVisibility(View.GONE);
		}

		filePathView = (TextView) shareView.findViewById(R.id.file_path);
		fileNameView = (TextView) shareView.findViewById(R.id.file_name);
		fileTypeIcon = (ImageView) shareView.findViewById(R.id.file_type_icon);
		
		// These views are looked up on the activity rather than on shareView. That works in both
		// branches above, because shareView is part of the content view in either case.
		noteView = (TextView) findViewById(R.id.noteTextView);
		expireDateLayout = findViewById(R.id.expireDateLayout);
		expireDateView = (TextView) findViewById(R.id.expireDateTextView);
		expireDateView.setTextColor(BrandingUtil.getPropertyValueTextColor(this));
		recipientsView = (ContactsEmailNameCompletionView) shareView.findViewById(R.id.nccView);

		// Local contact search stays off unless the device runs API 23 or later and READ_CONTACTS
		// is granted.
		recipientsView.setSearchLocalContacts( false );
		
		if( isMarshmallowOrLater )
		{
			if(checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) 
			{
				recipientsView.setSearchLocalContacts( true );
			}
		}
		
		recipientsView.init(new ShareNameCompletionView.RecipientSelectListener()
		{
			@Override
			public void onUserSelected(Contact contact)
			{
				// No-op
			}

			@Override
			public void onEmailSelected(String text)
			{
				// Selecting a typed email re-runs the send-button check, which enables send only
				// when the recipient text is not empty.
				unregisterStatusReceiver();
			}
		});
		
		recipientsView.setExternalAllowed(true);
		
		Intent intent = getIntent();
		if (intent != null)
		{
			share = intent.getParcelableExtra( "share" );
			item = intent.getParcelableExtra( "item" );
		}	
		
		// Saved state overrides the intent extras, so note and expiration edits survive
		// recreation.
		if ( savedInstanceState != null )
		{
			item = (FilrItem) savedInstanceState.get( "item" );
			share = (Share) savedInstanceState.get( "share" );
		}
		
		// Requires item to be non-null, because updateViews dereferences it directly.
		updateViews();
		
		sendButton = (Button)findViewById(R.id.positiveButton);
		sendButton.setText(R.string.send);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			private boolean isNameEntered()
			{
				// Only emptiness is checked here. Whether the address is valid is left to the
				// server, and EmailSendCallback reports its INVALID_EMAIL_ADDRESS error.
				boolean isNameEntered = true;
				if ( TextUtils.isEmpty( nameInputView.getText() ) )
				{
					launchCameraUpload();
					isNameEntered = false;
				}
				
				return isNameEntered;
			}
			
			@Override
			public void onClick( View v )
			{
				if( isNameEntered() )
				{
					sendEmailLink( item, share );
				}
			}
		});
		
		// Assigned after the click listener is installed. The listener reads it only at click
		// time, by which point it is set.
		nameInputView = (TextView) recipientsView.findViewById( R.id.nameAutoCompleteTextView );
		
		// Use contacts to autocomplete only if the contacts permission has been granted
    	if( this.isMarshmallowOrLater && checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED )
    	{
        	nameInputView.setHint(getResources().getString(R.string.email_completion_hint));		
    	}
    	// Email only completion - just a regular TextView
    	else
    	{
    		// Below API 23 this branch always runs, because isMarshmallowOrLater is false there.
    		nameInputView.setHint(getResources().getString(R.string.email_only_completion_hint));
    		// The send button starts enabled for email only completion
			sendButton.setEnabled(true);
    	}
		
		Button cancelButton = (Button) findViewById(R.id.negativeButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v )
			{
				EmailLinkActivity.this.finish();
			}
		});
		
		// Width is given in dp. setDialogWidth converts it to pixels and caps it at the screen
		// width.
		setDialogWidth(600);
		setupDialogLayout();
	}
	
	private void setupDialogLayout()
	{
		getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setGravity(Gravity.CENTER);
	}

	/**
	 * Fills the header with the name, the entry path, and either a type icon chosen from the file
	 * name or the folder icon. It then refreshes the note and expiration rows.
	 */
	private void updateViews()
	{
		fileNameView.setText(item.getName());
		String filePath = PathUtils.getEntryPath(this, item);
		filePathView.setText(filePath);
		
		if (!item.isFolder())
		{
			FileIconHelper.setFileIcon(fileTypeIcon, item.getName(), false);
		}
		else
		{
			IconCache.setIconResource(fileTypeIcon, R.drawable.ic_folder);
		}

		updateNoteText();
		setupExpireClick();
		updateExpireText();
	}
	
	private void updateNoteText()
	{
		// With no share, the note field is cleared.
		String note = "";
		if (share != null)
			note = share.getNote();

		if (noteWatcher != null)
			noteView.removeTextChangedListener(noteWatcher);

		noteView.setText(note);

		if (noteWatcher != null)
			noteView.addTextChangedListener(noteWatcher);
	}
	
	private void setupExpireClick()
	{
		// Opens a date picker with request code 1, which onDateSelected answers.
		expireDateLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.i("EmailLinkActivity", "OnClick expireDateLayout called.......");
				if (share != null)
				{
					// A relative (After) expiration presets the picker to its remaining days. An
					// explicit date, or no date, passes -1, the same value onDateSelected treats
					// as an explicit date.
					int dayCount = -1;
					if (share.getExpirationDate() != null && share.getExpireType() == TimeRelation.After)
						dayCount = DateHelper.daysUntil(share.getExpirationDate());

					ChoiceDialogFragment df = ChoiceDialogFragment.newDatePickerInstance(
						1,
						-1,
						getCallbackTag(),
						-1,
						R.string.expires,
						share.getExpirationDate(),
						dayCount);
					df.show(getSupportFragmentManager(), "PROPS_DF");
				}
			}
		});
	}
	
	/**
	 * Requires a non-null share. No date shows "never". An On date, or any date already past, is
	 * shown formatted, in red when it is past. A future After date shows remaining days, for
	 * example three days ahead uses the plural text for 3.
	 */
	private void updateExpireText()
	{
		// Set the property value color:
		expireDateView.setTextColor(BrandingUtil.getPropertyValueTextColor(this));

		Date expireDate = share.getExpirationDate();
		if (expireDate != null)
		{
			boolean isExpired = DateHelper.isInPast(this, expireDate);
			if (share.getExpireType() == TimeRelation.On || isExpired)
			{
				String formatteDate = DateHelper.formatDisplayDateTime(this, expireDate, true, false);
				if (isExpired)
				{
					// Display expiration in red:
					expireDateView.setTextColor(Color.RED);
				}
				expireDateView.setText(getResources().getString(R.string.on_date, formatteDate));
			}
			else
			{
				int dayCount = DateHelper.daysUntil(expireDate);
				expireDateView.setText(getResources().getQuantityString(R.plurals.after_days, dayCount, dayCount));
			}
		}
		else
		{
			expireDateView.setText(R.string.never);
		}
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with onResume, which creates a fresh watcher, so at most one watcher is attached
		// at a time.
		noteView.removeTextChangedListener(noteWatcher);
		noteWatcher = null;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		noteWatcher = new NoteTextWatcher();
		noteView.addTextChangedListener(noteWatcher);

		// On API 23 and later with contacts granted, the send button is re-evaluated from the
		// recipient text on each resume. Otherwise it keeps its current state.
		if (isMarshmallowOrLater)
		{
			// true if contacts has been granted
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
			{
				// Refresh the send button state
				unregisterStatusReceiver();
			}
		}
	}
	
	/**
	 * Enable the send button only when a recipient has been entered
	 */
	private void unregisterStatusReceiver()
	{
		// Disable the send button
		sendButton.setEnabled(false);
		// Re-enable it when the recipient input is not empty
		if ( ! TextUtils.isEmpty( nameInputView.getText().toString() ) )
		{
			sendButton.setEnabled( true );
		}
	}


	/**
	 * Copies every completed edit of the note field into the activity's current share. It does
	 * nothing while share is null.
	 */
	class NoteTextWatcher implements TextWatcher
	{
		public NoteTextWatcher()
		{
		}

		public void afterTextChanged(Editable s)
		{
			if (share != null)
			{
				String newNote = s.toString();
				share.setNote(newNote);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState( outState );
		outState.putParcelable( "item", this.item );
		// Saving the edited share lets onCreate restore the note and expiration changes.
		outState.putParcelable( "share", this.share );
	}
}
