/*
 * Shows a dialog with one numeric text field and hands the entered integer back through the
 * DialogResultListener inherited from AlertDialogFragment. newNumberPicker packs the receiver
 * lookup, labels and hint into arguments. onCreateDialog resolves the listener the same way as its
 * parent, inflates the field, and keeps the positive button disabled until the text parses as an
 * int. On confirm the number is written into the arguments under result before onDialogPositive
 * runs, so the receiver can read it from the dialog fragment it is handed.
 */
package com.novell.filr.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class NumberPickerDialogFragment extends
		AlertDialogFragment {
	
	public static NumberPickerDialogFragment newNumberPicker( int fragId, 
		String fragTag, int dialogId, int icon, int title, 
		String hint, int positiveButtonLabel, 
		int negativeButtonLabel ) {
		
		// Unlike the parent's factory, setCancelable is not called here, so the dialog keeps the
		// default and can be dismissed without either button callback running.
		NumberPickerDialogFragment f = new NumberPickerDialogFragment();

		Bundle args = new Bundle();
		args.putInt( "frag_id", fragId );
		args.putString( "frag_tag", fragTag );
		args.putInt( "title", title );
		args.putInt( "dialog_id", dialogId );
		args.putInt( "icon", icon );
		// The hint takes the place of the parent's message; onCreateDialog sets no message.
		args.putString( "hint", hint );
		args.putInt( "positive_button", positiveButtonLabel );
		args.putInt( "negative_button", negativeButtonLabel );

		f.setArguments( args );

		return f;
	}
	
	/**
	 * Integer.parseInt decides: "42" gives true, while an empty string or "2147483648", one past
	 * Integer.MAX_VALUE, throws NumberFormatException and gives false.
	 */
	private static boolean isIntNumber( String text ) {
		try {
			Integer.parseInt( text );
			return true;
		} catch ( NumberFormatException e ) {
			return false;
		}
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		Bundle args = this.getArguments();
		int fragId = args.getInt( "frag_id" );
		int title = args.getInt( "title" );
		final int dialogId = args.getInt( "dialog_id" );
		String hint = args.getString( "hint" );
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
		
		Activity myActivity;
		
		// The inflater comes from the receiving fragment's activity when one is found, otherwise
		// from this fragment's own activity.
		if ( targetFrag != null ) {
			myActivity = targetFrag.getActivity();
			listener = (DialogResultListener) targetFrag;
		} else {
			listener = (DialogResultListener) getActivity();
			myActivity = getActivity();
		}

	    LayoutInflater inflater = myActivity.getLayoutInflater();
	    View view = inflater.inflate( R.layout.number_picker_basic, null );
	    final EditText numberEditText = (EditText) view.findViewById(
	    	R.id.numberEditText );
	    // TYPE_CLASS_NUMBER without the signed flag asks for a digits keyboard with no minus sign.
	    numberEditText.setInputType( android.text.InputType.TYPE_CLASS_NUMBER );
	    numberEditText.setHint( hint );

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() )
				.setView( view )
				.setPositiveButton( positiveButtonLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, 
								int id ) {
								// The result is stored before the callback so the listener sees
								// it. The button is only enabled when the field holds a number
								// that fits in an int.
								getArguments().putInt( "result", 
									Integer.valueOf( 
										numberEditText.getText().toString() ) );
								listener.onDialogPositive( 
									NumberPickerDialogFragment.this, 
									dialogId );
							}
						} );

		// As in the parent, a label id of 0 or less omits the negative button, and the title and
		// icon below follow the same rule.
		if ( negativeButtonLabel > 0 ) {
			builder.setNegativeButton( negativeButtonLabel, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, 
						int id ) {
						listener.onDialogNegative( 
							NumberPickerDialogFragment.this, 
							dialogId );
					}
				} );
		}
		
		if ( title > 0 ) {
			builder.setTitle( title );
		}

		if ( icon > 0 ) {
			builder.setIcon( icon );
		}

	    // AlertDialog.getButton returns null until the dialog is shown, which is why the disabling
	    // waits for the show listener instead of happening here.
	    final AlertDialog dialog = builder.create();

		// The positive button stays disabled until a number has been entered
		dialog.setOnShowListener( new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialogInterface) {
	            Button b = ( (AlertDialog) dialogInterface ).getButton( 
	            	AlertDialog.BUTTON_POSITIVE );
	            b.setEnabled( false );
	        }
	    } );

	    // Runs after each edit: typing 1 and 2 enables the button, deleting both digits disables
	    // it, and typing 3 enables it again.
	    numberEditText.addTextChangedListener( new TextWatcher() {
			@Override
			public void afterTextChanged( Editable editable ) {
				// A number that fits in an int enables the positive button; an empty field or a
				// number too large disables it again.
				dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled(
					isIntNumber( editable.toString() ) );
			}

			@Override
			public void beforeTextChanged( CharSequence text, int start,
					int count, int after ) {}

			@Override
			public void onTextChanged( CharSequence text, int start,
					int before, int count ) {}
	    } );
		
		return dialog;
	} 

}
