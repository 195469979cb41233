/*
 * Hosts the home screen of a file-sharing client: a ViewPager of file sections, a grid of four
 * shortcuts, an upload button, a sign-in/sign-out button and arrows that step between pages.
 * onCreate picks a wide or phone layout and adapter from the screen width in dp, then wires touch,
 * click and swipe handlers. Each onResume first flushes queued auto-upload files, runs the
 * server-forced PIN checks, then either starts login or calls refresh, which rebuilds the pages
 * and updates the sign-in text, offline indicator and arrow icons. Sign-out clears caches and the
 * stored site config, then returns to login. The pager state, shortcuts list and FilrAppState
 * singleton are shared by these paths.
 */
package com.novell.filr.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.AvatarCache;
import com.novell.filr.android.service.BitmapCache;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrUploadService;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.service.SyncService;
import com.novell.filr.android.util.FilrUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Of the two dialog callbacks it implements, only a positive answer to the dialog with request ID
 * 28 (the force-PIN notice shown in onResume) does anything.
 */
public class FilrHomePagerActivity extends BaseFilrActivity implements DialogResultListener
{
    /**
     * Either a WidePagerAdapter (two pages) or a PhonePagerAdapter (four or five pages), fixed in
     * onCreate; arrows, refresh and page restore all read its page count and sections.
     */
    private FilrPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private View slideBar;
    private ImageView navLeftButton;
    private ImageView navRightButton;
    /**
     * Saved with the current page so onCreate can tell whether a saved page index belongs to the
     * same kind of adapter.
     */
    private boolean isWideLayout;
    private ImageView uploadButton;
    private View signInButton;
    /**
     * Positions 0 to 3 match the order in which onCreate fills the shortcuts list: what's new,
     * downloads, search, settings. Every branch goes through startActivityIfSignedIn, so a
     * signed-out user only sees a toast.
     */
    private AdapterView.OnItemClickListener shortcutClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            Bundle extras = new Bundle();

            switch(i)
            {
                case 0:  //what's new
                    startActivityIfSignedIn(FilrHomePagerActivity.this, null, WhatsNewMainActivity.class);
                    break;

                case 1:  //downloads
                    // Downloads open only when the site config allows screen capture; otherwise a
                    // toast explains they are disabled and no activity starts.
                    if (FilrAppState.getInstance().getConfig().getAllowScreenCapture())
                    {
                        extras.putString("SELECT_TAB", "DOWNLOADS");
                        startActivityIfSignedIn(FilrHomePagerActivity.this, extras, FilrMainActivity.class);
                    }
                    else
                    {
                        Toast.makeText(FilrHomePagerActivity.this, FilrHomePagerActivity.this.getString(R.string.downloads_disabled), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 2:  //search
                    extras.putBoolean("SHOW_SEARCH", true);
                    startActivityIfSignedIn(FilrHomePagerActivity.this, extras, FilrMainActivity.class);
                    break;

                case 3:  //settings
                    startActivityIfSignedIn(FilrHomePagerActivity.this, null, FilrPreferences.class);
                    break;
            }
        }
    };

    /**
     * Static, so it outlives the activity; onCreate fills it only while empty, which keeps it at
     * four items however often the activity is recreated.
     */
    private static ArrayList<ShortcutItem> shortcuts = new ArrayList<ShortcutItem>();

