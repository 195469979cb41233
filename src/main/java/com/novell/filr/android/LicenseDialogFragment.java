package com.novell.filr.android;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.novell.filr.android.util.FilrUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class to show a license agreement dialog.
 */
public class LicenseDialogFragment extends SherlockDialogFragment {

	public interface LicenseAcceptListener {
		public void launchCameraUpload();
		public void unregisterStatusReceiver();
	}

	/**
	 * Shows the EULA dialog.  The activity must implement LicenseAcceptListener to
	 * be notified when the user accepts the EULA
	 *
	 * @param activity the calling activity
	 */
	public static void showIfNotAccepted( SherlockFragmentActivity activity ) {
		// Checked up front so the later casts to LicenseAcceptListener in this class hold.
		if(  activity instanceof LicenseAcceptListener == false ) {
			throw new IllegalStateException( "Activity calling this must be an AcceptListener" );
		} else {
			SharedPreferences preferences = activity.getSharedPreferences( "eula_prefs", Context.MODE_PRIVATE );
			// Until the user accepts, the dialog appears on every call. After that, camera upload
			// starts directly.
			if( preferences.getBoolean( "eula_key", false ) == false ) {
				showLicense( activity );
			} else {
				// We are sure there is a listener because we tested that above
				LicenseAcceptListener listener = ( LicenseAcceptListener)activity;
				listener.launchCameraUpload();
			}
		}
	}


	/**
	 * Shows the EULA.
	 *
	 * @param activity calling activity
	 */
	private static void showLicense( SherlockFragmentActivity activity ) {
		// First we dismiss any lingering previous instance
		LicenseDialogFragment prev = (LicenseDialogFragment)activity.getSupportFragmentManager().findFragmentByTag( "LicenseFrag" );
		// Dismisses a previous dialog still showing under the same tag so that two never stack.
		if( prev != null && prev.isRemoving() == false ) {
			prev.dismiss();
		}
		LicenseDialogFragment frag = new LicenseDialogFragment();
		frag.show( activity.getSupportFragmentManager(), "LicenseFrag" );
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		InputStream in = null;
		final Context ctx = getActivity();
		final Dialog dialog = new Dialog( ctx );
		// requestFeature has to come before setContentView below; Android rejects it afterwards.
		dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
		// Not cancelable, so the dialog closes only through Accept or Decline.
		dialog.setCancelable( false );
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

		// construct a screen as a view to display in the dialog
		DialogFrameLayout dialogFrameLayout = new DialogFrameLayout(ctx, null);
		FrameLayout contentFrameLayout = (FrameLayout)dialogFrameLayout.findViewById( R.id.dialogContentView );

		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View layout = inflater.inflate( R.layout.eula_dialog, null );
		assert layout != null;
		contentFrameLayout.addView( layout );
		dialog.setContentView( dialogFrameLayout );

		// dialog title
		TextView tv = ( TextView )dialog.findViewById( R.id.dialogTitle );
		tv.setText( ctx.getResources().getString( R.string.license_agreement ) );

		TextView eulaText = ( TextView )dialog.findViewById( R.id.eulaText );

		// Read the raw license resource and display it in the text area
		String eula = "";
		try {
			in = ctx.getResources().openRawResource( R.raw.license );
			// The whole raw resource is read into one buffer sized by available(). If reading
			// fails, the dialog shows empty text.
			byte[] buffer = new byte[ in.available() ];
			in.read( buffer );

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write( buffer );
			baos.close();
			eula = baos.toString();
		} catch (IOException e) {
			Log.e( "LicenseDialog", "Failed to read license.", e );
		} finally {
			FilrUtils.closeQuietly( in );
		}
		eulaText.setText( eula );

		// Safe to cast because showIfNotAccepted required the activity to implement the listener.
		final LicenseAcceptListener listener = (LicenseAcceptListener)getActivity();

		final Button decline = ( Button )dialog.findViewById( R.id.negativeButton );
		decline.setText( R.string.license_decline );
		decline.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				dialog.dismiss();
				// Nothing is stored on decline, so the dialog appears again on the next check.
				listener.unregisterStatusReceiver();
			}

		});


		// "Accept" button
		final Button accept = ( Button )dialog.findViewById( R.id.positiveButton );
		accept.setText( R.string.license_accept );
		accept.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				dialog.dismiss();
				// Set the accepted flag in the SharedPreferences
				SharedPreferences.Editor editor = ctx.getSharedPreferences( "eula_prefs", Context.MODE_PRIVATE ).edit();
				editor.putBoolean( "eula_key", true );
				// commit writes synchronously, so the flag is saved before camera upload starts.
				editor.commit();
				listener.launchCameraUpload();
			}

		});
		dialog.setCancelable( false );

		return dialog;
	}
}
