/*
 * Shows and manages the public link of one Filr item in a dialog-sized activity. onCreate binds
 * the views, loads the item from saved state or the launching intent, then refreshItemViews looks
 * up an existing PublicLink share in the local database and shows either the get-link row or the
 * link URLs, expiration and delete button. Creating a link saves a new share through
 * FilrRestService and SendLinkCallback shows the result. Changing the expiration goes through date
 * picker id 1 and saveShare, and removing the link goes through confirmation dialog id 22 and
 * deleteShare. The shareLink field is shared state read by every click listener and by the
 * callbacks.
 */
package com.novell.filr.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.PrincipalType;
import com.novell.filr.android.service.ServiceException2;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.service.ShareRole;
import com.novell.filr.android.service.TimeRelation;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.DateHelper;
import com.novell.filr.android.util.FileIconHelper;
import com.novell.filr.android.util.FilrUtils;
import com.novell.filr.android.util.PathUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provides a Filr Link dialog that can be displayed for an item in Filr.
 * 
 */
public class ShareLinkActivity extends BaseFilrActivity implements
		ChoiceDialogFragment.ChoiceListener, DialogResultListener {
	/**
	 * The item whose link is shown; restored from the "item" key of the saved state or the intent,
	 * and written back in onSaveInstanceState.
	 */
	private FilrItem item;
	private TextView fileNameText;
	private TextView filePathText;
	private ImageView fileTypeIcon;
	private Button positiveButton;
	private View deleteLinkButtonView;
	private View getFilrLinkLayout;
	private View viewFileLinkLayout;
	private TextView viewFileLink;
	private View downloadFileLinkLayout;
	private TextView downloadFileLink;
	/**
	 * Current PublicLink share, set by refreshItemViews and showShareLink and read by the copy,
	 * send, expiration and delete actions.
	 */
	private Share shareLink;
	private View expireDateLayout;

	private TextView expireDateText;
	/**
	 * Holds the "removing link" toast so the delete callback can cancel it when the request
	 * finishes.
	 */
	private Toast toast;

	/**
	 * Converts a width in dp to pixels and clamps it to the screen, e.g. 600 at density 2.0 gives
	 * 1200 px, which becomes 1080 on a 1080 px wide screen.
	 */
	private void setDialogWidth(int desiredWidth) {
		// Scale to current pixel density.
		float density = getResources().getDisplayMetrics().density;
		int dlgWidth = (int) (desiredWidth * density);

		// If our width exceeds the current screen width, then use that instead.
		Resources res = getResources();
		DisplayMetrics d = res.getDisplayMetrics();
		int screenWidth = d.widthPixels;
		if (screenWidth < dlgWidth) {
			dlgWidth = screenWidth;
		}

		getWindow().getAttributes().width = dlgWidth;
	}

	/**
	 * A days value of -1 means a fixed date was picked, so date is kept with type On; any other
	 * value ignores date and sets After, e.g. 7 gives seven days from now.
	 */
	private void applyExpiration(Share share, Date date, int days) {
		if (days == -1) {
			share.setExpirationDate(date);
			share.setExpireType(TimeRelation.On);
		} else {
			share.setExpirationDate(DateHelper.daysFromNow(days));
			share.setExpireType(TimeRelation.After);
		}
	}

	/**
	 * Builds the recipient text used in the save-failure message: the email for external users,
	 * fixed strings for link and public shares, and for users or groups the display_name row in
	 * the app contacts provider matching the share-with id.
	 */
	private static String describeRecipient(final Context context, Share share) {
		String recipientStr = "";

		switch (share.getRecipientType()) {
		case ExternalUser:
			recipientStr = share.getSharedWithEmail();
			break;
		case PublicLink:
			recipientStr = context.getString(R.string.filr_link);
			break;
		case Public:
			recipientStr = context.getString(R.string.public_users);
			break;
		case Group:
		case User:
			Uri uri = FilrDatabaseProvider.CONTACTS_URI;
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { "display_name" },
					"contact_id = ?",
					new String[] { String.valueOf(share.getShareWithId()) },
					null);
			// A null cursor or no matching row leaves the empty string as the result.
			if (cursor != null && cursor.moveToFirst()) {
				recipientStr = cursor.getString(0);
			}
			break;
		default:
			break;
		}

		return recipientStr;
	}

	/**
	 * Waits 500 ms on a Handler bound to the calling thread's looper before resetting the item's
	 * share-modified state, and skips the reset if the activity is finishing by then; a null item
	 * schedules nothing.
	 */
	private static void reloadItemDelayed(final FragmentActivity activity,
			final FilrItem item) {
		if (item != null) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (activity != null && !activity.isFinishing()) {
						FilrDatabaseHelper.resetShareModifiedState(activity,
								item);
					}
				}
			}, 500);
		}
	}

	/**
	 * Updates the views for this activity with the data of the item and its
	 * Filr Link.
	 */
	private void refreshItemViews() {
		// With a null item all views keep their layout defaults.
		if (item != null) {
			fileNameText.setText(item.getName());
			filePathText.setText(PathUtils.getEntryPath(this, item));

			if (!item.isFolder()) {
				FileIconHelper.setFileIcon(fileTypeIcon, item.getName(), false);
			} else {
				IconCache
						.setIconResource(fileTypeIcon, R.drawable.ic_folder);
			}

			// The link is read back from the local database, so after a delete the get-link layout
			// returns only once that share is gone from the database.
			shareLink = this.unregisterStatusReceiver();

			if (shareLink != null) {
				showShareLink(shareLink);
			} else {
				hideLinkViews();
			}
		}
	}

	private void configureWindow() {
		// Height wraps the content and the window is centred, so the activity appears as a
		// floating dialog.
		getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setGravity(Gravity.CENTER);
	}

	private void showRemoveLinkDialog() {
		// Dialog id 22 is the value onDialogPositive checks to start the delete.
		AlertDialogFragment adf = AlertDialogFragment.newInstance(-1,
				null,
				22,
				-1,
				R.string.remove_link,
				getString(R.string.remove_link_confirmation),
				R.string.remove,
				R.string.cancel);
		adf.show(getSupportFragmentManager(), "DELETE_LINK_DF");
	}

	/**
	 * Picks one of three texts: "never" with no date, the formatted date for type On or any date
	 * in the past (red when past), otherwise the remaining day count, e.g. an After link with 3
	 * days left uses the after_days plural with 3.
	 */
	private void updateExpireDateText() {
		expireDateText
				.setTextColor(BrandingUtil.getPropertyValueTextColor(this));

		Date date = shareLink.getExpirationDate();
		if (date != null) {
			boolean isPast = DateHelper.isInPast(this, date);
			if (shareLink.getExpireType() == TimeRelation.On || isPast) {
				String dateString = DateHelper.formatDisplayDateTime(this,
						date, true, false);
				if (isPast) {
					expireDateText.setTextColor(Color.RED);
				}
				expireDateText.setText(getResources().getString(R.string.on_date,
						dateString));
			} else {
				int days = DateHelper.daysUntil(date);
				expireDateText.setText(getResources().getQuantityString(
						R.plurals.after_days, days, days));
			}
		} else {
			expireDateText.setText(R.string.never);
		}
	}

	// Shows the Filr Link once it has been created
	public class SendLinkCallback extends TaskCallback<Share> {
		public SendLinkCallback(RetainedFragment host) {
			super(host);
		}

		@Override
		public void onError(int requestId, Throwable error) {
			FragmentActivity activity = getHost().getActivity();
			Toast.makeText(
					activity,
					activity.getString(R.string.failed_to_sendLink_no_code),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResult(Share share) {
			showShareLink(share);
		}
	}

	@Override
	public void onItemSelected(int id, int position) {
		// ignored.
	}

	@Override
	public void onItemsConfirmed(int id, ArrayList<ChoiceDialogFragment.ChoiceItem> items) {
		// ignored.
	}

	/**
	 * Id 1 matches the date picker opened from the expiration row; the text is updated before the
	 * server save, so it shows the new value even while the request runs.
	 */
	@Override
	public void onDateSelected(int id, Date date, int days) {
		switch (id) {
		case 1:
			applyExpiration(shareLink, date, days);
			updateExpireDateText();
			saveShare(item, shareLink);
			break;
		}
	}

	@Override
	public void onDialogPositive(SherlockDialogFragment dialog, int id) {
		// Only id 22, the remove-link confirmation, triggers work here.
		switch (id) {
		case 22:
			final TaskCallback<Void> callback = new TaskCallback<Void>(
					getFragment()) {
				// On success the views are rebuilt from the database, switching back to the
				// get-link layout when the share is gone.
				@Override
				public void onResult(Void v) {
					ShareLinkActivity.this.toast.cancel();
					refreshItemViews();
				}

				@Override
				public void onError(int requestId, Throwable e) {
					ShareLinkActivity.this.toast.cancel();
					Toast.makeText(getHost().getActivity(),
							R.string.failed_remove_link, Toast.LENGTH_SHORT)
							.show();
				}
			};
			// The toast is stored before deleteShare runs so that either callback can cancel it.
			toast = Toast.makeText(this, R.string.removing_link,
					Toast.LENGTH_LONG);
			toast.show();
			FilrRestService.deleteShare(this, shareLink, callback);
			break;
		default:
			Log.d("ShareLinkActivity",
					"Unknown dialog ID given to onPositiveClick");
		}
	}

	@Override
	public void onDialogNegative(SherlockDialogFragment dialog, int id) {
		// Nothing to do for now.
	}

	@Override
	public String getCallbackTag() {
		return this.getClass().getName() + "CallbackHandlerTag";
	}

	// Saves the given share of the item
	public void saveShare(FilrItem item, Share share) {
		Bundle extras = new Bundle();
		extras.putParcelable("item", item);
		extras.putParcelable("share", share);
		SaveShareCallback cb = new SaveShareCallback(getFragment());
		cb.setExtras(extras);
		FilrRestService.saveShareWithEmailNotify(this, item, share,
						false, false, cb);
	}

	/**
	 * Scans the item's shares from the local database and returns the first with recipient type
	 * PublicLink, or null; item must already be set.
	 */
	public Share unregisterStatusReceiver() {
		List<Share> shares = FilrDatabaseHelper.getSharesForEntry(this,
				item.getEntryId());
		for (Share existingShare : shares) {
			if (existingShare.getRecipientType() == PrincipalType.PublicLink) {
				return existingShare;
			}
		}
		return null;
	}

	/**
	 * No-link state: send disabled, expiration, delete and both URL rows hidden, and only the
	 * get-link row visible.
	 */
	public void hideLinkViews() {
		this.positiveButton.setEnabled(false);
		this.expireDateLayout.setVisibility(View.GONE);
		this.expireDateText.setEnabled(false);
		this.getFilrLinkLayout.setVisibility(View.VISIBLE);
		this.deleteLinkButtonView.setVisibility(View.GONE);
		this.downloadFileLinkLayout.setVisibility(View.GONE);
		this.viewFileLinkLayout.setVisibility(View.GONE);
	}

	/**
	 * A null share is ignored. Each URL row is made visible only when its URL is non-empty, and
	 * this method never hides a row again.
	 */
	public void showShareLink(Share share) {
		if (share != null) {
			this.shareLink = share;
			this.positiveButton.setEnabled(true);
			this.expireDateLayout.setVisibility(View.VISIBLE);
			this.expireDateText.setEnabled(true);
			updateExpireDateText();
			this.getFilrLinkLayout.setVisibility(View.GONE);
			this.deleteLinkButtonView.setVisibility(View.VISIBLE);

			String downloadLink = share.getDownloadLinkUrl();
			if (!TextUtils.isEmpty(downloadLink)) {
				this.downloadFileLinkLayout.setVisibility(View.VISIBLE);
				downloadFileLink.setText(downloadLink);
			}

			String viewLink = share.getViewLinkUrl();
			if (!TextUtils.isEmpty(viewLink)) {
				this.viewFileLinkLayout.setVisibility(View.VISIBLE);
				viewFileLink.setText(viewLink);
			}
		}
	}

	/**
	 * Builds a new Viewer share of type PublicLink for the item and saves it; SendLinkCallback
	 * then shows the created link or a failure toast.
	 */
	public void launchCameraUpload() {
		final Share share = new Share(this);
		share.setRecipientType(PrincipalType.PublicLink);
		share.setRole(ShareRole.Viewer);
		Bundle extras = new Bundle();
		extras.putParcelable("item", item);
		extras.putParcelable("share", share);
		// create a public link to the item
		SendLinkCallback cb = new SendLinkCallback(getFragment());
		cb.setExtras(extras);
		FilrRestService.saveShare(this, item, share, false, cb);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.share_link_activity, null);
		assert (layout != null);
        ActionBar actionBar = getSupportActionBar();
        // With an action bar the layout becomes the content directly; otherwise it is wrapped in a
        // DialogFrameLayout whose title is set and whose save button is hidden.
        if (actionBar != null) {
            setContentView(layout);
            actionBar.setBackgroundDrawable(BrandingUtil.getViewHeaderDrawable(this));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        } else {
            DialogFrameLayout dialog = new DialogFrameLayout(this, null, 600, 600);
            FrameLayout contentView = (FrameLayout) dialog.findViewById(R.id.dialogContentView);
            contentView.addView(layout);
            setContentView(dialog);
            TextView tv = (TextView) findViewById(R.id.dialogTitle);
            tv.setText(R.string.filr_link);
            View saveButton = dialog.findViewById(R.id.dialogSaveButton);
            saveButton.setVisibility(View.GONE);
        }
        fileNameText = (TextView) findViewById(R.id.file_name);
		filePathText = (TextView) findViewById(R.id.file_path);
		fileTypeIcon = (ImageView) findViewById(R.id.file_type_icon);
		viewFileLinkLayout = findViewById(R.id.viewFileLinkLayout);
		viewFileLink = (TextView) findViewById(R.id.viewFileLink);
		// The tap-to-copy listeners on both URLs are only installed when
		// FilrUtils.isHoneycombOrLater returns true.
		if (FilrUtils.isHoneycombOrLater()) {
			viewFileLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FilrUtils.copyToClipboard(ShareLinkActivity.this,
							getString(R.string.filr_link),
							shareLink.getViewLinkUrl(),
							getString(R.string.link_ready_to_paste));
				}
			});
		}
		downloadFileLinkLayout = findViewById(R.id.downloadFileLinkLayout);
		downloadFileLink = (TextView) findViewById(R.id.downloadFileLink);
		if (FilrUtils.isHoneycombOrLater()) {
			downloadFileLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FilrUtils.copyToClipboard(ShareLinkActivity.this,
							getString(R.string.filr_link),
							shareLink.getDownloadLinkUrl(),
							getString(R.string.link_ready_to_paste));
				}
			});
		}
        getFilrLinkLayout = findViewById(R.id.getFilrLinkLayout);
		View getFilrLinkTextView = findViewById(R.id.getFilrLinkTextView);
		getFilrLinkTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				launchCameraUpload();
			}
		});
		deleteLinkButtonView = findViewById(R.id.deleteLinkButton);
		deleteLinkButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRemoveLinkDialog();
			}
		});

        // Request permission for Android 6.0 and above
        boolean needsPermissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // On API 23 and later READ_CONTACTS is requested with request code 200 when it has not
        // been granted.
        if (needsPermissionCheck && checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 200);
		}

        // The send button stays disabled until showShareLink enables it for an existing link.
        positiveButton = (Button) findViewById(R.id.positiveButton);
        positiveButton.setText(R.string.send_link_using);
		positiveButton.setEnabled(false);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FilrMainActivity.sendFile(ShareLinkActivity.this, item,
						shareLink);
			}
		});
		expireDateLayout = findViewById(R.id.expireDateLayout);
		expireDateLayout.setVisibility(View.GONE);
		expireDateText = (TextView) findViewById(R.id.expireDateTextView);
		expireDateText
				.setTextColor(BrandingUtil.getPropertyValueTextColor(this));
		expireDateText.setEnabled(false);
		expireDateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// -1 tells the picker the link has no relative expiry; an After link passes its
				// remaining days, e.g. one expiring in 5 days passes 5, and a null date or type On
				// keeps -1.
				int currentDays = -1;
				if (shareLink.getExpirationDate() != null) {
					if (shareLink.getExpireType() == TimeRelation.After) {
						currentDays = DateHelper.daysUntil(shareLink
								.getExpirationDate());
					}
				}

				ChoiceDialogFragment dialog = ChoiceDialogFragment
						.newDatePickerInstance(1,
								-1, getCallbackTag(),
								-1,
								R.string.expires,
								shareLink.getExpirationDate(), currentDays);

				dialog.show(getSupportFragmentManager(), "PROPS_DF");
			}
		});


        // Restore the item after recreation
		if (savedInstanceState != null) {
			// Saved state takes priority, so the item survives recreation even if the intent extra
			// changed.
			item = (FilrItem) savedInstanceState
					.get("item");
		}

		// Otherwise take the item from the launching intent.
		if (item == null) {
			Intent intent = getIntent();
			item = intent.getParcelableExtra("item");
		}

		// Runs after the item is loaded so the first display already reflects any stored link.
		refreshItemViews();
		final Button negativeButton = (Button) layout
				.findViewById(R.id.negativeButton);
		negativeButton.setText(R.string.close);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Requests a 600 dp wide window, clamped to the screen by setDialogWidth.
		setDialogWidth(600);
		configureWindow();
	}

	@Override
	protected void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		// Stored under the same "item" key that onCreate reads back.
		save.putParcelable("item", item);
	}


	/**
	 * Static callback with no activity reference of its own; it reaches the activity through
	 * getHost and its data through the extras set by saveShare.
	 */
	private static class SaveShareCallback extends TaskCallback<Share> {
		public SaveShareCallback(RetainedFragment host) {
			super(host);
		}

		@Override
		public void onError(int requestId, Throwable error) {
			Bundle extras = getExtras();
			Share share = (Share) extras.getParcelable("share");

			String errorStr = "";

			// For BAD_INPUT or INVALID_EMAIL_ADDRESS errors the server's message is shown; every
			// other error, or an empty message, falls back to the generic text naming the
			// recipient.
			if (error != null) {
				if (error instanceof ServiceException2) {
					ServiceException2 e2 = (ServiceException2) error;
					if (e2.getErrorCode() == ServiceException2.ErrorCode.BAD_INPUT) {
						errorStr = e2.getErrorMessage();
					} else if (e2.getErrorCode() == ServiceException2.ErrorCode.INVALID_EMAIL_ADDRESS) {
						errorStr = e2.getErrorMessage();
					}
				}
			}

			if (TextUtils.isEmpty(errorStr)) {
				String recipientStr = describeRecipient(getHost()
						.getActivity(), share);
				Resources res = getHost().getResources();
				errorStr = res.getString(R.string.failed_to_save_share,
						recipientStr);
			}

			// The toast is shown only when the "share" extra is present.
			if (share != null) {
				Toast.makeText(getHost().getActivity(), errorStr,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onResult(Share result) {
			Bundle extras = getExtras();
			FilrItem item = extras.getParcelable("item");

			// Reset the modified state.
			reloadItemDelayed(getHost().getActivity(), item);
		}
	}

}
