/*
 * Builds a non-cancelable alert dialog from values packed into the fragment arguments and reports
 * button presses to a DialogResultListener. The static factories store the icon, title and button
 * label resource ids, the message, and how to find the receiver. onCreateDialog reads these back
 * and resolves the listener by tag, then by id, and falls back to the hosting activity. It then
 * wires each button to that listener with the caller's dialog id, so one receiver can tell several
 * dialogs apart.
 */
package com.novell.filr.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class AlertDialogFragment extends SherlockDialogFragment {
	
	/**
	 * Resolved anew in each onCreateDialog call, so after recreation it points at the current
	 * receiver; package-private so subclasses set it too.
	 */
	DialogResultListener listener;
	
	public static AlertDialogFragment newInstance( int fragId, int dialogId, 
		int icon, int title, String message, 
		int positiveButtonLabel, int negativeButtonLabel ) {
		// Passing an empty tag makes onCreateDialog look the receiver up by fragId instead.
		return newInstance( fragId, "", dialogId, icon, title, message, 
			positiveButtonLabel, negativeButtonLabel );
	}
	
	public static AlertDialogFragment newInstance( int fragId, 
		String fragTag, int dialogId, int icon, int title, 
		String message, int positiveButtonLabel, 
		int negativeButtonLabel ) {
		AlertDialogFragment f = new AlertDialogFragment();
		f.setCancelable( false );

		Bundle args = new Bundle();
		args.putInt( "frag_id", fragId );
		args.putString( "frag_tag", fragTag );
		args.putInt( "title", title );
		args.putInt( "dialog_id", dialogId );
		args.putInt( "icon", icon );
		args.putString( "message", message );
		args.putInt( "positive_button", positiveButtonLabel );
		args.putInt( "negative_button", negativeButtonLabel );

		// Keeping everything in arguments lets the framework rebuild the same dialog after the
		// fragment is recreated.
		f.setArguments( args );

		return f;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		Bundle args = this.getArguments();
		int fragId = args.getInt( "frag_id" );
		int title = args.getInt( "title" );
		final int dialogId = args.getInt( "dialog_id" );
		String message = args.getString( "message" );
		int positiveButtonLabel = args.getInt( "positive_button" );
		int negativeButtonLabel = args.getInt( "negative_button" );
		int icon = args.getInt( "icon" );
		String fragTag = args.getString( "frag_tag" );
		Fragment targetFrag;
		
		if ( !TextUtils.isEmpty( fragTag ) ) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			targetFrag = fm.findFragmentByTag( fragTag );
		} else {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			targetFrag = fm.findFragmentById( fragId );
		}
		
		// Whatever is found must implement DialogResultListener or the cast throws
		// ClassCastException; when no fragment is found, the activity must implement it instead.
		if ( targetFrag != null ) {
			listener = (DialogResultListener) targetFrag;
		} else {
			listener = (DialogResultListener) getActivity();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() )
				.setMessage( message )
				.setPositiveButton( positiveButtonLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int id ) {
								listener.onDialogPositive( AlertDialogFragment.this, dialogId );
							}
						} );

		// A label id of 0 or less omits the negative button, and the title and icon below follow
		// the same rule; the positive button is always added.
		if ( negativeButtonLabel > 0 ) {
			builder.setNegativeButton( negativeButtonLabel, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, 
						int id ) {
						listener.onDialogNegative( AlertDialogFragment.this, dialogId );
					}
				} );
		}

		if ( title > 0 ) {
			builder.setTitle( title );
		}
		
		if ( icon > 0 ) {
			builder.setIcon( icon );
		}
		
		return builder.create();
	}

}