    /**
     * Starts FilrUploadService for the paths queued in the "AutoUploadPendingFiles" preference
     * set, then clears that set. It does nothing when the Wi-Fi-only rule fails, auto upload is
     * off, the app state is inactive or the queue is empty. onResume calls it on every resume.
     */
    public static void uploadPendingFiles(Context ctx)
    {
        List<String> fileList = new ArrayList<String>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Stays true, so uploads go ahead, unless the Wi-Fi-only preference is on; then it becomes
        // whether Wi-Fi is connected right now.
        boolean wifiCheckError = true;
        if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("wifi_upload", false))
        {
            //Checking for wifi is on.
            ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            wifiCheckError = networkInfo.isConnected();
        }
        // With the Wi-Fi-only option on and Wi-Fi disconnected, the method ends here and the queue
        // is left intact for a later resume.
        if (wifiCheckError)
        {
            //All error conditions are clear
            if (prefs.getBoolean("auto_upload_switch", false))
            {
                //Auto upload is on.
                Set<String> allValues = prefs.getStringSet("AutoUploadPendingFiles", null);
                // The set is null when nothing was ever queued or after a previous run cleared it;
                // the list then stays empty and no service starts.
                if (allValues != null)
                {
                    fileList.addAll(allValues);
                }
            }
            else
            {
                return;
            }

            //If there are queued files to upload then upload
            if (FilrAppState.getInstance().isActive() && fileList.size() != 0)
            {
                // The paths travel as a Serializable list under "Files", with "AutoUpload" marking
                // the request for the service.
                Intent uploadIntent = new Intent(ctx, FilrUploadService.class);
                uploadIntent.putExtra("AutoUpload", true);
                uploadIntent.putExtra("Files", (Serializable) fileList);
                if (fileList.size() > 1)
                {
                    File itemFile = new File(fileList.get(0));
                    // ClipData needs its first item at construction, so the first path builds it
                    // and the loop from index 1 appends the rest; three queued files give three
                    // items.
                    ClipData clipDataUriList = new ClipData("AutoUpload", new String[]{("text/plain")}, new ClipData.Item(Uri.parse("file://" + itemFile.toString())));
                    // Add additional files to ClipData
                    for (int i = 1; i < fileList.size(); i++)
                    {
                        File file = new File(fileList.get(i));
                        clipDataUriList.addItem(new ClipData.Item(Uri.parse("file://" + file.toString())));
                    }
                    uploadIntent.putExtra("clip_data", clipDataUriList);
                }
                ctx.startService(uploadIntent);
                //Reset the autoupload list
                SharedPreferences.Editor editor = prefs.edit();
                // Writing null for a string set removes the key, so the next call finds no queue
                // and the same files are not sent twice. This runs only after startService, so a
                // skipped upload keeps its queue.
                editor.putStringSet("AutoUploadPendingFiles", null);
                editor.apply();
            }
        }
    }

    /**
     * Used by every shortcut: checks the signed-out flag in preferences and either starts the
     * activity or shows a "not signed in" toast.
     */
    public static void startActivityIfSignedIn(Context context, Bundle extras, Class<?> activity)
    {
        boolean signout = FilrPreferences.isSignedOut(context.getApplicationContext());
        if (!signout)
        {
            Intent intent = new Intent(context, activity);
            // CLEAR_TOP reuses an existing instance of the target activity in the task and closes
            // whatever sits above it instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (extras != null)
            {
                intent.putExtras(extras);
            }
            context.startActivity(intent);
        }
        else
        {
            Toast.makeText(context, context.getString(R.string.not_signed_in), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One page per file section, each a PhoneHomePageFragment that learns its section from the
     * "type" argument.
     */
    private class PhonePagerAdapter extends FilrPagerAdapter
    {
        private ArrayList<PhoneHomePageFragment> sectionFragments = null;

        public PhonePagerAdapter(FragmentManager fm)
        {
            super(fm);
            sectionFragments = new ArrayList<PhoneHomePageFragment>();
        }

        /**
         * Appends a fragment for one section; PUBLIC is skipped when the app state has no account
         * name, so the adapter ends up with four or five pages.
         */
        private void addSection(FileSection type)
        {
            if (type == FileSection.PUBLIC && !FilrAppState.getInstance().hasAccountName())
            {
                return;
            }

            PhoneHomePageFragment frag = new PhoneHomePageFragment();
            Bundle args = new Bundle();
            // The section is stored by ordinal, and getLocationAt turns that integer back into a
            // FileSection, so the two must stay in step.
            args.putInt("type", type.ordinal());
            frag.setArguments(args);
            sectionFragments.add(frag);
        }

        @Override
        public FileSection getLocationAt(int pos)
        {
            PhoneHomePageFragment frag = sectionFragments.get(pos);
            // Reads the section back from the fragment's own arguments; pos must be below getCount
            // or the list lookup throws.
            return FileSection.fromOrdinal(frag.getArguments().getInt("type"));
        }

        @Override
        public void refreshPages()
        {
            // Rebuilds the whole list in a fixed order, so page indices shift if PUBLIC appears or
            // disappears; refresh then resets the page when the old index no longer fits.
            sectionFragments.clear();
            addSection(FileSection.MY_FILES);
            addSection(FileSection.SHARED_WITH_ME);
            addSection(FileSection.NET_FOLDERS);
            addSection(FileSection.SHARED_BY_ME);
            addSection(FileSection.PUBLIC);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return sectionFragments.size();
        }

        @Override
        public Fragment getItem(int i)
        {
            // Guards an index past the end by returning null rather than throwing.
            return (sectionFragments.size() > i ? sectionFragments.get(i) : null);
        }
    }

    /**
     * Always two pages: page 0 shows My Files, Shared With Me and Net Folders together; page 1
     * shows Shared By Me plus Public when an account name exists.
     */
    private class WidePagerAdapter extends FilrPagerAdapter
    {
        private HomePageFragment homeFragment = null;
        private HomePageFragment sharedFragment = null;

        public WidePagerAdapter(FragmentManager fm)
        {
            super(fm);
            // The first page's three sections never change, so its fragment is built once here and
            // reused.
            homeFragment = new HomePageFragment();
            Bundle args = new Bundle();
            args.putInt("type1", FileSection.MY_FILES.ordinal());
            args.putInt("type2", FileSection.SHARED_WITH_ME.ordinal());
            args.putInt("type3", FileSection.NET_FOLDERS.ordinal());
            homeFragment.setArguments(args);
        }

        /**
         * Builds the second page; a slot that has no section gets UNKNOWN, so the fragment always
         * receives three type arguments.
         */
        private HomePageFragment createSharedFragment()
        {
            HomePageFragment frag = new HomePageFragment();
            Bundle args = new Bundle();
            args.putInt("type1", FileSection.SHARED_BY_ME.ordinal());
            // Public is shown only when the app state has an account name, the same rule the phone
            // adapter applies.
            if (FilrAppState.getInstance().hasAccountName())
            {
                args.putInt("type2", FileSection.PUBLIC.ordinal());
            }
            else
            {
                args.putInt("type2", FileSection.UNKNOWN.ordinal());
            }
            args.putInt("type3", FileSection.UNKNOWN.ordinal());
            frag.setArguments(args);

            return frag;
        }

        @Override
        public FileSection getLocationAt(int pos)
        {
            // Maps a page to the first section it shows, which is the icon the arrows use; page 0
            // gives MY_FILES, page 1 gives SHARED_BY_ME, anything else UNKNOWN.
            FileSection section = FileSection.UNKNOWN;
            switch (pos)
            {
                case 0:
                    section = FileSection.MY_FILES;
                    break;

                case 1:
                    section = FileSection.SHARED_BY_ME;
                    break;
            }

            return section;
        }

        @Override
        public void refreshPages()
        {
            // Only the second page can change (Public appears or not), so only it is rebuilt on
            // refresh.
            sharedFragment = createSharedFragment();
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public Fragment getItem(int i)
        {
            if (i == 0)
            {
                return homeFragment;
            }

            if (i == 1)
            {
                // Built lazily on first request in case getItem runs before any refresh.
                if (sharedFragment == null)
                {
                    sharedFragment = createSharedFragment();
                }
                return sharedFragment;
            }

            return null;
        }
    }

    /**
     * Turns a downward vertical fling on the pager into opening the overview screen.
     */
    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent motionEvent)
        {
            // Returning true for the first touch lets GestureDetector keep following the gesture;
            // without it onFling would never fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean result = false;

            if (e1 != null && e2 != null)
            {
                try
                {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    float SWIPE_THRESHOLD = 100;
                    float SWIPE_VELOCITY_THRESHOLD = 100;

                    // All four tests must pass: mainly vertical in distance, more than 100 px,
                    // faster than 100 px/s vertically, and faster vertically than horizontally.
                    // For example, from y=200 to y=350 with x moving 20 gives diffY 150; with
                    // velocityY 800 and velocityX 50 the gesture qualifies.
                    if (Math.abs(diffY) > Math.abs(diffX) &&
                            Math.abs(diffY) > SWIPE_THRESHOLD &&
                            Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD &&
                            Math.abs(velocityY) > Math.abs(velocityX))
                    {
                        // Only downward flings (positive diffY) open the overview; an upward fling
                        // that passes every threshold still returns false.
                        if (diffY > 0)
                        {
                            openOverview();
                            result = true;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any error while measuring the gesture is printed and the fling is reported
                    // as not handled.
                    ex.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Feeds every touch on the view to the shared detector; the detector's verdict decides whether
     * the view consumes the event.
     */
    private void setSwipeListener(View view, final GestureDetector detector)
    {
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                return detector.onTouchEvent(event);
            }
        });
    }

    /**
     * Holds resource IDs only; the adapter resolves them when binding each cell.
     */
    static class ShortcutItem
    {
        final int iconRes;
        final int labelRes;

        public ShortcutItem(int iconRes, int labelRes)
        {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }

    /**
     * Backs the shortcut grid with the static shortcuts list.
     */
    static class ShortcutAdapter extends BaseAdapter
    {
        private Context context;
        ArrayList<ShortcutItem> items = null;

        public ShortcutAdapter(Context context, ArrayList<ShortcutItem> items)
        {
            this.context = context;
            this.items = items;
        }

        public ShortcutItem getShortcut(int position)
        {
            return ((items != null) && (items.size() >= position) ? items.get(position) : null);
        }

        @Override
        public int getCount()
        {
            return (items != null ? items.size() : 0);
        }

        @Override
        public Object getItem(int position)
        {
            return getShortcut(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            ShortcutViewHolder viewHolder;

            // A fresh cell is inflated and its two child views are cached in a holder stored as
            // the view's tag, so recycled cells skip the lookups.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.home_icon_label_view, null);
                assert(view != null);
                viewHolder = new ShortcutViewHolder();
                viewHolder.label = (TextView) view.findViewById(R.id.shortcuts_icon_text);
                viewHolder.icon = (ImageView) view.findViewById(R.id.shortcuts_icon_img);
                view.setTag(viewHolder);
            }
            else
            {
                view = convertView;
                // A recycled cell must have come from this adapter, since the tag is cast straight
                // to ShortcutViewHolder.
                viewHolder = (ShortcutViewHolder) convertView.getTag();
            }

            // Icon and label are set on every call because a recycled cell still shows the
            // previous item's values.
            viewHolder.icon.setImageResource(items.get(position).iconRes);
            viewHolder.label.setText(items.get(position).labelRes);

            return view;
        }

        static class ShortcutViewHolder
        {
            public TextView label;
            public ImageView icon;
        }
    }

    /**
     * Wires the shortcut grid and the sign-in button; must run after signInButton is assigned in
     * onCreate.
     */
    private void setupShortcuts(GridView gridView)
    {
        gridView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming only ACTION_MOVE keeps the grid from scrolling, while down and up
                // events still reach it, so taps keep working.
                return event.getAction() == MotionEvent.ACTION_MOVE;  //true if event should be consumed
            }
        });

        gridView.setOnItemClickListener(shortcutClickListener);

        // The same button signs in when no site is configured and offers sign-out when one is.
        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!FilrAppState.getInstance().isConfigured())
                {
                    FilrUtils.startLoginActivity(FilrHomePagerActivity.this);
                }
                else
                {
                    showSignOutMenu();
                }
            }
        });
    }

    /**
     * Connects the downward-fling detector to the pager and makes the slide bar open the overview
     * on touch.
     */
    private void setupGestures()
    {
        GestureDetector detector = new GestureDetector(this, new SwipeGestureListener());

        // Register the components you want to listen to swipe events from
        setSwipeListener(viewPager, detector);
        // The slide bar reacts to the first touch down, not a fling, and consumes every event so
        // nothing below it receives the touch.
        slideBar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    openOverview();
                }
                return true;  //consume event
            }
        });
    }

    /**
     * Clears local caches, drops the stored site config, marks the user signed out and opens the
     * login screen. Called from the sign-out menu and from refresh when the intent asks for
     * sign-out.
     */
    private void signOut()
    {
        // All three caches are cleared in one try, so an IOException from the first skips the
        // other two; sign-out still goes on after the error is logged.
        try
        {
            FileManager.getInstance(this).clearCache();
            AvatarCache.getInstance(this).evictAll();
            BitmapCache.getInstance(this).evictAll();
        }
        catch (IOException ioe)
        {
            Log.e("FilrHomePagerActivity", "Failed to clear cache on sign out.", ioe);
        }

        //Set the filr url to null when user logs out of server.
        FilrAppState.getInstance().getConfig().setFileUrl(null);
        // The file URL is cleared on the current config before the config itself is replaced with
        // null, so this order must be kept.
        FilrAppState.getInstance().setConfig(this,null);
        FilrPreferences.setSignedOut(getApplicationContext(), true);
        updateSignInButton();
        // Replaces the intent so a later refresh does not see the sign-out action again and sign
        // out a second time.
        setIntent(new Intent());

        FilrUtils.startLoginActivity(this);
    }

    /**
     * Also starts SyncService whenever a site config exists, so every refresh requests a sync.
     */
    private void updateSignInButton()
    {
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        // With no config the title is the empty string, which later counts as blank.
        String siteTitle = (siteInfo != null ? siteInfo.getSiteTitle() : "");

        if (signInButton instanceof Button)
        {
            // The button shows the site title only when a site is configured and its title is not
            // blank; otherwise it shows the sign-in label. Both get two trailing spaces.
            boolean enabled = FilrAppState.getInstance().isConfigured() && (siteTitle != null) && siteTitle.trim().length() != 0;
            if(enabled)
                ((Button) signInButton).setText(siteTitle + "  ");
            else
                ((Button) signInButton).setText(getString(R.string.main_page_sign_in_label) + "  ");
        }

        ImageView offlineImg = (ImageView) findViewById(R.id.offline_imageView);
        // Online means configured, a non-blank title and an active app state; only then is the
        // upload button shown and the offline icon hidden.
        if (FilrAppState.getInstance().isConfigured() && (siteTitle != null) && (siteTitle.trim().length() != 0) && FilrAppState.getInstance().isActive())
        {
            offlineImg.setVisibility(View.GONE);
            uploadButton.setVisibility(View.VISIBLE);
        }
        else
        {
            offlineImg.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.GONE);
        }

        if (siteInfo != null)
        {
            startService(new Intent(this, SyncService.class));
        }

    }

    /**
     * Offers file upload or camera capture; request code 100 for the permission prompt is the one
     * onRequestPermissionsResult handles.
     */
    private void showUploadMenu()
    {
        final CharSequence menu[] = new CharSequence[]{getResources().getString(R.string.upload_file), getResources().getString(R.string.upload_camera_picture)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(menu, new DialogInterface.OnClickListener()
        {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, final int whichPosition)
            {
                // Acts only while the upload button is still visible, so a choice made after the
                // screen went offline is ignored.
                if (uploadButton.getVisibility() == View.VISIBLE)
                {
                    if (whichPosition == 0)
                    {
                        if (!isFinishing())
                        {
                            FilrMainActivity.chooseFilesFromDevice(FilrHomePagerActivity.this, null);
                        }
                    }
                    else
                    {
                        if (whichPosition == 1)
                        {
                            if (!isFinishing())
                            {
                                boolean m = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
                                if (m)
                                {
                                    // checkSelfPermission returns 0 for granted and -1 for denied,
                                    // so the sum is 0 only when both are granted; camera granted
                                    // and storage denied gives 0 + -1 = -1 and leads to the
                                    // request.
                                    int myPermission =
                                        checkSelfPermission(Manifest.permission.CAMERA) +
                                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    if (myPermission == PackageManager.PERMISSION_GRANTED)
                                    {
                                        FilrMainActivity.captureImage(FilrHomePagerActivity.this, null);
                                    }
                                    else
                                    {
                                        // The result arrives in onRequestPermissionsResult with
                                        // code 100, which starts the capture only if the
                                        // permissions are then granted.
                                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            100);
                                    }
                                }
                                else
                                {
                                    FilrMainActivity.captureImage(FilrHomePagerActivity.this, null);
                                }
                            }
                        }
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Anchors the menu at the top left, the upload button's side; the sign-out menu uses the
        // top right.
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The menu has one item, so any selection signs out.
     */
    private void showSignOutMenu()
    {
        final CharSequence menu[] = new CharSequence[] { getResources().getString(R.string.main_page_sign_out_label) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(menu, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichPosition)
            {
                signOut();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Request code 6 has no case in onActivityResult and goes to the base class.
     */
    private void openOverview()
    {
        startActivityForResult(new Intent(FilrHomePagerActivity.this, FilrHomePageOverviewActivity.class), 6);
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);
    }

    /**
     * Sets the left arrow to the previous page's section icon and the right arrow to the next
     * page's. For the phone adapter with five pages at position 0, the left arrow hides and the
     * right shows Shared With Me.
     */
    public void updateNavArrows(int pos)
    {
        int numTabs = pagerAdapter.getCount();

        if (pos > 0)
        {
            FileSection type = pagerAdapter.getLocationAt(pos - 1);
            setSectionIcon(navLeftButton, type);
        }
        else
        {
            setSectionIcon(navLeftButton, FileSection.UNKNOWN);
        }
        // At the last page pos + 1 equals the count, so the right arrow hides.
        if (pos + 1 < numTabs)
        {
            FileSection type = pagerAdapter.getLocationAt(pos + 1);
            setSectionIcon(navRightButton, type);
        }
        else
        {
            setSectionIcon(navRightButton, FileSection.UNKNOWN);
        }
    }

    /**
     * A null type changes nothing. UNKNOWN hides the button and leaves its old image in place; any
     * other section sets its icon and fades the button in over 500 ms.
     */
    public void setSectionIcon(ImageView button, FileSection type)
    {
        if (type != null)
        {
            switch (type)
            {
                case MY_FILES:
                    button.setImageResource(R.drawable.ic_myfiles_small);
                    break;

                case NET_FOLDERS:
                    button.setImageResource(R.drawable.ic_netfolder_small);
                    break;

                case SHARED_BY_ME:
                    button.setImageResource(R.drawable.ic_sharedbyme_small);
                    break;

                case SHARED_WITH_ME:
                    button.setImageResource(R.drawable.ic_shared_small);
                    break;

                case PUBLIC:
                    button.setImageResource(R.drawable.ic_public_small);
                    break;
            }

            if (type != FileSection.UNKNOWN)
            {
                button.setVisibility(View.VISIBLE);
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setDuration(500);
                button.startAnimation(anim);
            }
            else
            {
                button.setVisibility(View.INVISIBLE);
                button.setAnimation(null);
            }
        }
    }

    /**
     * 28 is the request ID onResume gives the force-PIN dialog; confirming it opens passcode
     * management. The force-PIN-disabled dialog uses 0 and so does nothing here.
     */
    @Override
    public void onDialogPositive(SherlockDialogFragment fragment, int requestID)
    {
        if (requestID == 28)
        {
            FilrUtils.startPasscodeManage(this);
        }
    }

    /**
     * Dismissing either dialog needs no action.
     */
    @Override
    public void onDialogNegative(SherlockDialogFragment fragment, int requestID)
    {

    }

    /**
     * Moves the pager one page forward, animated, and updates the arrows for the new position; the
     * right nav arrow triggers it.
     */
    protected void launchCameraUpload()
    {
        int p = viewPager.getCurrentItem();
        int numTabs = pagerAdapter.getCount();

        if (numTabs > p)
        {
            viewPager.setCurrentItem(p + 1, true);
            updateNavArrows(p + 1);
        }
    }

    /**
     * Moves the pager one page back when not already on the first page; the left nav arrow
     * triggers it.
     */
    protected void unregisterStatusReceiver()
    {
        int p = viewPager.getCurrentItem();
        if (p > 0)
        {
            viewPager.setCurrentItem(p - 1, true);
            updateNavArrows(p - 1);
        }
    }

    /**
     * Redraws the home screen from the current app state, unless the intent carries the sign-out
     * action, in which case it signs out and stops.
     */
    public void refresh()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.novell.filr.android.SIGNOUT"))
            {
                signOut();
                return;
            }
        }

        // Sign-in text, offline state and pages are updated before the arrows, because the arrows
        // read the rebuilt adapter.
        updateSignInButton();
        updateOfflineIndicator();
        pagerAdapter.refreshPages();
        // If rebuilding dropped pages below the current index (for example Public vanishing while
        // the phone pager was on index 4 of 5), the pager goes back to the first page.
        if (viewPager.getCurrentItem() >= pagerAdapter.getCount())
        {
            viewPager.setCurrentItem(0);
        }
        updateNavArrows(viewPager.getCurrentItem());
    }


    /**
     * Uses the same online test as updateSignInButton: shows the upload button when online, the
     * offline icon otherwise.
     */
    public void updateOfflineIndicator()
    {
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        String siteTitle = (siteInfo != null ? siteInfo.getSiteTitle() : "");
        ImageView offlineImg = (ImageView) findViewById(R.id.offline_imageView);
        if (FilrAppState.getInstance().isConfigured() && (siteTitle != null) && (siteTitle.trim().length() != 0) && FilrAppState.getInstance().isActive())
        {
            offlineImg.setVisibility(View.GONE);
            uploadButton.setVisibility(View.VISIBLE);
        }
        else
        {
            offlineImg.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Empty by design; nothing happens when the home view reports a refresh.
     */
    public void onHomeRefreshed() { }

    /**
     * Results for request codes 1 and 2 are forwarded to UploadActivity; every other code goes to
     * the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("FilrHomePagerActivity", "RequestCode: " + requestCode + " ResultCode:" + resultCode);
        switch (requestCode)
        {
            case 1:
            case 2:
                if (data != null)
                {
                    // The returned data intent is reused: its target becomes UploadActivity and
                    // its action SEND, so any file URIs it carries reach the upload screen.
                    data.setComponent(new ComponentName(this, UploadActivity.class));
                    data.setAction(Intent.ACTION_SEND);
                    data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Started for a result with code 4, which falls to the base class handling
                    // when it returns.
                    startActivityForResult(data, 4);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Screen width in dp is pixels divided by density: 1080 px at density 3.0 gives 360 dp
        // (phone layout), while 1280 px at density 2.0 gives 640 dp (wide layout).
        int dpWidth = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        if (dpWidth >= 533)
        {
            setContentView(R.layout.home_page_wide);
            isWideLayout = true;
            viewPager = (ViewPager) findViewById(R.id.homeViewPager);
            pagerAdapter = new WidePagerAdapter(getSupportFragmentManager());
        }
        else
        {
            setContentView(R.layout.home_page_phone);
            isWideLayout = false;
            viewPager = (ViewPager) findViewById(R.id.homePhoneViewPager);
            pagerAdapter = new PhonePagerAdapter(getSupportFragmentManager());
        }
        // The adapter is attached before any saved page is restored, because setCurrentItem needs
        // the page count.
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int i)
            {
                // Nothing
            }

            @Override
            public void onPageScrolled(int currentPage, float positionOffset, int positionOffsetPixels)
            {
                // onPageScrolled reports the left-hand page while a swipe is in progress, so the
                // arrows follow the page being left until the swipe settles.
                updateNavArrows(currentPage);
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
                // Nothing
            }
        });

        if (savedInstanceState != null)
        {
            // A saved page is restored only when the layout kind matches, since the wide and phone
            // adapters number their pages differently.
            if (savedInstanceState.getBoolean("wasWide") == isWideLayout)
            {
                viewPager.setCurrentItem(savedInstanceState.getInt("currentPage"));
            }
        }

        // The order here sets the positions the shortcut click listener switches on.
        if (shortcuts.isEmpty())
        {
            shortcuts.add(new ShortcutItem(R.drawable.ic_whatsnew, R.string.what_is_new_label));
            shortcuts.add(new ShortcutItem(R.drawable.ic_downloads, R.string.downloads_label));
            shortcuts.add(new ShortcutItem(R.drawable.ic_search, R.string.search_label));
            shortcuts.add(new ShortcutItem(R.drawable.ic_settings, R.string.settings));
        }

        uploadButton = (ImageView) findViewById(R.id.addUpload_imageView);
        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showUploadMenu();
            }
        });

        // The left arrow steps back a page and the right arrow steps forward.
        navLeftButton = (ImageView) findViewById(R.id.recents_imageView_navLeft);
        navLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                unregisterStatusReceiver();
            }
        });
        navRightButton = (ImageView) findViewById(R.id.recents_imageView_navRight);
        navRightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                launchCameraUpload();
            }
        });
        signInButton = findViewById(R.id.SignIn_Button);

        slideBar = findViewById(R.id.recents_slidebar_layout);

        // The grid and gesture setup need signInButton, slideBar and viewPager, so they come after
        // those lookups.
        GridView shortcutGrid = (GridView)findViewById(R.id.shortcuts_grid);
        shortcutGrid.setVerticalScrollBarEnabled(false);
        shortcutGrid.setAdapter(new ShortcutAdapter(this, shortcuts));

        setupShortcuts(shortcutGrid);

        setupGestures();

        //check for exit_app
        Intent intent = getIntent();
        if (intent != null)
        {
            // An "exit_app" extra finishes the activity right after it is built.
            if (intent.getBooleanExtra("exit_app", false))
            {
                finish();
            }
        }
    }

    /**
     * Handles the camera permission request from the upload menu; on grant it starts the capture,
     * otherwise it shows an error toast.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 100:
                // Both storage and camera must be granted; a denial of either leaves only the
                // toast.
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    FilrMainActivity.captureImage(this, null);
                }
                else
                {
                    Toast.makeText(this, R.string.camera_permission_error, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Order matters: pending uploads are sent first, then the PIN rules are checked, and only then
     * does the screen go to login or refresh.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        uploadPendingFiles(getApplicationContext());

        String PIN_FORCE_DIALOG = "forcePinDialogTag";

        // The file-picker flag is reset on every resume, so a picker session never carries over
        // into a new one.
        FilrPreferences.setFilePickerEnabled(getApplicationContext(), false); // always set back to false for resume/re-creation of activity.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (FilrAppState.getInstance().isConfigured())
            {
                // When the server forces a PIN and no local passcode exists, a notice with ID 28
                // appears; confirming it opens passcode management through onDialogPositive.
                boolean serverSetPinIsActive = FilrAppState.getInstance().getConfig().getForcePinCode();
                if (serverSetPinIsActive && !FilrPreferences.hasPasscode(getApplication()))
                {
                    AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
                            -1,
                            28,
                            R.drawable.filr_notification,
                            R.string.notification_title,
                            getString(R.string.force_pin_description),
                            R.string.ok,
                            -1);
                    newFragment.show(getSupportFragmentManager(), PIN_FORCE_DIALOG);
                }
            }
        }

        // If the server no longer forces a PIN but the stored flag shows it did before, the flag
        // is cleared and a one-time notice says the requirement was lifted.
        if(FilrAppState.getInstance().isConfigured() && !FilrAppState.getInstance().getConfig().getForcePinCode()) //session check to deactivate pin is active for logged in sessions
        {
            boolean wasActive = FilrPreferences.isForcePinActive(getApplicationContext());
            if (wasActive)
            {
                FilrPreferences.setForcePinActive(getApplicationContext(), false);
                final String PIN_FORCE_DISABLED_DIALOG = "ForcePinDisabled";
                AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
                        -1,
                        0,
                        R.drawable.filr_notification,
                        R.string.notification_title,
                        getString(R.string.force_pin_disabled_description),
                        R.string.ok,
                        -1);
                newFragment.show(getSupportFragmentManager(), PIN_FORCE_DISABLED_DIALOG);
            }
        }

        // Records that the server currently forces a PIN, so the next resume can detect when that
        // requirement is lifted.
        if (FilrAppState.getInstance().isConfigured() && FilrAppState.getInstance().getConfig().getForcePinCode()) //always set if we have a session and active
        {
            FilrPreferences.setForcePinActive(getApplicationContext(), FilrAppState.getInstance().getConfig().getForcePinCode());
        }

        // Without a configured site the activity goes to login and refresh is skipped.
        if (!FilrAppState.getInstance().isConfigured())
        {
            FilrUtils.startLoginActivity(this);
        }
        else
        {
            refresh();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The page index goes with the layout kind, since onCreate restores the index only for the
        // same kind of adapter.
        outState.putInt("currentPage", viewPager.getCurrentItem());
        outState.putBoolean("wasWide", isWideLayout);
    }
}
