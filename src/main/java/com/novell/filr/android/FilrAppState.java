/*
 * Process-wide singleton holding the site configuration, the server certificate, an admin
 * configuration and an active flag. Its policy checks merge the two configurations: the site
 * configuration sets the base value, and any value the admin configuration defines replaces it.
 * When neither configuration is present, the defaults are allowed, and security mode is Off.
 */
package com.novell.filr.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.novell.filr.android.service.SiteInfo;

import java.security.cert.X509Certificate;

public class FilrAppState {
	private SiteInfo config;
	private X509Certificate certificate;
	private AppConfig adminConfig;
	private boolean active = false;
	private static FilrAppState instance;
	
	private FilrAppState() {
	}
	
	public static synchronized FilrAppState getInstance() {
		if (instance == null)
			 instance = new FilrAppState();
		return instance;
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void configureKitKat(Context context) {
	}
	
	public synchronized void setConfig(Context context, SiteInfo config) {
		if (context != null && context.getResources().getBoolean(R.bool.atLeastKitKat)) {
			configureKitKat(context);
		}
		this.config = config;
	}
	
	 public void setAdminConfig(AppConfig adminConfig) {
		this.adminConfig = adminConfig;
	 }
	
	 public synchronized void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	
	public synchronized void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Example: the site policy allows the feature but the admin config defines a mode that denies
	 * it, so the result is false. If the admin mode is null, only the site policy counts, and a
	 * missing site config gives false.
	 */
	public boolean isFeatureAllowed(String feature) {
		boolean secConfigAllowed = config != null &&
							   	   config.getSharingPolicy().isAllowed(feature);
		// The admin config decides whenever it defines a mode.
		boolean useAdminConfig = adminConfig != null &&
								 adminConfig.getAppConfig().getMode() != null;
		return useAdminConfig ? adminConfig.getAppConfig().isAllowed(feature) : secConfigAllowed;
	}
	
	public synchronized SiteInfo getConfig() {
		return config;
	}
	
	public synchronized boolean isConfigured() {
		return (config != null);
 	}
	
	public synchronized X509Certificate getCertificate() {
		return certificate;
	}
	
	public synchronized boolean isActive() {
		return active;
	}
	
	public AppConfig getAdminConfig() {
		return adminConfig;
	}
	
	public boolean hasUserName() {
		return config != null && !TextUtils.isEmpty(config.getMyFilesUrl());
	}
	
	public boolean hasAccountName() {
		return config != null && !TextUtils.isEmpty(config.getPublicSharesUrl());
	}
	
	/**
	 * Example: the site config disallows cached content, giving false; an admin allowCopy of null
	 * keeps false, while TRUE turns it back to true.
	 */
	public boolean isDownloadAllowed() {
		boolean ret = true;
		
		if (config != null)
			ret = config.getAllowCachedContent();

		if (adminConfig != null) {
			Boolean flag = adminConfig.getAppConfig().getAllowCopy();
			if (flag != null)
				ret = flag;
		}

		return ret;
	}

	public boolean isScreenCaptureAllowed() {
		boolean ret = true;

		// SiteInfo keeps allow_screen_capture in the policy's email flag, the same flag read from
		// the admin config below; getAllowOpenInApps returns that flag.
		if (config != null)
			ret = config.getAllowOpenInApps();

		if (adminConfig != null) {
			Boolean flag = adminConfig.getAppConfig().getAllowEmail();
			if (flag != null)
				ret = flag;
		}

		return ret;
	}
	
	/**
	 * With neither config present the mode stays Off, so isSecurityOff reports true.
	 */
	public AccessSettings.AccessMode getSecurityMode() {
		AccessSettings.AccessMode ret = AccessSettings.AccessMode.Off;
		
		if (config != null)
			ret = config.getSharingPolicy().getMode();
		
		if (adminConfig != null) {
			AccessSettings.AccessMode flag = adminConfig.getAppConfig().getMode();
			if (flag != null)
				ret = flag;
		}
		
		return ret;
	}
	
	public boolean isSecurityOff() {

		return getSecurityMode() == AccessSettings.AccessMode.Off;
	}
}
