package com.novell.filr.android.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.FilrHomePagerActivity;
import com.novell.filr.android.FilrLoginActivity;
import com.novell.filr.android.R;
import com.novell.filr.android.passcode.FilrPasscodeManageActivity;
import com.novell.filr.android.passcode.FilrPasscodeUnlockActivity;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.Share;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Utility functions. 
 *
 */
public class FilrUtils {
    /**
     * Helpers shared across the app: building share and chooser intents, formatting and hashing
     * files, storage and screen checks, and starting common activities.
     */
    private static final String TAG = "FilrUtils";

    /**
     * Creates a chooser Intent listing the allowed applications that handle
     * the given intent action.
     *
     * @param context
     * @param fileUri
     * @param mimeType
     * @param intentAction
     * @param extras
     * @return the chooser Intent, or null if no application is available.
     */
    public static Intent createChooserIntent(Context context,
                                             Uri fileUri,
                                             String mimeType,
                                             String intentAction,
                                             Bundle extras) {
        // simple intent containing the mime type
        Intent intent = new Intent().setAction(intentAction);
        // setData and setType each clear the other field, so a URI and a MIME type must be set
        // together through setDataAndType. Without a URI, apps are matched by MIME type alone.
        if (fileUri != null) {
            intent.setDataAndType(fileUri, mimeType);
        } else {
            intent.setType(mimeType);
        }

        // The read and write grant flags are added only above API 23. On M and earlier the intent
        // carries no URI grants.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // Only Parcelable and String extras are copied. Values of any other type in the bundle are
        // dropped.
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object obj = extras.get(key);
                if (obj instanceof Parcelable) {
                    Parcelable parcelable = (Parcelable) obj;
                    intent.putExtra(key, parcelable);
                } else if (obj instanceof String) {
                    intent.putExtra(key, (String) obj);
                }
            }
        }
        List<Intent> apps = queryShareTargets(context, intent);
        // No matching app gives null, so callers must check for null before starting the chooser.
        if (apps.isEmpty()) {
            return null;
        } else {
            // The last target becomes the chooser's base intent.
            Intent dummy = apps.remove(apps.size() - 1);
            // The removed intent is the chooser's target and the rest go into
            // EXTRA_INITIAL_INTENTS, so each app is listed once. For targets A, B, C, the base is
            // C and A and B are the initial intents.
            Intent chooserIntent = Intent.createChooser(
                    dummy, context.getString(R.string.complete_action_using));
            // Add other Intents by using 'EXTRA_INITIAL_INTENTS'.
            return chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, apps.toArray(
                    new Parcelable[apps.size()]));
        }
    }

    /**
     * Create Chooser Intent containing all apps that can handle the file link.
     *
     * @param context
     * @param fileLink
     * @param item
     * @param share
     * @return
     */
    public static Intent createShareLinkIntent(Context context, String fileLink, FilrItem item, Share share) {
        // Base intent used to find the apps that can send the link as text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fileLink);
        // Each returned intent is a copy of this text intent limited to one package, so EXTRA_TEXT
        // carries the link to every app.
        List<Intent> appShareIntents = queryShareTargets(context, intent);
        // Add the copy link to clipboard intent.
        if (isHoneycombOrLater()) {
            Intent dummy = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, fileLink).setComponent(
                            new ComponentName(context, "com.novell.filr.android.CopyFilrLink"));
            // Copy-link is inserted at index 0 before the email entry is inserted at 0. The final
            // order is therefore email, copy-link, then the sorted apps.
            appShareIntents.add(0, dummy);
        }
        // Add the email intent path.
        Intent emailLink = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, fileLink).setComponent(
                        new ComponentName(context, "com.novell.filr.android.EmailLinkActivity"));
        // The email activity gets only the item and share values that are non-null.
        if (item != null)
            emailLink.putExtra("item", item);
        if (share != null)
            emailLink.putExtra("share", share);

        // The list is never empty from here on. If no apps match and the device is pre-Honeycomb,
        // the email intent alone becomes the chooser base and there are no initial intents.
        appShareIntents.add(0, emailLink);

        // The last target becomes the chooser's base intent.
        Intent dummy = appShareIntents.remove(appShareIntents.size() - 1);
        Intent chooserIntent = Intent.createChooser(dummy, context.getString(R.string.send_link_using));
        // Add other Intents by using 'EXTRA_INITIAL_INTENTS'.
        return chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, appShareIntents.toArray(
                new Parcelable[appShareIntents.size()]));
    }

    /**
     * Formats a file size, using the unit scale that is most compatible with its value.<br>
     * Also displays the scale value.
     *
     * @param context Context used to get string array.
     * @param size    Size in bytes to be converted/formatted.
     * @return Formatted size String.
     */
    public static String formatFileSize(Context context, long size) {

        String[] units = context.getResources().getStringArray(R.array.file_size_units);
        String fileSizeString;

        if (size <= 0) {
            // Zero and negative sizes are both shown as 0 in the first unit.
            fileSizeString = 0 + " " + units[0];
        } else {
            // Unit index is floor(log base 1024 of size). For 1536 bytes it is 1, giving "1.5"
            // plus units[1]. For 1023 bytes it is 0, giving "1,023" plus units[0]. Long.MAX_VALUE
            // reaches index 6, so the units array needs seven entries to cover every long.
            int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
            DecimalFormat df = new DecimalFormat("#,##0.#");
            double newSize = size / (Math.pow(1024, unitIndex));
            fileSizeString = df.format(newSize) + " " + units[unitIndex];
        }

        return fileSizeString;

    }

    /**
     * Compute MD5 of the supplied file and return the value
     *
     * @param changeFile
     * @return
     */
    public static String computeMd5(File changeFile) {
        InputStream in = null;
        try {
            in = new FileInputStream(changeFile);

            MessageDigest digester = MessageDigest.getInstance("MD5");

            byte[] bytes = new byte[8192];
            int byteCount;
            // read returns -1 at end of stream, and with a non-empty buffer it never returns 0.
            while ((byteCount = in.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            bytes = digester.digest();

            final String DIGITS = "0123456789abcdef";
            StringBuilder sb = new StringBuilder(2 * bytes.length);
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xF0
                // and 0x0F keeps negative bytes in range, so -1 (0xFF) gives "ff". The 16-byte MD5
                // digest yields 32 characters.
                sb.append(DIGITS.charAt((b & 0xF0) >> 4)).append(DIGITS.charAt(b & 0x0F));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException nsa_e) {
            return "";
        } catch (IOException io_e) {
            return "";
        } finally {
            // Runs on every path, including when the FileInputStream constructor threw and in is
            // still null.
            closeQuietly(in);
        }
    }

    /**
     * Parses out needed info from the provided file name and build up the conflict file name.
     *
     * @param conflictFile
     * @param userName
     * @param copyCounter
     */
    public static String buildConflictingCopyName(File conflictFile, String userName, int copyCounter) {

        // Extract the file name and extension.
        String conflictFileName = conflictFile.getName();
        // The extension is taken only when the last dot comes after the last path separator. For
        // "report.v2.pdf" the base is "report.v2" and the extension is "pdf".
        int indexOfExt = conflictFileName.lastIndexOf('.');
        int indexOfExtTmp = Math.max(conflictFileName.lastIndexOf('/'), conflictFileName.lastIndexOf('\\'));
        String fileExt = indexOfExt > indexOfExtTmp ? conflictFileName.substring(indexOfExt + 1) : "";
        String fileName = indexOfExt >= 0 ? conflictFileName.substring(0, indexOfExt) : conflictFileName;

        // User "u" and copyCounter 2 on "photo.jpg" give "photo(u's conflicting copy
        // <today>)(2).jpg". A counter of 1 or less adds no "(n)" suffix.
        StringBuilder conflictCopyFileName = new StringBuilder();
        conflictCopyFileName.append(fileName);

        // This final name will follow the pattern "sample(user's conflicting copy <date>)(n).ext"
        conflictCopyFileName.append("(")
                .append(userName).append("'s conflicting copy ")
                .append(DateHelper.getTodayDateString()).append(")")
                .append(copyCounter > 1 ? "(" + copyCounter + ")" : "")
                .append(".").append(fileExt);

        return conflictCopyFileName.toString();
    }

    public static String normalizeServerAddress(final String serverAddress) {
        if (serverAddress.startsWith("https://")) {
            return serverAddress.substring("https://".length());
        }
        return serverAddress.toLowerCase(Locale.getDefault());
    }

    /**
     * Utility function to return user to the home activity.
     *
     * @param activity
     */
    public static void startHomeActivity(Activity activity) {
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing home instance, which
        // receives the "exit_app" extra.
        Intent login = new Intent(activity.getApplicationContext(),
                FilrHomePagerActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        login.putExtra("exit_app", true);
        activity.startActivity(login);
    }

    /**
     * Utility function to hide the keyboard.
     *
     * @param activity
     * @param view
     */
    public static void hideKeyboard(Context activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Copy the url to clipboard.
     *
     * @param context
     * @param description
     * @param url
     * @param message if empty, no message is shown after copying.
     */
    @SuppressWarnings("deprecation")
    public static void copyToClipboard(Context context,
                                       String description, String url, String message) {
        // ClipboardManager and ClipData exist only from Honeycomb. Older devices get a
        // not-supported toast and nothing is copied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipBoard = (android.content.ClipboardManager)
                    context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            android.content.ClipData clipData = android.content.ClipData.newPlainText(description, url);
            clipBoard.setPrimaryClip(clipData);
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.action_not_supported_with_version), Toast.LENGTH_SHORT).show();
        }
    }

    public static void startLoginActivity(FragmentActivity activity) {
        // A null or finishing activity makes this a no-op, so no login screen is launched from an
        // activity that is going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent login = new Intent(activity, FilrLoginActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(login, 0);
    }


    /**
     * Set this view to the specified dimmed state.
     *
     * @param view
     * @param dimmed If true, dim the view; otherwise undim it.
     */
    public static void setDimmed(View view, boolean dimmed) {

        final float alpha = dimmed ? 0.5f : 1.0f;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // View.setAlpha is available only from Honeycomb.
            view.setAlpha(alpha);

        } else {

            // A zero-duration animation from alpha to the same alpha, kept by setFillAfter, holds
            // the dim level on older devices. It replaces any animation already running on the
            // view.
            AlphaAnimation alphaUp = new AlphaAnimation(alpha, alpha);
            alphaUp.setDuration(0);
            alphaUp.setFillAfter(true);
            view.startAnimation(alphaUp);

        }

    }


    /**
     * Like Apache Commons {@code IOUtils.closeQuietly()}.<br>
     * Closes the stream, ignoring any exceptions encountered doing so.
     *
     * @param in The InputStream to be closed. May be null.
     */
    public static void closeQuietly(InputStream in) {

        if (in != null) {
            try {
                // Any Exception from close is swallowed, not only IOException.
                in.close();
            } catch (Exception e) {
                // do nothing
            }

        }

    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static long getFreeExternalSpace() {
        if (!isExternalStorageMounted()) {
            // -1 signals unmounted storage and must be told apart from a real free-space value of
            // 0.
            return -1;
        }
        File root = Environment.getExternalStorageDirectory();
        return root.getFreeSpace();
    }

    public static long getFreeDataSpace() {
        File root = Environment.getDataDirectory();
        return root.getFreeSpace();
    }

    // Reserve 10MB
    final static long DEFAULT_RESERVED_SIZE = 10 * 1024 * 1024;

    /**
     * Returns false when more than DEFAULT_RESERVED_SIZE would remain free after storing
     * size bytes, true otherwise.
     */
    public static boolean notEnoughSpace(long size, boolean external) {
        if (external) {
            if (getFreeExternalSpace() - size > DEFAULT_RESERVED_SIZE)
                return false;
        } else {
            if (getFreeDataSpace() - size > DEFAULT_RESERVED_SIZE)
                return false;
        }
        return true;
    }

    /**
     * @param context  the android Context or Activity
     * @param minWidth in DP
     * @param minHeight in DP
     * @return true if the screen of said Context is at least minWidth wide and taller than minHeight
     */
    public static boolean isScreenSizeAtLeast(Context context, int minWidth, int minHeight) {
        // density is pixels per dp. A 1080 px width at density 3.0 is 360 dp. Width passes when
        // equal to minWidth, but height must exceed minHeight.
        float dpi = context.getResources().getDisplayMetrics().density;
        int widthpx = (int) (context.getResources().getDisplayMetrics().widthPixels / dpi);
        int heightpx = (int) (context.getResources().getDisplayMetrics().heightPixels / dpi);
        return widthpx >= minWidth && heightpx > minHeight;
    }

    /**
     * @param context
     * @param intent
     * @return
     */
    @SuppressWarnings("deprecation")
    public static boolean isActivityAvailable2(Context context, Intent intent) {
        final PackageManager mgr = context.getPackageManager();
        if (mgr == null) {
            return false;
        }
        List<ResolveInfo> list =
                mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A single match that is com.android.htmlviewer counts as no app available. When it is one
        // of several matches, the result is true.
        if (list != null) {
            // Do not allow the built-in HTMLViewer, the only choice available.
            if (list.size() == 1) {
                ActivityInfo info = list.get(0).activityInfo;
                if (info != null) {
                    if (info.packageName.equals("com.android.htmlviewer"))
                        return false;
                }
            }
            if (list.size() > 0) {
                Log.d(TAG, "isActivityAvailable(): " + list.size() + " activities available.");
                return true;
            }
        }
        Log.d(TAG, "isActivityAvailable(): no activities available.");
        return false;
    }

    /**
     * Checks that iPrint is on the allowed list and can receive a share of the given MIME type.
     *
     * @param context
     * @param mimeType
     * @return
     */
    @SuppressWarnings("deprecation")
    public static boolean isIPrintShareAvailable(Context context, String mimeType) {
        // The package must be on the feature allow-list before the package manager is queried at
        // all.
        boolean isListed = FilrAppState.getInstance().isFeatureAllowed("com.novell.iprint.android");
        if (isListed) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            // Limiting the intent to the iPrint package means only its activities for this MIME
            // type are counted.
            intent.setPackage("com.novell.iprint.android");
            final PackageManager mgr = context.getPackageManager();
            if (mgr != null) {
                final List<ResolveInfo> candidates = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (candidates != null && candidates.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * @param serverUrl
     * @return
     */
    public static String ensureHttpsPrefix(final String serverUrl) {
        // Null and empty input both return "".
        if (TextUtils.isEmpty(serverUrl)) {
            return "";
        }
        final String lowerCase = serverUrl.toLowerCase(Locale.getDefault());
        if (lowerCase.startsWith("https://")) {
            return lowerCase; // Nothing to do here
        }
        return "https://" + lowerCase;
    }


    /**
     * Given a base intent containing the action and category data, go through
     * the queryIntentActivity and build a list of applications with the base
     * intent as the blue print. Then return the intent list to the caller.
     *
     * @param context
     * @param intent  Base Intent used to query the installed apps.
     * @return List of Intents for the matching applications, sorted by app label, or null without a PackageManager.
     */
    private static List<Intent> queryShareTargets(Context context, Intent intent) {
        List<Intent> shareTargets = new ArrayList<>();
        // We need the PackageManager to access other apps.
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        // Query the queryIntentActivities and get all apps matching the intent.
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Sort activityInfoList by app name. At least that's the most useful order for the user to find the
        // intended application.
        if (!resInfoList.isEmpty()) {
            // Labels are compared case-insensitively. A pair where either entry lacks activityInfo
            // compares as equal and keeps its relative order.
            Collections.sort(resInfoList, new Comparator() {
                public int compareLabels(ResolveInfo ai1, ResolveInfo ai2) {
                    if (ai1.activityInfo != null && ai2.activityInfo != null) {
                        return packageManager.getApplicationLabel(ai1.activityInfo.applicationInfo).toString().compareToIgnoreCase(packageManager.getApplicationLabel(ai2.activityInfo.applicationInfo).toString());
                    }
                    return 0;
                }

                public int compare(Object ai1, Object ai2) {
                    return compareLabels((ResolveInfo) ai1, (ResolveInfo) ai2);
                }
            });
        }

        int sizeOfResInfoList = resInfoList.size();
        for (int i = 0; i < sizeOfResInfoList; i++) {
            ResolveInfo resInfo = resInfoList.get(i);
            if (resInfo.activityInfo != null) {
                // Skip an entry whose app label matches the next entry's.
                if (i < sizeOfResInfoList - 1) {
                    ResolveInfo nextRInfo = resInfoList.get(i + 1);
                    if (resInfo.activityInfo != null && nextRInfo.activityInfo != null) {
                        String label1 = packageManager.getApplicationLabel(resInfo.activityInfo.applicationInfo).toString();
                        String label2 = packageManager.getApplicationLabel(nextRInfo.activityInfo.applicationInfo).toString();
                        if (label1.equalsIgnoreCase(label2)) {
                            continue;
                        }
                    }
                }
                String packName = resInfo.activityInfo.packageName;
                // Leave out this app itself, apps that are not allowed, and the built-in HTML viewer.
                if (!packName.equals(context.getPackageName())) {
                    if (FilrAppState.getInstance().isFeatureAllowed(resInfo.activityInfo.packageName)
                            && !resInfo.activityInfo.packageName.equals("com.android.htmlviewer")) {
                        // setPackage is used instead of a component, so the chosen app resolves
                        // its own activity for the copied intent.
                        shareTargets.add(new Intent(intent).setPackage(packName));
                    }
                }
            }
        }

        return shareTargets;
    }

    /**
     * Utility function to start passcode unlock
     *
     * @param activity
     */
    public static void startPasscodeUnlock(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent pcUnlock = new Intent(activity, FilrPasscodeUnlockActivity.class);
        pcUnlock.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(pcUnlock);
    }

    /**
     * Utility function to start passcode management
     *
     * @param activity
     */
    public static void startPasscodeManage(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent pcManage = new Intent(activity, FilrPasscodeManageActivity.class);
        pcManage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pcManage.putExtra("type", 0);
        // Request code 8 identifies this result in onActivityResult. The "type" extra is 0.
        activity.startActivityForResult(pcManage, 8);
    }

    /**
     * @param pathOrFileName
     * @return
     */
    @SuppressWarnings("deprecation")
    public static String getMimeType(String pathOrFileName) {
        // Null or empty input returns null. Otherwise a type is always returned, falling back to
        // application/octet-stream.
        if (TextUtils.isEmpty(pathOrFileName)) {
            return null;
        }
        String ext = FileIconHelper.getFileExtension(pathOrFileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mimeType == null) {
            // These fixed types cover extensions that MimeTypeMap does not know. The comparisons
            // are case-sensitive.
            if (ext.equals("dwg")) {
                mimeType = "application/autocad_dwg";
            } else if (ext.equals("odp")) {
                mimeType = "application/vnd.oasis.opendocument.presentation";
            } else if (ext.equals("flv")) {
                mimeType = "video/x-flv";
            } else if (ext.equals("heic")) {
                mimeType = "image/heic";
            }
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    public static boolean isDeviceRooted() {
        try {
            // The root check has two parts: a known superuser APK, then an "su" binary in any PATH
            // directory. Errors from the APK check are ignored so the PATH scan still runs.
            File superuserApp = new File("/system/app/Superuser.apk");
            if (superuserApp.exists()) {
                Log.d(TAG, "Found superuser.apk");
                return true;
            }
        } catch (Throwable e) {
        }

        for (String s : Arrays.asList(System.getenv("PATH").split(":")))
            if (new File(s + "/su").exists()) {
                Log.d(TAG, "Found su here: " + new File(s + "/su").getAbsolutePath());
                return true;
            }

        return false;
    }

    /**
     * @param s
     * @return Returns true if the input CharSequence is not zero length and contains at least one non-space character.
     */
    public static boolean isNotBlank(String s) {

        if (!TextUtils.isEmpty(s)) {
            for (int i = 0; i < s.length(); i++) {
                // Only the space character counts as blank, so a string of tabs or newlines
                // returns true.
                if (s.charAt(i) != ' ')
                    return true;
            }
        }

        return false;

    }

    public static boolean isHoneycombOrLater() {
        // API level 11 is Honeycomb.
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isPlayBook() {
        return Build.DEVICE.contains("PlayBook");
    }

}
