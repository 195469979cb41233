/*
 * Decides whether a feature is available on the connected site by reading the appliance version
 * from the site's branding info. When there is no config, no branding or an empty version string,
 * every feature reports false.
 */
package com.novell.filr.android;

import android.text.TextUtils;

import com.novell.filr.android.service.ReleaseInfo;
import com.novell.filr.android.service.SiteInfo;

public enum FeatureSupport
{
	Sharing,
	CopyMove,
	SendLink,
	ServerDeviceList,
	SyncFile,
	DownloadFolders,
	;

	/**
	 * Compares dotted numeric versions part by part and returns the sign of minimumVersion minus
	 * serverVersion. For example, minimumVersion "1.2.0" against serverVersion "1.1.0" stops at
	 * the second part, compares 2 with 1, and returns 1. A part that is not a number throws
	 * NumberFormatException.
	 */
	private static int compareVersions(String serverVersion, String minimumVersion)
	{
		final String[] minDigits = minimumVersion.split("\\.");
		final String[] serverDigits = serverVersion.split("\\.");
		int idx;
		for (idx = 0; idx < minDigits.length && idx < serverDigits.length
			&& minDigits[idx].equals(serverDigits[idx]); idx++)
		{
		}
		if (idx < minDigits.length && idx < serverDigits.length)
		{
			return Integer.signum(Integer.valueOf(minDigits[idx]).compareTo(Integer.valueOf(serverDigits[idx])));
		}
		return Integer.signum(minDigits.length - serverDigits.length);
	}


	public static boolean isSupported(FeatureSupport feature)
	{
		boolean supported = false;
		SiteInfo config = FilrAppState.getInstance().getConfig();
		if (config != null)
		{
			ReleaseInfo info = config.getBranding();
			if (info != null)
			{
				String siteVersion = info.getApplianceVersion();
				if (TextUtils.isEmpty(siteVersion))
				{
					supported = false;    //No version, nothing is supported.
				}
				else
				{
					switch (feature)
					{
						// Sharing is turned off only when the version is exactly "1.0.0". Any
						// other non-empty string enables it.
						case Sharing:
							if("1.0.0".equals(siteVersion))
								supported = false;
							else
							supported = true;
							break;
						case CopyMove:
						case SendLink:
						case ServerDeviceList:
						case SyncFile:
							// The site version goes in as the second argument, so 0 or 1 means the
							// site is at or above 1.1.0. For "1.0.5", the second parts compare 0
							// with 1 and give -1, so the feature is unsupported.
							supported = compareVersions("1.1.0", siteVersion) != -1;    //Need a site version >= 1.1
							break;
						case DownloadFolders:
							// This case ignores the version and depends only on the branding's
							// advanced-license flag.
							supported = FilrAppState.getInstance().getConfig().getBranding().isAdvancedLicense();
					}
				}
			}
		}
		return supported;
	}
}
