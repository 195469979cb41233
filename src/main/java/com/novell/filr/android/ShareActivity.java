/*
 * Shows the share screen as a full activity whose action-bar Save item is enabled only while the
 * inherited setBusy reports unsaved share changes. Up and Back both route through onBackPressed,
 * so they reach the same confirmation whenever an item is loaded.
 */
package com.novell.filr.android;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.novell.filr.android.util.BrandingUtil;

/**
 * Full-screen share screen, started by FilrMainActivity.shareItem on screens smaller than
 * 600x600 dp. The action bar carries the Save action; Up and Back ask what to do with unsaved
 * share changes.
 */
public class ShareActivity extends DeviceCapabilities {
	/**
	 * The Save item's id, taken from the first id that Menu reserves for app items, so it cannot
	 * clash with android.R.id.home handled below.
	 */
	private static final int MENU_SAVE = Menu.FIRST;

	/**
	 * True while the item has share changes that have not reached the server.
	 */
	private boolean busy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(BrandingUtil.getViewHeaderDrawable(this));
		actionBar.setTitle(R.string.share);
		actionBar.setDisplayHomeAsUpEnabled(true);

		launchCameraUpload();
	}

	@Override
	void setBusy(boolean status) {
		busy = status;
		// Invalidating the menu makes the framework call onPrepareOptionsMenu again, which is how
		// the Save item's enabled state follows the new busy value.
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This relies on onCreateOptionsMenu having already added the item; Save is enabled while
		// busy is true and disabled when it is false.
		menu.findItem(MENU_SAVE).setEnabled(busy);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up is handled exactly like Back, so leaving through the action bar asks the same
		// question about unsaved shares.
		case android.R.id.home:
			onBackPressed();
			return true;
		case MENU_SAVE:
			saveCurrentShares();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Without an item there is nothing to save, and the screen just closes.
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
