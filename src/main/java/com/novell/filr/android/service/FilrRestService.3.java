package com.novell.filr.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.novell.filr.android.SessionState;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for invoking REST APIs and returning the results.
 *
 */
public class FilrRestService extends Service implements ServiceEvents.Listener {
    private static final String TAG = "FilrRestService";

    /**
     * The token from the most recent code request is stored here. It is cleared on a 401 and on
     * any status of 300 or more.
     */
    private static String receiverExtraKey = "receiver";
    private static String cachedValue = null;

    /**
     * A null KeyStore makes the factory use the platform's default CA store. The first X509
     * manager it offers is returned.
     */
    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager)
                return (X509TrustManager) tm;
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    private static JSONObject executeRequest(String serverUrl, String method,
                                             String urlPath,
                                             String oAuthToken, String jsonArgs,
                                             String contentType,
                                             Map<String, String> extraHeaders)
            throws ServiceException2, IOException, JSONException {
        HttpsURLConnection connection = null;
        JSONObject jsonResult = null;
        try {
            URL url = new URL(serverUrl + "/rest" + urlPath);
            Log.d(TAG, "Going to send the URL as " + url.toString() + " url is " + serverUrl);
            if (extraHeaders != null)
                Log.d(TAG, " ExtraHeader " + extraHeaders.keySet().toString());


            try {
                SSLContext ctx = SSLContext.getInstance("TLSv1.2");
                final X509TrustManager platformTm = platformTrustManager();
                ctx.init(null, new TrustManager[]{new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return platformTm.getAcceptedIssuers();
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] cert, String s) throws CertificateException {
                        platformTm.checkClientTrusted(cert, s);
                    }

                    // The platform CAs are tried first. Only the leaf certificate is then checked
                    // against the stored trusted certificates.
                    public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                        try {
                            platformTm.checkServerTrusted(certs, authType);
                        } catch (CertificateException e) {
                            boolean accepted = false;
                            if (certs != null && certs.length > 0) {
                                try {
                                    accepted = DefaultTrustManager.isTrustedCertificate(certs[0]);
                                } catch (Exception ex) {
                                    Log.e(TAG, "Exception while checking stored certificates", ex);
                                }
                            }
                            // The platform's original exception is rethrown, so its reason reaches
                            // the caller.
                            if (!accepted)
                                throw e;
                        }
                    }
                }
                }, null);
                // This replaces the process-wide default, which every later HttpsURLConnection
                // picks up. It must run before openConnection, because a connection takes the
                // default factory when it is created.
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLS12SocketFactory(ctx
                        .getSocketFactory()));
            } catch (Exception e) {
                // On failure the request still goes out, using whatever default factory was
                // already set.
                Log.e(TAG, "Failed to set the ssl socket factory");
            }
            connection = (HttpsURLConnection) url.openConnection();
            // The connect timeout is 15 s and the read timeout is 30 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            setRequestHeaders(connection, oAuthToken, "application/json", extraHeaders);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestMethod(method);
            // Redirects are handled by hand below, so they must not be followed automatically.
            connection.setInstanceFollowRedirects(false);

            //Add our own host name verifier which can handle certificate chain.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String urlHostName, SSLSession session) {
                    // The standard hostname check runs first. A stored trusted leaf certificate
                    // can override a mismatch.
                    if (!SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(urlHostName, session)) {
                        //The hostname verification failed, so the server certificate is checked against the trusted ones.
                        X509Certificate cert = null;
                        try {
                            javax.security.cert.X509Certificate[] chain = session.getPeerCertificateChain();
                            InputStream in = new ByteArrayInputStream(chain[0].getEncoded()); //use the Server cert.
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            cert = (X509Certificate) cf.generateCertificate(in);
                            boolean isValid = DefaultTrustManager.isTrustedCertificate(cert);  //if we trust this cert then ignore our own Hostname verification.
                            if (isValid)
                                return true;
                        } catch (Exception e) {
                            Log.e(TAG, "Exception while trying to verify hostname", e);
                        }
                        X509Certificate[] certs = new X509Certificate[1];
                        certs[0] = cert;
                        // cert is null here if parsing the peer certificate failed. The cause is
                        // reported through notifyCertException in the handlers below.
                        throw new ServiceRuntimeException("Hostname did not match certificate", new CertificateChainException(null, certs));
                    }
                    return true;
                }
            });
            // Send the request body, if any.
            if (jsonArgs != null) {
                // This must be set before getOutputStream, or no body can be written.
                connection.setDoOutput(true);
                Log.d(TAG, jsonArgs);
                OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                osw.write(jsonArgs);
                osw.flush();
                osw.close();
            }
            // The request is actually sent here.
            int responseCode = connection.getResponseCode();
            // A 420 carries a refreshed token in the OAuthorization header. The token is saved to
            // the config and the request is retried once. The retry sends only that header, not
            // extraHeaders.
            if (responseCode == 420) {
                Log.d(TAG, "Got the refresh token error from server, retrying");
                String token = connection.getHeaderField("OAuthorization");
                connection.disconnect();
                connection = (HttpsURLConnection) url.openConnection();

                SessionState.getInstance().getConfig().setOAuthToken(token);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("OAuthorization", token);
                setRequestHeaders(connection, oAuthToken, "application/json", headers);
                responseCode = connection.getResponseCode();
                Log.d(TAG, "Retrying the request " + url.toString());
            }
            // Only the login request, with an empty urlPath, may follow a 302.
            if (responseCode == 302) {

                if (urlPath.equals("")) {
                    String tempRedirectUrl = connection.getHeaderField("Location");
                    Log.d(TAG, "The temporary redirection Url is : " + tempRedirectUrl);

                    // A "rest?code=" location is fetched once with the original headers. Any other
                    // location is handed back to the caller inside RetryAfterException.
                    if (tempRedirectUrl.contains("rest?code=")) {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        connection = (HttpsURLConnection) new URL(tempRedirectUrl)
                                .openConnection();
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(30000);
                        setRequestHeaders(connection, oAuthToken, "application/json", extraHeaders);
                        connection.setRequestProperty("Content-Type", contentType);
                        connection.setRequestMethod(method);
                        responseCode = connection.getResponseCode();
                    } else {
                        throw new RetryAfterException("While returning the redirection Url"  , responseCode, tempRedirectUrl);
                    }
                } else {
                    Log.e(TAG, "Got redirection error for non login request - cmd : " + urlPath);
                    // A redirect on any other request is treated as lost authentication.
                    responseCode = 401;
                }
            }
            // 204 and 304 have no body to read.
            if (responseCode != 204 && responseCode != 304) {
                InputStream is = null;
                BufferedReader reader = null;
                try {
                    if (responseCode == 401) {
                        // The lock stops concurrent requests from clearing the session config at
                        // the same time.
                        synchronized (SessionState.getInstance()) {
                            if (SessionState.getInstance().getConfig() != null)
                                SessionState.getInstance().setConfig(null, null);
                        }
                        cachedValue = null;
                        broadcastAuthFailed();
                    }
                    // Below 400 the body comes from the input stream, otherwise from the error
                    // stream.
                    if (responseCode < 400) {
                        is = connection.getInputStream();
                    } else {
                        is = connection.getErrorStream();
                    }
                    // An OAuth token returned for the code request is kept and reported to the caller.
                    String tokenAuth = connection.getHeaderField("OAuthorization");
                    // The token is stored and the body is skipped. The caller learns of the token
                    // through RetryAfterException.
                    if (tokenAuth != null && serverUrl.contains("code")) {
                        Log.d(TAG, "Got Token in response");
                        cachedValue = tokenAuth;
                        throw new RetryAfterException("While returning token", responseCode, serverUrl);
                    }

                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    // Only this first line is kept for parsing.
                    String line = reader.readLine();
                    while (reader.readLine() != null)
                        reader.readLine();
                    if (connection.getHeaderField("Content-Type").equals("application/json")) {
                        try {
                            // A top-level array is wrapped, so "[1,2]" becomes {"items":[1,2]}.
                            jsonResult = new JSONObject(line);
                        } catch (JSONException e) {
                            // Try parsing it as an array
                            JSONArray array = new JSONArray(line);
                            jsonResult = new JSONObject();
                            jsonResult.put("items", array);
                        }
                        String lastModified = connection.getHeaderField("Last-Modified");
                        // The Last-Modified header is passed on under "last_modified_header".
                        if (jsonResult != null && lastModified != null)
                            jsonResult.put("last_modified_header", lastModified);
                    } else {
                        Log.d(TAG, "Response is not JSON: " + line);
                    }
                } catch (RetryAfterException e) {
                    Log.d(TAG, "FilrLoginOAuthRedirectException error from Inner condition [" + e.getMessage() + "]");
                    throw e;
                } catch (IOException e) {
                    // A read failure is only logged. jsonResult stays null and the status check
                    // below still applies.
                    Log.e(TAG, "Failed to read response from server.", e);
                } finally {
                    if (is != null)
                        is.close();
                    if (reader != null)
                        reader.close();
                }
            }
            // Any HTTP response, including an error status, shows the server is reachable.
            broadcastOnline();
            if (responseCode >= 300) {
                cachedValue = null;
                // The parsed error body, possibly null, travels with the status code.
                throw new ServiceException2(responseCode, jsonResult);
            }
        } catch (RetryAfterException  e) {
            Log.d(TAG,"FilrLoginOAuthRedirectException error [" + e.getMessage() + "]")  ;
            throw e;
        } catch (IOException e) {
            // A certificate-chain failure raised during the handshake arrives wrapped in an
            // IOException.
            if (e.getCause() instanceof CertificateChainException) {
                notifyCertException(e.getCause());  //Oy, our own exception inside a real IO Exception
            } else if (e.getCause()instanceof ConnectException )
            {
                Log.e(TAG, "ConnectionException error (" + e.getMessage() + ")");
            }
            else{
                Log.e(TAG, "IOException error (" + e.getMessage() + ")");
            }
            // Every I/O failure marks the service offline before it is rethrown.
            broadcastOffline(e);
            throw e;
        } catch (ServiceRuntimeException e) {
            if (e.getCause() instanceof CertificateChainException) {
                notifyCertException(e.getCause());
            }
            throw e;
        } finally {
            if (connection != null) {
                // The connection is released on every path, including the 420 retry and the 302
                // follow-up connections.
                connection.disconnect();
            }
        }
        return jsonResult;
    }


    private static JSONObject callWithToken(String serverUrl, String cmd, String action, String oAuthToken,
                                            JSONObject json)
            throws ServiceException2, IOException, JSONException {
        JSONObject response;
        // The OAuthorization header is added only when a token is given.
        if (oAuthToken!=null){
            Log.d(TAG, "Doing oauth token based rest calls ");
            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("OAuthorization", oAuthToken);
            response = callWithDefaultMethod(serverUrl, cmd, action, json, headerMap);
        }
        else {
            Log.d(TAG, "Making the rest call without oAuthToken");
            response = callWithDefaultMethod(serverUrl, cmd, action, json, null);
        }


        return response;
    }
    private static JSONObject callWithHeaders(String serverUrl, String cmd, String action,
                                              String oAuthToken,
                                              JSONObject json,
                                              Map<String, String> headerMap)
            throws ServiceException2, IOException, JSONException {
        return executeRequest(serverUrl,cmd,action,oAuthToken,json!=null?json.toString():null,"application/json",headerMap);
    }

    // Posts when there is a body, otherwise gets.
    private static JSONObject callWithDefaultMethod(String serverUrl, String urlPath,
                                                    String oAuthToken,
                                                    JSONObject json,
                                                    Map<String, String> headerMap)
            throws ServiceException2, IOException, JSONException {
        // The method is POST when there is a JSON body and GET otherwise.
        return callWithHeaders(serverUrl, json != null ? "POST" : "GET", urlPath, oAuthToken, json, headerMap);
    }

    /**
     * Starts the service with command 25 and a receiver that ignores results. Handler() binds to
     * the calling thread's Looper, so this must be called on a thread that has one.
     */
    public static void launch(Context context) {
        Intent i = new Intent(context, FilrRestService.class);
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

            }
        };
        i.putExtra(receiverExtraKey, receiver);
        i.putExtra("command", 25);
        context.startService(i);
    }


}
