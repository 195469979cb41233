/*
 * Runs the Filr sign-in screen, where the user enters a server address, a user name and a
 * password. The fields are filled from saved preferences, from a saved Bundle after recreation, or
 * from an admin configuration loaded from app restrictions, which can also lock them. Each login
 * goes through FilrRestService.login4 with a static LoginCallback that is tied to a retained
 * fragment, so results reach whichever activity instance currently hosts that fragment. The
 * callback leads to one of several outcomes: success, which stores credentials, starts services
 * and finishes with result 1; a certificate dialog; the sign-in activity for a redirect, with
 * request code 9; a repeated login; or an error dialog. At startup, onResume shows the license
 * dialog, and acceptance leads to launchCameraUpload. That method either logs in automatically or
 * shows the what's-new dialog, whose positive button calls launchCameraUpload again.
 */
package com.novell.filr.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.CertificateChainException;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FilrAutoUploadService;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.NetworkMonitor;
import com.novell.filr.android.service.RetryAfterException;
import com.novell.filr.android.service.ServiceBase;
import com.novell.filr.android.service.ServiceException;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.service.SyncException;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.DownloadUtils;
import com.novell.filr.android.util.FilrUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;

/**
 * Alert dialog button presses arrive through DialogResultListener, keyed by dialog id, and license
 * acceptance arrives through LicenseAcceptListener.
 */
