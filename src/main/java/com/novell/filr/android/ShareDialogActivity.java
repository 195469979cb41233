/*
 * Shows the share screen as a centred dialog window: its content is inflated into a
 * DialogFrameLayout and its save button runs saveCurrentShares. The inherited setBusy toggles that
 * button, so the button must exist before any setBusy call, and onCreate creates it before
 * launchCameraUpload. Back confirms when an item is loaded and otherwise just closes the dialog.
 */
package com.novell.filr.android;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Dialog form of the share screen, started by FilrMainActivity.shareItem on screens of at least
 * 600x600 dp. The content sits in a DialogFrameLayout whose save button saves the share changes;
 * Back asks what to do with unsaved ones.
 */
public class ShareDialogActivity extends DeviceCapabilities {
	private View saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content is added to the frame's dialogContentView child rather than to the root, so
		// the frame's own title and save button stay around it.
		DialogFrameLayout root = new DialogFrameLayout(this, null, 600, 600);
		FrameLayout contentView = (FrameLayout) root.findViewById(R.id.dialogContentView);
		contentView.addView(LayoutInflater.from(this).inflate(R.layout.share_dialog_activity, contentView, false));
		setContentView(root);

		TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
		dialogTitle.setText(R.string.share);

		saveButton = root.findViewById(R.id.dialogSaveButton);
		saveButton.setVisibility(View.VISIBLE);
		// The button starts disabled and is enabled only once setBusy(true) reports unsaved
		// changes.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCurrentShares();
			}
		});

		// The lists need a fixed window size: 600 by 600 dp, or less on a smaller screen.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example, at density 2.0 the size is 1200 px, so on a 1080x1920 px screen the window
		// becomes 1080 by 1200 px.
		int size = (int) (600 * metrics.density);
		getWindow().setLayout(Math.min(size, metrics.widthPixels), Math.min(size, metrics.heightPixels));
		getWindow().setGravity(Gravity.CENTER);

		launchCameraUpload();
	}

	/**
	 * The save button is enabled while the item has share changes that have not reached the
	 * server.
	 */
	@Override
	void setBusy(boolean status) {
		// This relies on onCreate having assigned saveButton, so setBusy must not run before
		// onCreate.
		saveButton.setEnabled(status);
	}

	/**
	 * Without an item there is nothing to save, and the dialog just closes.
	 */
	@Override
	public void onBackPressed() {
		if (currentItem != null) {
			confirmRemoveItem();
		} else {
			super.onBackPressed();
		}
	}
}
