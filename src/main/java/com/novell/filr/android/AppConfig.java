/*
 * Holds server, username, password and a lock flag read from the app's managed restrictions,
 * keeping the password only in encrypted form. loadFromRestrictions reads the restrictions bundle
 * and fills the fields through the setters. setPassword encrypts with an AES key created on first
 * use, and getPassword decrypts with that same key, so both must go through one instance.
 */
package com.novell.filr.android;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.novell.filr.android.util.AesUtil;

public class AppConfig
{
	private String mServer;
	private String mUsername;
	private String mPassword;
	private String mEncryptionKey;
	private AccessSettings mAppConfig;
	
	/**
	 * Stays locked until loadFromRestrictions reads config_locked; a bundle without that key makes
	 * getBoolean return false, which unlocks it.
	 */
	private boolean mConfigLocked = true;
	
	public String getServer()
	{
		return mServer;
	}

	public void setAppConfig(AccessSettings appConfig)
	{
		this.mAppConfig = appConfig;
	}
	
	public void setServer( String server )
	{
		mServer = server;
	}
	
	public void setConfigLocked(boolean configLocked)
	{
		this.mConfigLocked = configLocked;
	}
	
	 public boolean loadFromRestrictions(Context context)
	 {
		 Log.d("MDMConfig", "Appconfig update initiated");
		 // RestrictionsManager exists only from Lollipop on, so older devices return false without
		 // touching any field.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			 RestrictionsManager myRestrictionsMgr;
			 Log.d("MDMConfig", "Device Compatible for appconfig");
			 myRestrictionsMgr = (RestrictionsManager)context.getSystemService(Context.RESTRICTIONS_SERVICE);
		 Bundle restrictions = myRestrictionsMgr.getApplicationRestrictions();
		 AccessSettings settings = new AccessSettings();
		 // A null or empty bundle returns false and leaves the earlier values in place.
		 if (restrictions == null){
			 Log.d("MDMConfig", "MDMConfig Null");
			 return false;}
		 else if (restrictions.size() == 0){
			 Log.d("MDMConfig", "MDMConfig Empty");
			 return false;}
		 else
		 {
		 	setUsername(restrictions.getString("username"));
		 	Log.d("MDMConfig", "Username set to " + mUsername);
		 	setPassword(restrictions.getString("password"));
	 		setServer(restrictions.getString("server"));
		 	setConfigLocked(restrictions.getBoolean("config_locked"));
			setAppConfig(settings);
		 }
	 }
		 else
		 	return false;
		 return true;
	 }
	
	public String getUsername()
	{
		return mUsername;
	}
	
	public void setUsername( String username )
	{
		this.mUsername = username;
	}
	
	public String getPassword()
	{
		// Returns null when no password was stored, when encryption failed in setPassword, or when
		// decryption throws.
		if( mEncryptionKey != null && mPassword != null )
		{
			try
			{
				return AesUtil.decrypt( mEncryptionKey, mPassword );
			}
			catch( Exception e )
			{
				Log.e("MDMConfig", "Failed to decrypt password.");
			}
		}
		
		return null;
	}
	
	public void setPassword( String password )
	{
		// Cleared first so a failed encryption leaves no earlier ciphertext behind, and
		// getPassword then returns null.
		mPassword = null;
		
		try
		{
			if( mEncryptionKey == null ) mEncryptionKey = AesUtil.generateRandomKey();
			mPassword = AesUtil.encrypt( mEncryptionKey, password );
		}
		catch( Exception e )
		{
			Log.e("MDMConfig", "Failed to encrypt password.");
		}
	}
	
	public boolean isConfigLocked(){
		return mConfigLocked;
	}
	
	public AccessSettings getAppConfig()
	{
		return mAppConfig;
	}	
}
