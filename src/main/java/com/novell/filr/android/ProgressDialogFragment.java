/*
 * Creates a progress dialog with a message and an optional title and icon read from the fragment
 * arguments; since it cannot be cancelled, the caller must dismiss it.
 */
package com.novell.filr.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ProgressDialogFragment extends SherlockDialogFragment
{
	public static ProgressDialogFragment newInstance( int icon, int title,
		String message )
	{
		ProgressDialogFragment f = new ProgressDialogFragment();

		Bundle args = new Bundle();
		args.putInt( "title", title );
		args.putInt( "icon", icon );
		args.putString( "message", message );

		f.setArguments( args );

		return f;
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		Bundle args = this.getArguments();
		int title = args.getInt( "title", -1 );
		String message = args.getString( "message" );
		int icon = args.getInt( "icon", -1 );

		ProgressDialog dlg = new ProgressDialog( getActivity() );
		
		// Only negative ids are skipped, unlike AlertDialogFragment, where 0 also means none; -1
		// is also the default when a key is absent.
		if( title > -1 )
		{
			dlg.setTitle( title );
		}
		
		if( icon > -1 )
		{
			dlg.setIcon( icon );
		}

		dlg.setMessage( message );
		// Neither the back key nor a touch outside the dialog closes it.
		dlg.setCancelable( false );
		dlg.setCanceledOnTouchOutside( false );

		return dlg;
	} 

}
