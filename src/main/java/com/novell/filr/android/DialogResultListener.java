package com.novell.filr.android;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * This is a generic interface client senders can listen for.
 */
public interface DialogResultListener
{
	/**
	 * Called when user taps on the positive ("OK"/"YES"...) button.
	 * @param dialog The dialog being dismissed.
	 * @param sender The id of the sender.
	 */
	void onDialogPositive(SherlockDialogFragment dialog, int sender);
	/**
	 * Called when the user taps the negative ("Cancel"/"NO"...) button.
	 * @param dialog The dialog being dismissed.
	 * @param sender The id of the sender.
	 */
	void onDialogNegative(SherlockDialogFragment dialog, int sender);
}
