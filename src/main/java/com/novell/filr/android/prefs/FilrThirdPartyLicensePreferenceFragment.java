/*
 * Shows a bundled HTML resource in a WebView inside a preference screen: onCreateView inflates the
 * layout, reads the raw resource as a UTF-8 string through readFile and gives it to the WebView as
 * HTML with no base URL.
 */
package com.novell.filr.android.prefs;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.novell.filr.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilrThirdPartyLicensePreferenceFragment extends PreferenceFragment
{
	// Read file from InputStream
	private String readFile(int id)
	{   
	    InputStream inputStream = null;
	    ByteArrayOutputStream byteArrayOutputStream = null;
	    
	    try
	    {
	        inputStream = getResources().openRawResource(id); 
	        byte[] buffer = new byte[inputStream.available()];
	        
	        inputStream.read(buffer);
	        
	        byteArrayOutputStream = new ByteArrayOutputStream();
	        
	        byteArrayOutputStream.write(buffer);
	        
	        return byteArrayOutputStream.toString("UTF-8");
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    finally
	    {
	    	try
	    	{
		        if (byteArrayOutputStream != null)
		        	byteArrayOutputStream.close();
	            if (inputStream != null)
	            	inputStream.close();
	    	}
	    	catch (IOException e)
	    	{
	    		// Logged only when closing a stream fails, not when reading fails.
	    		Log.e("FilrThirdPartyLicense.", "Failed to read thirdpartylicense.html");
	    	}
	    }
	    return null;
	}
	
    @Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View rootView = inflater.inflate( R.layout.thirdparty_license_fragment, container, false );
		
		WebView licenseWebView = (WebView)rootView.findViewById( R.id.webviewthirdpartyfrag );
		// readFile can return null, and that value is passed straight to the WebView as the page
		// data.
		licenseWebView.loadDataWithBaseURL(null,readFile(R.raw.thirdpartylicense),"text/html", "UTF-8", null);

		return rootView;
	}
}