public class FilrLoginActivity extends BaseFilrActivity implements
		DialogResultListener,
		LicenseDialogFragment.LicenseAcceptListener {
	private static final String tag = "FilrLoginActivity";
	
	/**
	 * getFragment looks up the retained callback fragment by this tag, so a recreated activity
	 * reuses the same fragment instead of adding a second one.
	 */
	private static final String KEY_CALLBACK_HANDLER = "FilrLoginActivityCallbackHandlerFragment";
	/**
	 * isErrorDialogShowing, isConnectingDialogShowing and dismissConnectingDialog find dialogs
	 * only by these tags, so a dialog shown under another tag is invisible to them.
	 */
	private static final String ERROR_DIALOG_TAG = "error_dialog";
	private static final String CERT_DIALOG_TAG = "cert_dialog";
	private static final String CONNECTING_TAG = "CONNECTING_DF";
	private static final String WHATS_NEW_TAG = "whatsnewDialogTag";
	
	/**
	 * These Bundle keys are written in onSaveInstanceState and read in onCreate, so both places
	 * must use the same keys.
	 */
	private static final String USERNAME_KEY = "user_name_key";
	private static final String ADDRESS_KEY = "host_address_key";
	private static final String PASSWORD_KEY = "password_key";
	private static final String SAVE_PWD_KEY = "save_password_key";
	
	private EditText loginName;
	private EditText password;
	private EditText address;
	private Button loginBtn;
	private CheckBox savePasswordCheckBox;
	/**
	 * Set when onCreate receives a saved Bundle; launchCameraUpload then skips automatic login, so
	 * a rotation does not log in a second time.
	 */
	private boolean mRestoredState;
    /**
     * Set by every onActivityResult call and cleared only in onCreate; while it is true,
     * launchCameraUpload starts no automatic login.
     */
    private boolean mResultPending;
	
	/**
	 * Created lazily by getFragment; do not read this field directly, because it may still be
	 * null.
	 */
	private RetainedFragment mCallbackHandler;
    /**
     * True from onSaveInstanceState until the next onResume; LoginCallback reads it through
     * isStateSaved and ignores results while it is set, so no dialog or fragment transaction is
     * started after state is saved.
     */
    private boolean mStateSaved;

	// This is the version code of filr android app(version of filr app on the
	// device)
	private int versionCode;
	/**
	 * Set when the sign-in activity returns RESULT_FIRST_USER; onResume clears it and shows the
	 * error for code 5 at that point.
	 */
	private boolean mPendingError;

	/**
	 * Request code 9 is the value onActivityResult matches to read the FILR_URL extra. The intent
	 * carries only the redirect URL, the server URL and the user name.
	 */
	private void startAALogin(String filrUrl, String username, String password,
			String serverUrl, boolean savePassword, boolean auto) {
		Intent intent = new Intent(this, FilrAALoginActivity.class);
		intent.putExtra("REDIRECT_URL", filrUrl);
		intent.putExtra("SERVER_URL", serverUrl);
		intent.putExtra("USERNAME", username);
		startActivityForResult(intent, 9);
	}

	/**
	 * Checks run in a fixed order. Lost connectivity wins over every code, and a ServiceException
	 * wins over the response code. For example, a 401 with a live connection and a
	 * non-ServiceException cause shows the invalid-credentials text. The codes -403, -404 and 5
	 * each pick their own message, and anything else gets the generic connect-failed text.
	 */
	private void showLoginError(int responseCode, Throwable e) {
		String errorMsg;

		NetworkMonitor manager = NetworkMonitor.getInstance(this);
		if (!manager.isConnected()) {
			errorMsg = getResources().getString(R.string.error_no_connection);
		} else if (e instanceof ServiceException) {
			errorMsg = getResources().getString(R.string.not_filr);
		} else if (responseCode == 401) {
			errorMsg = getResources().getString(
					R.string.error_invalid_credentials);
		} else if (responseCode == -403) {
			errorMsg = getResources()
					.getString(R.string.mobile_access_disabled);
		} else if (responseCode == -404) {
			errorMsg = getResources().getString(
					R.string.rooted_device_access_disabled);
		} else if (responseCode == 5) {
			errorMsg = getResources().getString(
					R.string.error_oauth_server_not_reachable);
		} else {
			errorMsg = getResources().getString(R.string.error_connect_failed);
		}

		// The second argument matches the ids tested in onDialogPositive (1 for the certificate
		// dialog, 26 for what's new); 0 here matches neither, so pressing OK only closes the
		// dialog.
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(
				-1, 0, -1,
				R.string.mainpage_login_failed_label, errorMsg,
				R.string.ok, -1);

		dialog.show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
	}

	// Display popup for what is new info
	private void showWhatsNew() {
		// If the package lookup fails, versionCode keeps its earlier value (0 on a fresh
		// instance), so the dialog then appears only on a first launch.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		int oldVersionCode = FilrPreferences.getStoredVersion(FilrLoginActivity.this);
		boolean firstTime = FilrPreferences
				.isFirstLaunch(FilrLoginActivity.this);
		boolean isAppUpgrade = false;
		// For example, an installed versionCode of 42 with a stored value of 41 counts as an
		// upgrade and shows the dialog; a stored value of 42 does not.
		if (versionCode > oldVersionCode)
			isAppUpgrade = true;

		if ((firstTime || isAppUpgrade)) {
			StringBuilder text = new StringBuilder();
			// Reads the raw whatsnew resource line by line and re-adds the newline that readLine
			// strips; a read error keeps whatever text was read so far.
			InputStream csvFile = getApplicationContext().getResources()
					.openRawResource(R.raw.whatsnew);
			String line = "";
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					csvFile));
			try {
				line = buffer.readLine();
				while (line != null) {
					text.append(line);
					text.append("\n");
					line = buffer.readLine();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			SherlockDialogFragment dialog;
			// Dialog id 26 makes its positive button call launchCameraUpload through
			// onDialogPositive.
			dialog = AlertDialogFragment.newInstance(
					-1,
					26,
					R.drawable.filr_notification,
					R.string.what_is_new_label, text.toString(),
					R.string.ok, -1);

			dialog.show(getSupportFragmentManager(), WHATS_NEW_TAG);

			// Storing the first-launch flag and the current version after showing the dialog means
			// the next launchCameraUpload passes its version check and can log in automatically.
			FilrPreferences.setFirstLaunchDone(getApplicationContext());
			FilrPreferences.setVersion(FilrLoginActivity.this,
					versionCode);
		}
	}
	
	/**
	 * The auto-upload service is started only when the auto_upload_switch preference is on and the
	 * API level is N or higher; pending uploads are then queued. The caller, not this method,
	 * finishes the activity.
	 */
	private void startServicesAndHome() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean bAutoStart = prefs.getBoolean(
				"auto_upload_switch", false);

		if (bAutoStart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Intent serviceToStart = new Intent(this, FilrAutoUploadService.class);
			Log.e("Autoupload", "service started");
			startService(serviceToStart);
		}
		
		FilrHomePagerActivity.uploadPendingFiles(getApplicationContext());
	}

	// check if the connecting dialog is shown.
	private boolean isConnectingDialogShowing() {
		// A dialog that is being removed counts as not showing.
		ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
				.findFragmentByTag(CONNECTING_TAG);
		if (dialog == null || dialog.isRemoving()) {
			return false;
		}
		return true;
	}

	// dismiss the connecting dialog if it is shown.
	private void dismissConnectingDialog() {
		// An IllegalStateException from dismiss is swallowed, so failure and success paths can
		// call this at any time without crashing.
		try {
			ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
					.findFragmentByTag(CONNECTING_TAG);
			if (dialog != null && !dialog.isRemoving()) {
				dialog.dismiss();
			}
		} catch (IllegalStateException ise) {
		}
	}

	// Enable or disable login button depending on whether all fields are filled.
	private void updateLoginButtonState() {
		// Runs once from onCreate and again after every text change in any of the three fields.
		if (TextUtils.isEmpty(loginName.getText())
				|| TextUtils.isEmpty(password.getText())
				|| TextUtils.isEmpty(address.getText())) {
			loginBtn.setEnabled(false);
			FilrUtils.setDimmed(loginBtn, true);
		} else {
			loginBtn.setEnabled(true);
			FilrUtils.setDimmed(loginBtn, false);
		}
	}

	// Test whether an error or certificate dialog is shown.
	private boolean isErrorDialogShowing() {
		FragmentManager fm = getSupportFragmentManager();

		// Both tags are checked; showCertDialog and launchCameraUpload use this to avoid stacking
		// a second dialog and to hold off automatic login while one is open.
		AlertDialogFragment certDialog = (AlertDialogFragment) fm
				.findFragmentByTag(CERT_DIALOG_TAG);
		AlertDialogFragment errorDialog = (AlertDialogFragment) fm
				.findFragmentByTag(ERROR_DIALOG_TAG);
		if ((errorDialog != null && !errorDialog.isRemoving())  ||
		        (certDialog != null && !certDialog.isRemoving()))
			return true;
		return false;
	}

	/*
	 * Apply given admin config(if any) to fields and if exist only use the
	 * values in the app config file, and manage the text fields and checkbox
	 * according to the app config values.
	 */
	private boolean applyAppConfig() {
		// Uses the admin config cached in FilrAppState, or else loads one from restrictions and
		// caches it if loading succeeds. Returns true only when a config exists after this step.
		boolean m_appConfigExists = true;
		AppConfig appConfig = FilrAppState.getInstance().getAdminConfig();
		if (appConfig == null) {
			// Load config from RestrictionsManager

			appConfig = new AppConfig();
			boolean bConfigApplied = appConfig
					.loadFromRestrictions(getApplicationContext());
			if (!bConfigApplied) {
				appConfig = null;
				Log.d(tag, "App configurations are not applied to Filr");
			} else {
				// Set the application configuration info in to FilrAppState
				// class.
				FilrAppState.getInstance().setAdminConfig(appConfig);
				Log.d(tag, "App Configurations Updated ");
			}
		}
		boolean bServerStr = false;
		boolean bUserNameStr = false;
		boolean bPasswordStr = false;
		if (appConfig != null) {
			String str = FilrAppState.getInstance().getAdminConfig()
					.getServer();
			// A null or empty config value leaves the field's current text untouched, so saved or
			// typed values remain.
			if ((str != null) && (!str.isEmpty()))
                bServerStr = true;
	        if (bServerStr)
	            address.setText(FilrUtils.normalizeServerAddress(str));

			str = FilrAppState.getInstance().getAdminConfig().getUsername();
			if ((str != null) && (!str.isEmpty()))
                bUserNameStr = true;
	        if (bUserNameStr)
	            loginName.setText(str);

			str = FilrAppState.getInstance().getAdminConfig().getPassword();
			if ((str != null) && (!str.isEmpty()))
                bPasswordStr = true;
	        if (bPasswordStr)
				password.setText(str);

			boolean lockFlag = FilrAppState.getInstance().getAdminConfig()
					.isConfigLocked();

			// A field is disabled only when the config supplies a non-empty value for it and the
			// config is locked. For example, with a server set, no user name and the lock on, the
			// address is disabled but the user name stays editable.
			address.setEnabled((bServerStr ? !lockFlag : true));
			loginName.setEnabled((bUserNameStr ? !lockFlag : true));
			password.setEnabled((bPasswordStr ? !lockFlag : true));
			// A locked config password hides the save-password checkbox and unchecks it.
			if (bPasswordStr && lockFlag) {
				savePasswordCheckBox.setChecked(false);
				savePasswordCheckBox.setVisibility(View.GONE);
			}
		}
		else{
			// With no config, all three fields are re-enabled, which undoes locks from an earlier
			// config when reloadAppConfig runs.
			loginName.setEnabled(true);
			address.setEnabled(true);
			password.setEnabled(true);
			m_appConfigExists = false;
		}
		return m_appConfigExists;
	}

	@Override
	public synchronized RetainedFragment getFragment() {
		FragmentManager fm = getSupportFragmentManager();

		if (mCallbackHandler == null) {
			mCallbackHandler = (RetainedFragment) fm
					.findFragmentByTag(KEY_CALLBACK_HANDLER);
			if (mCallbackHandler == null) {
				mCallbackHandler = new RetainedFragment();
				fm.beginTransaction().add(mCallbackHandler, KEY_CALLBACK_HANDLER)
						.commit();
			}
		}
		return mCallbackHandler;
	}

	/*
	 * this callback would be called from login callback. responseCode: error
	 * code. e: throwable that its cause might be CertificateChainException.
	 */
	public void onLoginFailed(int responseCode, Throwable e) {
		// Shared by all failure paths. It dismisses the connecting dialog and re-enables the
		// button, and a 401 also clears the password field. CertificateChainException returns
		// without an error dialog, because the certificate dialog already covers that case,
		// including the cancel path from onDialogNegative.
		dismissConnectingDialog();
		loginBtn.setEnabled(true);
		if (responseCode == 401) {
			password.setText("");
		}
        if (e instanceof CertificateChainException) {
	        	return;
         }

        showLoginError(responseCode, e);
    }

	@Override
	public void onDialogPositive(SherlockDialogFragment dialog, int dialogId) {
		// On the certificate dialog, Continue stores the first certificate of the rejected chain
		// in FilrAppState and repeats the login with the current field values and the dialog's
		// auto flag.
		if (dialogId == 1) {
			CertificateChainException cause = (CertificateChainException) dialog
					.getArguments().getSerializable("cert_exception");
			boolean auto = dialog.getArguments().getBoolean("auto", false);
			if (cause != null) {
				X509Certificate[] certs = cause.getCertificates();
				FilrAppState.getInstance().setCertificate(certs[0]);
			}
			login(loginName.getText().toString(), password.getText().toString(),
					FilrUtils.ensureHttpsPrefix(address.getText().toString()),
					savePasswordCheckBox.isChecked(), auto);
            } else if (dialogId == 26) {
            	// Pressing OK on the what's-new dialog continues startup, which may now log in
            	// automatically.
            	launchCameraUpload();
            }
        }

	/**
	 * Called when the license is accepted, now or earlier, and continues the same startup path as
	 * the what's-new dialog.
	 */
	public void onLicenseAcceptedOrShown() {
		launchCameraUpload();
	}

	/**
	 * configLogin is true for automatic logins. For a manual login, credentials are saved, with
	 * the password kept only if the server allows cached passwords and the user asked to save it;
	 * otherwise an empty password is stored.
	 */
	public void onLoginSucceeded(SiteInfo si, String userName, String pwd,
			boolean savePassword, String serverUrl, boolean configLogin) {
		boolean allowCachedPassword = si.getAllowCachedPassword();
		if (!configLogin) {
			// store userName/pwd only after successful login.
			FilrPreferences.saveCredentials(this, userName,
					(allowCachedPassword && savePassword) ? pwd : "", serverUrl);
		} else {
            final String configPwd;
	            // configPwd is empty when there is no admin config or its password is null.
	            if (FilrAppState.getInstance().getAdminConfig() != null &&
	                            FilrAppState.getInstance().getAdminConfig().getPassword() != null)
	            	configPwd = FilrAppState.getInstance().getAdminConfig().getPassword();
	            else
	                configPwd = "";

	            // For an automatic login where the server forbids cached passwords and no config
	            // password exists, the password and config are dropped and the screen stays open
	            // without finishing.
	            if (allowCachedPassword == false
					&& (configPwd.equals(""))) {
				savePasswordCheckBox.setChecked(false);
				savePasswordCheckBox.setVisibility(View.GONE);
				password.setText("");

				// We need to clear the admin config object here, if there is a
				// valid server object and allowCachedCred == false, other than
				// in the case when both
				// server URL and password are configured
				FilrAppState.getInstance().setConfig(this, null);
                dismissConnectingDialog();
                loginBtn.setEnabled(true);
                return;
			}
        }

		// After a sign-out, stored data is cleared once and the flag is reset; an IOException
		// during clearing is ignored.
		if(FilrPreferences.isSignedOut(this))
		{
			// User was logged out from app. Clear all old data files
			try {
				FileManager.getInstance(getApplication()).clearStorage();
			} catch (IOException e) {
			}
			FilrPreferences.setSignedOut(getApplication(), false);
		}

		// The saved flag is the logical AND of the two values. For example, if the server allows
		// no caching and the box is checked, false is stored and a toast explains why.
		FilrPreferences.setSavePassword(this, allowCachedPassword && savePassword);
		if (!allowCachedPassword && savePassword) {
			Toast.makeText(this, R.string.save_password_disabled,
					Toast.LENGTH_SHORT).show();
		}
		FilrPreferences.setSavePasswordAllowed(this, allowCachedPassword);

		// When the server forbids screen capture, downloaded files and the file cache are deleted.
		if (!si.getAllowScreenCapture()) {

			DownloadUtils.deleteDownloadedFiles(getApplicationContext());

			try {
				FileManager mFileManager = FileManager.getInstance(this);
				mFileManager.clearCache();
			} catch (IOException e) {
			}
		}

		// A site with the mobile app disabled is reported as failure code -403, which shows the
		// mobile-access-disabled text when the device is connected.
		if (!si.getMobileAppEnabled()) {
			Log.d(tag,
					"Login succeeded even though mobile access is not allowed. "
							+ "Should not get here anymore");
			onLoginFailed(-403, null);
		} else {
			dismissConnectingDialog();
			loginBtn.setEnabled(true);
			startServicesAndHome();
			DownloadUtils.markStalledDownloadsFailed(getApplicationContext());
			// Result 1 tells the caller the login succeeded; cancelLogin uses 2.
			setResult(1);
			finish();
		}

	}

	/**
	 * The exception and the auto flag are stored in the dialog arguments so the button callbacks
	 * can read them back even after recreation. Nothing is shown if an error or certificate dialog
	 * is already up.
	 */
	protected void showCertDialog(CertificateChainException cause,
			String serverUrl, boolean auto) {
		dismissConnectingDialog();

		if (!isErrorDialogShowing()) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(
				-1, 1,
				-1, R.string.untrusted_cert,
				getString(R.string.could_not_verify_cert, serverUrl),
				R.string.str_continue, R.string.cancel);
		dialog.getArguments().putSerializable("cert_exception", cause);
		dialog.getArguments().putBoolean("auto", auto);

			dialog.show(getSupportFragmentManager(), CERT_DIALOG_TAG);

		}
	}

	/*
	 * This function executes in multiple scenarios like when user click on
	 * login button, continue on the cert error dialog or automatic login.
	 */
	public void login(final String user, final String pwd,
			final String server, final boolean savePassword, final boolean configLogin) {
		// below step is to disallow multiple clicks on login button.
		loginBtn.setEnabled(false);
		// The connecting dialog cannot be cancelled by the user; it closes on success, on failure
		// or when the certificate dialog appears.
		ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(
				-1, -1,
				getResources().getString(R.string.connecting));
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), CONNECTING_TAG);

		// The boolean passed is the inverse of configLogin. The callback is bound to the retained
		// fragment, so the result reaches the current activity instance.
		FilrRestService.login4(this, server, user, pwd,
				!configLogin, new LoginCallback(getFragment(), user, server,
						pwd, savePassword, configLogin));

	}

	/*
	 * Applies the app config and logs in automatically when the saved
	 * credentials allow it, otherwise shows the what's new info.
	 */
	@Override
	public void launchCameraUpload() {
		// Automatic login needs a device that is not wiped, a fresh start, no sign-out, no open
		// error dialog and three non-empty fields; failing any of these shows what's new. It then
		// also needs either an admin config or a saved account id equal to the database row for
		// this user and server, plus no pending result; otherwise nothing happens. For example,
		// saved id 7 with a lookup of 7 logs in.
		boolean appConfigExists = applyAppConfig();
		String server = FilrUtils.ensureHttpsPrefix(address.getText().toString());
		String user = loginName.getText().toString();
		String pwd = password.getText().toString();
		boolean userLoggedOut = FilrPreferences.isSignedOut(getApplicationContext());
		long savedAccountId = FilrPreferences.getAccountId(this);
		if (!FilrRestService.isDeviceWiped()) {
			if (!mRestoredState && !userLoggedOut && !isErrorDialogShowing()
					&& !TextUtils.isEmpty(server) && !TextUtils.isEmpty(user)
					&& !TextUtils.isEmpty(pwd)) {
				long accountId = FilrDatabaseHelper.findAccountRowId(this, user, server);
				if ((appConfigExists || savedAccountId != -1L && savedAccountId == accountId)
						&& !mResultPending) {
					try {
						versionCode = getPackageManager().getPackageInfo(
								getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// the what's new info is shown instead of logging in after a first launch or upgrade
					if (!FilrPreferences.isFirstLaunch(this)
							&& versionCode <= FilrPreferences.getStoredVersion(this)) {
						// Automatic login passes savePassword true and configLogin true, so
						// onLoginSucceeded takes its config branch.
						login(user, pwd, server, true, true);
					} else {
						showWhatsNew();
					}
				}
			} else {
				showWhatsNew();
			}
		}
	}

	@Override
	public void onDialogNegative(SherlockDialogFragment dialog, int dialogId) {
		// Cancel on the certificate dialog reports failure with the stored exception, which
		// onLoginFailed recognizes: it resets the UI but shows no error.
		if (dialogId == 1) {
			onLoginFailed(-1, (CertificateChainException) dialog.getArguments()
					.getSerializable("cert_exception"));
		}
	}

	/**
	 * Being static, LoginCallback holds no activity reference; it asks the retained fragment's
	 * host for the current activity each time, and it keeps the login inputs to pass back.
	 */
	public static class LoginCallback extends TaskCallback<Void> {
		private String username;
		private String serverUrl;
		private String password;
		private boolean savePassword;
		private boolean autoLogin;

		public LoginCallback(RetainedFragment fragment, String username,
				String serverUrl, String password, boolean savePassword, boolean auto) {
			super(fragment);
			this.username = username;
			this.serverUrl = serverUrl;
			this.password = password;
			this.savePassword = savePassword;
			this.autoLogin = auto;
		}

		@Override
		public void onResult(Void t) {
			// If there is no activity, or it is finishing, or its state has been saved, the result
			// is ignored and nothing else happens.
			FilrLoginActivity activity = (FilrLoginActivity) getHost()
					.getActivity();
			Log.d(tag, "Coming inside success ");
			if (activity == null) {
				return;
			} else if (activity.isFinishing()) {
				return;
			} else if (activity.isStateSaved()) {
				return;
			}

			// The site information comes from FilrAppState.getConfig, not from the callback
			// argument.
			activity.onLoginSucceeded(
					FilrAppState.getInstance().getConfig(), username, this.password,
					savePassword, serverUrl, autoLogin);

		}

		@Override
		public void onError(int responseCode, Throwable e) {
			// Same guard as onResult: failures arriving while no usable activity exists are
			// ignored.
			FilrLoginActivity activity = (FilrLoginActivity) getHost()
					.getActivity();
			Log.d(tag, "Coming inside error " + this.serverUrl);
			if (activity == null) {
				return;
			} else if (activity.isFinishing()) {
				return;
			} else if (activity.isStateSaved()) {
				return;
			}
			Log.e(tag, "Failed to login (" + responseCode + ").", e);
        	// Dispatch order matters. A certificate cause is checked first, then ServiceBase maps
        	// to -404, SyncException maps to -403, RetryAfterException is handled as a redirect,
        	// and anything else passes its code through.
        	if (e.getCause() instanceof CertificateChainException) {
        		activity.showCertDialog((CertificateChainException)e.getCause(), this.serverUrl, this.autoLogin);
        	} else if (e instanceof ServiceBase) {
                activity.onLoginFailed(-404, null);
            } else if (e instanceof SyncException) {
        		activity.onLoginFailed(-403, null);
        }
        	else if(e instanceof RetryAfterException) {
          	  
          	   RetryAfterException re = (RetryAfterException)e;
          	   String redirectedUrl = ((RetryAfterException)e).getLocation();
          	   Log.d(tag,"Redirection URL is "+redirectedUrl + " Url is "+this.serverUrl);
          	   // A 302 to a location outside the server URL starts the sign-in activity. A 200
          	   // whose location starts with the server URL retries the same login. Other
          	   // combinations are reported as a failed login.
          	   if (re.responseCode() == 302 && !(redirectedUrl.startsWith(this.serverUrl))) {
                     activity.startAALogin(((RetryAfterException)e).getLocation(), this.username, this.password, this.serverUrl, savePassword, this.autoLogin);
          	  
          	   } else if (redirectedUrl.startsWith(this.serverUrl) && re.responseCode() == 200) {
          		   activity.retryLogin(this.username, this.password, this.serverUrl, savePassword, this.autoLogin);
          	   } else {
          		   activity.onLoginFailed(responseCode, e);
          	   }
        	} else {
					activity.onLoginFailed(responseCode, e);
			}
		}
	}

	/*
	 * Logs in again without showing the connecting dialog.
	 */
	public void retryLogin(final String username, final String pwd,
			String serverUrl, final boolean savePassword, final boolean configLogin) {
		// Behaves like login but shows no connecting dialog, which is why only the button is
		// disabled here.
		loginBtn.setEnabled(false);
		
		FilrRestService.login4(FilrLoginActivity.this, serverUrl,
				username, pwd,
				!configLogin, new LoginCallback(getFragment(), username,
						serverUrl, pwd, savePassword, configLogin));
		}

	@Override
	protected IntentFilter createStatusFilter() {
		// The base class receives broadcasts matching this filter, which carries only the
		// new-config-applied action.
		return new IntentFilter("com.novell.filr.android.NEW_CONFIG_APPLIED");
	}

	@Override
	public void unregisterStatusReceiver() {
		// Overridden to cancel the login, which sets result 2 and finishes the activity.
		cancelLogin();
	}

	/**
	 * Sets the result as cancel and finishes the activity.
	 */
	public void cancelLogin() {
		// Result 2 lets the caller tell a cancel apart from a success, which uses result 1.
		setResult(2);
		finish();
	}

	// This method is called, when an Application Configuration is newly Loaded.
	protected void reloadAppConfig() {
			// Reapplies the config, replacing non-empty values and updating which fields are
			// locked.
			applyAppConfig();
	}

	protected boolean isStateSaved() {
		return mStateSaved;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result blocks automatic login for the rest of this activity instance.
        mResultPending = true;

        if(resultCode==Activity.RESULT_OK)
        {
        	mPendingError = false;
        	if(requestCode==9)
	        {
        		if(data!=null)
        		{
	        		String signUrl = data.getStringExtra("FILR_URL");
	        		String usernameL = loginName.getText().toString();
	        		String passwordL = password.getText().toString();
	        		String addressL = FilrUtils.ensureHttpsPrefix(address.getText().toString());
	        		boolean savePasswordL = savePasswordCheckBox.isChecked();
	        		// Replace the "state=" value with the server address.
	        		signUrl = signUrl.replaceFirst("state.*", "state="+addressL);
	        		Log.i(tag, "Before calling restServerLogin from onActivityResult : username "+usernameL+" password **** "+
	                		" server_url "+addressL+" filr_url "+signUrl+ " save pwd "+savePasswordL);

	        		// login4 receives the sign-in URL as its server, but the callback keeps the
	        		// typed address, so the saved credentials use the address. configLogin is
	        		// false here.
	        		FilrRestService.login4(FilrLoginActivity.this.getApplicationContext(), signUrl, usernameL,
	        				passwordL, true, (new LoginCallback(getFragment(), usernameL, addressL,
	        						passwordL, savePasswordL, false)));
        		}

	        }
        }
        else if (resultCode == Activity.RESULT_FIRST_USER) {
        	// The error is deferred to onResume, which shows it once the activity is visible
        	// again.
        	mPendingError = true;
        }
        else {
        	mPendingError = false;
        	// Cancelled results and any other codes go to the base class.
        	super.onActivityResult(requestCode, resultCode, data);
        }
   }

    @Override
	public void onBackPressed() {
    	// Back acts as cancel and finishes the activity with result 2.
    	cancelLogin();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check if it is phone or tablet
		int screenW = (int) (getResources().getDisplayMetrics().widthPixels / getResources()
				.getDisplayMetrics().density);
		int screenH = (int) (getResources().getDisplayMetrics().heightPixels / getResources()
				.getDisplayMetrics().density);

		boolean isTablet = (screenW >= 533)
				&& (screenH >= 533);

		if (isTablet) {
			setContentView(R.layout.login_wide);
		} else {
			setContentView(R.layout.login_phone);
		}

        // The header image view may not exist in a layout, hence the null check.
        ImageView imageView = (ImageView) this.findViewById(R.id.imageView1);
        if(imageView!=null)
        	imageView.setImageDrawable(BrandingUtil.getLoginHeader(this));

		loginName = (EditText) findViewById(R.id.loginName);
		password = (EditText) findViewById(R.id.password);
		address = (EditText) findViewById(R.id.address);
		savePasswordCheckBox = (CheckBox) findViewById(R.id.savePasswordCB);

		// read cached userName/pwd if there.
		String cachedServerUrl = FilrPreferences.getServerUrl(getApplicationContext());
		String userName = FilrPreferences.getUsername(getApplicationContext());
		String pwd = FilrPreferences.getPassword(getApplicationContext());
		// The box starts checked if a stored password exists; otherwise it follows the saved
		// preference.
		boolean isSavePasswordChecked = ((pwd != null && pwd.length() > 0)?true:FilrPreferences.isSavePassword(FilrLoginActivity.this));

		// A saved Bundle overrides the preferences, including a password that was typed but never
		// saved.
		if (savedInstanceState != null) {
			userName = savedInstanceState.getString(USERNAME_KEY);
			cachedServerUrl = savedInstanceState.getString(ADDRESS_KEY);
			isSavePasswordChecked = savedInstanceState
					.getBoolean(SAVE_PWD_KEY);
			pwd = savedInstanceState.getString(PASSWORD_KEY);
			mRestoredState = true;
		} else {
			mRestoredState = false;
		}

		loginName.setText(userName);
		address.setText(FilrUtils.normalizeServerAddress(cachedServerUrl));
		password.setText(pwd);

		// The checkbox is hidden whenever the last successful login reported that cached passwords
		// are not allowed.
		if (FilrPreferences.isSavePasswordAllowed(FilrLoginActivity.this)==false) {
			savePasswordCheckBox.setChecked(false);
			savePasswordCheckBox.setVisibility(View.GONE);
		} else {
			savePasswordCheckBox.setVisibility(View.VISIBLE);
			savePasswordCheckBox.setChecked(isSavePasswordChecked);
		}

		loginBtn = (Button) findViewById(R.id.loginButton);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			// Call the webservice function to Login into filr
			@Override
			public void onClick(View v) {
				loginBtn.setEnabled(false);
				String username = loginName.getText().toString();
				String pwd = password.getText().toString();
				String server_url = FilrUtils.ensureHttpsPrefix(address.getText()
						.toString());
				boolean savePassword = savePasswordCheckBox.isChecked();

				// Manual login: configLogin is false, so credentials are stored the manual way on
				// success.
				login(username, pwd, server_url, savePassword, false);
				loginBtn.setEnabled(true);
			}
		});
		
		
		savePasswordCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unchecking the box clears the stored password immediately; checking it stores
				// nothing until the next successful login.
				if (!savePasswordCheckBox.isChecked()) {
					// User unchecked save password, discard the cached password if it exists
					FilrPreferences.clearPassword(FilrLoginActivity.this);
					}
			}
		});

		// The button state is set before the watcher is attached, because the setText calls above
		// ran with no watcher present.
		updateLoginButtonState();
		TextWatcher tw = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				updateLoginButtonState();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};

		loginName.addTextChangedListener(tw);
		password.addTextChangedListener(tw);
		address.addTextChangedListener(tw);

        // If app is branded then show powered by logo
        Boolean isTablet1 = getResources().getBoolean(R.bool.app_branded);
        View poweredBy = (View) findViewById(R.id.poweredByView);
        if (isTablet1)
        	poweredBy.setVisibility(View.VISIBLE);
        else
        	poweredBy.setVisibility(View.GONE);
    	
        // Cleared at creation; onActivityResult, which runs after onCreate, may set them again.
        mResultPending = false;
        mPendingError = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Clearing this flag lets LoginCallback deliver results to this instance again.
        mStateSaved = false;

		// dismiss this dialog if it is shown. if it is canceled, the connect
		// activity will
		// collapse when reconnecting.
		if (isConnectingDialogShowing() == true) {
			if (FilrRestService.isDeviceWiped() == false) {
				dismissConnectingDialog();
			}
		}

		// check license has been accepted. if not, launch activity for
		// accepting license.
		// only check on non-configured app.
		if (FilrAppState.getInstance().getConfig() != null) {
			setResult(1);
			finish();
		} else {
			// An accepted license (now or earlier) calls launchCameraUpload; declining calls
			// unregisterStatusReceiver, which cancels the login.
			LicenseDialogFragment.showIfNotAccepted(this);
		}

		if (FilrUtils.isPlayBook()) {
			// keep the soft keyboard hidden.
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		// The deferred sign-in error is shown once, using code 5.
		if (mPendingError) {
			mPendingError = false;
			showLoginError(5, null);
		}
		
	}

	// Saving of state for device orientation events
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Callbacks see this flag and ignore results until the next onResume; the field values
        // saved below are read back in onCreate, which then sets mRestoredState.
        mStateSaved = true;

		outState.putBoolean(SAVE_PWD_KEY, savePasswordCheckBox.isChecked());
		outState.putString(USERNAME_KEY, loginName.getText().toString());
		outState.putString(ADDRESS_KEY, address.getText().toString());
		outState.putString(PASSWORD_KEY, password.getText().toString());
	}
}
