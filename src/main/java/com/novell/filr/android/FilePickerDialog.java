/*
 * Dialog fragment for browsing three sources (My Files, Shared With Me and Net Folders) in tabs,
 * each backed by a FilrListView, and picking a file or folder, or several files in multi-select
 * mode. onCreateDialog reads the arguments packed by newInstance, builds the layout, sets up every
 * list through the load methods and wires the tabs and buttons. Results go to the hosting activity
 * as DialogResultListener calls carrying the dialog id; the activity can then read
 * getCurrentSelection or getCurrentFolder. currentSource names the list last loaded, tapped or
 * switched to, and decides which list those getters read. actionButton, dialogCreating and
 * selectedItems are static, so every instance shares them.
 */
package com.novell.filr.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.BrandingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilePickerDialog extends SherlockDialogFragment
{
    /**
     * The hosting activity, cast in onCreateDialog.
     */
    DialogResultListener callback;

    public FilrListView myFilesList;

    /**
     * Static so that setPositiveEnabled can reach it without an instance; it holds the button of
     * the most recently built dialog.
     */
    private static Button actionButton;

    public TextView titleView;

    private FilrListView netFolderList;
    private FilrListView sharedWithList;

    /**
     * Each loaded flag limits the matching load method's list setup to once per instance.
     */
    private boolean myFilesLoaded = false;

    private boolean netFoldersLoaded = false;

    private boolean sharedLoaded = false;

    private TabHost tabHost;

    /**
     * Null until the first load method runs; the selection getters return null while it matches no
     * section.
     */
    private FileSection currentSource;

    private boolean showFiles = false;

    /**
     * No method here changes it, so every list is set up to show folders.
     */
    private boolean showFolders = true;

    private int dialogId;

    /**
     * Handed to each list during setup, so it must be set before onCreateDialog to take effect.
     */
    private FilrItem disabledItem = null;

    /**
     * True while onCreateDialog builds the views; button updates are skipped meanwhile because
     * actionButton may be null or still point at an earlier dialog's button.
     */
    private static boolean dialogCreating = false;

    public boolean multiSelect;

    /**
     * Items chosen in multi-select mode; the action button sums their sizes against the cache
     * limit, and loadMyFiles adds them to the My Files adapter.
     */
    public static List<FilrItem> selectedItems = new ArrayList<FilrItem>();

    /**
     * Inflates the tab indicator layout and sets its icon.
     */
    private View createTabView (final Context context, Drawable icon, int title) {
        // The title argument is the layout resource to inflate; addTab passes tab_view.
        View view = LayoutInflater.from(context).inflate(title, null);
        assert view != null;
        ImageView iv_tab = (ImageView) view.findViewById(R.id.tabsText);
        if (null != iv_tab){
            iv_tab.setImageDrawable(icon);
        }
        return view;
    }

    /**
     * Resource ids become strings here, so the arguments carry text; dialog_id is echoed back in
     * every callback so the activity can tell dialogs apart.
     */
    public static FilePickerDialog newInstance(Context context, int id, FilrItem downloadItem, int titleID, int actionName, boolean showFiles, boolean select)
    {
        FilePickerDialog frag = new FilePickerDialog();
        Bundle args = new Bundle();
        args.putParcelable("item", downloadItem);
        args.putString("title", context.getString(titleID));
        args.putString("action_button", context.getString(actionName));
        args.putBoolean("show_files", showFiles);
        args.putInt("dialog_id", id);
        args.putBoolean("multiselect", select);

        frag.setArguments(args);
        return frag;
    }

    private void setDialogWidth(Dialog dialog)
    {
        // Caps the width at 450 dp: at density 2.0 the cap is 900 px, so a 720 px screen keeps 720
        // and a 1600 px screen gets 900.
        int dialogMaxSize = (int)(450*getResources().getDisplayMetrics().density);
        int dialogWidth = getResources().getDisplayMetrics().widthPixels;

        if(dialogWidth >= dialogMaxSize)
        {
            //in tablet, the width is 450dp max
            dialogWidth = dialogMaxSize;
        }

        // The width is written into the window's current attributes object.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dialogWidth;
    }

    private void addTab (String tag, Drawable icon, int id, int title)
    {
        View tabView = createTabView(tabHost.getContext(), icon, title);
        TabSpec tab_specs = tabHost.newTabSpec(tag);
        tab_specs.setIndicator(tabView);
        tab_specs.setContent(id);
        tabHost.addTab(tab_specs);
    }

    /**
     * Static entry point for enabling or disabling the action button; ignored while a dialog is
     * being created.
     */
    public static void setPositiveEnabled (boolean enabled)
    {
        if (!dialogCreating) {
            actionButton.setEnabled(enabled);
        }
    }

    private void loadMyFiles() {
        // currentSource is set on every call, including tab switches, before the one-time setup.
        currentSource = FileSection.MY_FILES;
        if (!myFilesLoaded) {
            myFilesList.setUpWithOptions(getSherlockActivity(), FileSection.MY_FILES, null, false, showFiles, showFolders, false, multiSelect);
            myFilesList.showRootOrEmptyState();
            myFilesList.hideSearchIcon();
            myFilesList.setTitleField(titleView);
            myFilesList.markInitialized();
            // Tapping a file (not a folder) marks it current and reports a positive result at
            // once, without the action button; in multi-select mode the button is disabled first.
            myFilesList.setFileItemClickHandler(new FilrListView.FileClickListener()
            {
                @Override
                public void onItemSelected(FilrItem item)
                {
                    currentSource = FileSection.MY_FILES;
                    updateButtonState(!multiSelect);
                    if(!item.isFolder())
                    {
                        myFilesList.setCurrentItem(item);
                        callback.onDialogPositive(FilePickerDialog.this, dialogId);
                    }
                }
            });
            myFilesList.setDisabledItem(disabledItem);
            myFilesLoaded = true;

            // Items picked earlier are put back into the adapter, so a restored multi-select
            // session shows them again.
            if (selectedItems.size() > 0) {
                myFilesList.adapter.addItems(selectedItems);
                myFilesList.restoreScrollPosition();
            }
        }
    }

    private void loadNetFolders() {
        currentSource = FileSection.NET_FOLDERS;
        if (!netFoldersLoaded) {
            netFolderList.setUpWithOptions(getSherlockActivity(), FileSection.NET_FOLDERS, null, false, showFiles, showFolders, false, multiSelect);
            netFolderList.showRootOrEmptyState();
            netFolderList.hideSearchIcon();
            netFolderList.setTitleField(titleView);
            netFolderList.markInitialized();
            netFolderList.setFileItemClickHandler(new FilrListView.FileClickListener()
            {
                @Override
                public void onItemSelected(FilrItem item)
                {
                    currentSource = FileSection.NET_FOLDERS;
                    updateButtonState(!multiSelect);
                    if(!item.isFolder())
                    {
                        netFolderList.setCurrentItem(item);
                        callback.onDialogPositive(FilePickerDialog.this, dialogId);
                    }
                }
            });

            netFolderList.setDisabledItem(disabledItem);
            netFoldersLoaded = true;
        }
    }

    private void loadSharedWithMe() {
        currentSource = FileSection.SHARED_WITH_ME;
        if (!sharedLoaded) {
            sharedWithList.setUpWithOptions(getSherlockActivity(), FileSection.SHARED_WITH_ME, null, false, showFiles, showFolders, false, multiSelect);
            sharedWithList.showRootOrEmptyState();
            sharedWithList.hideSearchIcon();
            sharedWithList.setTitleField(titleView);
            sharedWithList.setFileItemClickHandler(new FilrListView.FileClickListener()
            {
                @Override
                public void onItemSelected(FilrItem item)
                {
                    currentSource = FileSection.SHARED_WITH_ME;
                    updateButtonState(!multiSelect);
                    if(!item.isFolder())
                    {
                        sharedWithList.setCurrentItem(item);
                        callback.onDialogPositive(FilePickerDialog.this, dialogId);
                    }
                }
            });
            sharedWithList.setDisabledItem(disabledItem);
            sharedLoaded = true;
        }
    }

    private void closeDialog() {
        dismiss();
    }

    /**
     * When nothing was tapped, this falls back to the open folder: My Files also falls back to its
     * root, while the other two use only the current folder, which may be null.
     */
    public FilrItem getCurrentSelection() {
        FilrItem selection = null;
        if (currentSource == FileSection.MY_FILES) {
            selection = myFilesList.getCurrentItem();
            if (selection == null) {
                selection = myFilesList.getCurrentFolderOrRoot();
            }
        } else if (currentSource == FileSection.NET_FOLDERS) {
            selection = netFolderList.getCurrentItem();
            if (selection == null) {
                selection = netFolderList.getCurrentFolder();
            }
        } else if (currentSource == FileSection.SHARED_WITH_ME) {
            selection = sharedWithList.getCurrentItem();
            if (selection == null) {
                selection = sharedWithList.getCurrentFolder();
            }
        }
        return selection;
    }

    /**
     * Passes a listing result to the list for the given section; a section matching none of the
     * three is ignored.
     */
    public void selectItem(int pos, FilrItem item, FileSection section) {
        if (section == FileSection.MY_FILES) {
            myFilesList.onListingResult(pos, item);
        } else if(section == FileSection.NET_FOLDERS) {
            netFolderList.onListingResult(pos, item);
        }else if(section == FileSection.SHARED_WITH_ME) {
            sharedWithList.onListingResult(pos, item);
        }
    }

    /**
     * Reads the keys written by saveState. Tab numbers follow the addTab order: 0 is My Files, 1
     * is Shared With Me, 2 is Net Folders.
     */
    public void restoreState( Bundle savedInstanceState )
    {
        Bundle state = savedInstanceState.getBundle("list_state");
        // Replaces the shared selection list with the saved one.
        selectedItems = savedInstanceState.getParcelableArrayList("SelectedItems");
        int currTab = savedInstanceState.getInt("currenttab", -1);
        if (currTab > -1) {
            tabHost.setCurrentTab(currTab);
        }
        // Only the current tab's list state was saved, so only that list is restored.
        switch (currTab) {
            case 0:
                myFilesList.restoreState(state);
                myFilesList.restoreScrollPosition();
                myFilesList.setVisibility(View.VISIBLE);
                break;
            case 1:
                sharedWithList.restoreState(state);
                sharedWithList.restoreScrollPosition();
                break;
            case 2:
                netFolderList.restoreState(state);
                netFolderList.restoreScrollPosition();
                break;
        }
    }

    public void setDisabledItem(FilrItem disabledItem)
    {
        this.disabledItem = disabledItem;
    }

    /**
     * false always disables the button; true enables it only when getCurrentSelection finds
     * something. Callers here pass !multiSelect, so in multi-select mode they disable the button,
     * and setPositiveEnabled is the method that can turn it on.
     */
    public void updateButtonState(boolean enabled)
    {
        if (!dialogCreating) {
            if (!enabled) {
                actionButton.setEnabled(enabled);
            }else{
                actionButton.setEnabled(getCurrentSelection() !=null);
            }
        }
    }

    /**
     * Unlike getCurrentSelection, this ignores the tapped item and returns the open folder or the
     * section root.
     */
    public FilrItem getCurrentFolder() {
        FilrItem selection = null;
        if (currentSource == FileSection.MY_FILES) {
            selection = myFilesList.getCurrentFolderOrRoot();
        } else if (currentSource == FileSection.NET_FOLDERS) {
            selection = netFolderList.getCurrentFolderOrRoot();
        } else if (currentSource == FileSection.SHARED_WITH_ME) {
            selection = sharedWithList.getCurrentFolderOrRoot();
        }
        return selection;
    }

    public FileSection getCurrentSource() { return currentSource; }

    /**
     * Uses the same keys as onSaveInstanceState but returns a separate bundle, which restoreState
     * reads back.
     */
    public Bundle saveState()
    {
        Bundle outState = new Bundle();
        Bundle listState = null;

        switch(tabHost.getCurrentTab()){
            case 0:
                listState = myFilesList.getSavedState();
                break;

            case 1:
                listState = sharedWithList.getSavedState();
                break;

            case 2:
                listState = netFolderList.getSavedState();
                break;
        }

        outState.putBundle("list_state", listState);
        // The cast needs selectedItems to be an ArrayList.
        outState.putParcelableArrayList("SelectedItems", (ArrayList<? extends Parcelable>) selectedItems);
        outState.putInt("currenttab", tabHost.getCurrentTab());
        return outState;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Restores from a nested filepickerstate bundle only when the file-picker preference is
        // on, and does so before super.onActivityCreated.
        if(savedInstanceState != null){
            if(FilrPreferences.isFilePickerEnabled(getActivity())) {
                Bundle savedData = savedInstanceState.getBundle("filepickerstate");
                if (savedData != null)
                    restoreState(savedData);
            }
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Set first so that updateButtonState and setPositiveEnabled do nothing until the button
        // below is built and configured.
        dialogCreating = true;
        final Bundle args = getArguments();
        showFiles = args.getBoolean("show_files");
        dialogId = args.getInt("dialog_id");
        multiSelect = args.getBoolean("multiselect");
        // The host activity must implement DialogResultListener, or this cast throws.
        callback = (DialogResultListener) getActivity();

        if (savedInstanceState != null) {
            // A saved bundle without the key yields null, which is replaced with an empty list.
            selectedItems = savedInstanceState.getParcelableArrayList("SelectedItems");
            if (selectedItems == null)
                selectedItems = new ArrayList<FilrItem>();
        }

        {
                // Back reports a negative result to the activity without calling the default
                // handler, so the dialog does not cancel itself here.
                Dialog main =
                        new Dialog(getActivity(), getTheme())
                        {
                            @Override
                            public void onBackPressed() {
                                ((DialogResultListener) getActivity()).onDialogNegative(FilePickerDialog.this, dialogId);
                            }
                        };
                //get main layout
                final View dialogLayout =
                        new DialogFrameLayout(getActivity(),
                                null,
                                1000,
                                800);
                //get title view
                titleView = (TextView) dialogLayout.findViewById(R.id.dialogTitle);
                // Falls back to choose_location when the title argument is null or empty.
                if(!TextUtils.isEmpty(args.getString("title")))
                {
                    titleView.setText(args.getString("title"));
                }
                else
                {
                    titleView.setText(R.string.choose_location);
                }

                // The frame's save button is reused as a clear-selection control and is shown only
                // in multi-select mode.
                TextView clearButton = (TextView) dialogLayout.findViewById(R.id.dialogSaveButton);

                if (!multiSelect)
                    clearButton.setVisibility(View.GONE);
                else {
                    clearButton.setVisibility(View.VISIBLE);
                    clearButton.setText(R.string.clear_selection);
                    clearButton.setEnabled(true);
                    clearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the shared selection and refreshes My Files only; the other
                            // lists keep their state.
                            selectedItems.clear();
                            titleView.setText(R.string.select_files);
                            myFilesList.refresh(true);
                        }
                    });

                }

                //inflate the actual content view
                View browseView = LayoutInflater.from(getActivity()).inflate(R.layout.browse_dialog, null);

                assert browseView != null;
                FrameLayout contentLayout = (FrameLayout) dialogLayout.findViewById(R.id.dialogContentView);
                contentLayout.addView(browseView);

                //content views
                myFilesList = (FilrListView) browseView.findViewById(R.id.myfileListView);
                sharedWithList = (FilrListView) browseView.findViewById(R.id.sharedWithListView);
                netFolderList = (FilrListView) browseView.findViewById(R.id.netFolderListView);

                //Initialize the lists
                loadMyFiles();
                loadNetFolders();
                loadSharedWithMe();

                //tab host
                tabHost = (TabHost) browseView.findViewById(android.R.id.tabhost);
                tabHost.setBackground(BrandingUtil.getMainHeaderDrawable(getActivity()));
                // setup has to run before tabs are added, and the listener is attached before
                // addTab so that the first tab selection also goes through it.
                tabHost.setup();

                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
                {
                    @Override
                    public void onTabChanged(String tabId)
                    {
                        // These tags must match the ones given to addTab below.
                        if (tabId.equals("tabmyfiles")) {
                            loadMyFiles();
                        }
                        else if (tabId.equals("tabnetfolders")) {
                            loadNetFolders();
                        }
                        else if (tabId.equals("tabsharedwith")) {
                            loadSharedWithMe();
                        }
                        // Does nothing while dialogCreating is still true.
                        updateButtonState(!multiSelect);
                    }
                });

                //add tabs
                addTab("tabmyfiles", this.getResources().getDrawable(R.drawable.ic_myfiles_small),
                        (int) R.id.myfileListView, (int) R.layout.tab_view);
                addTab("tabsharedwith", this.getResources().getDrawable(R.drawable.ic_shared_small),
                        (int) R.id.sharedWithListView, (int) R.layout.tab_view);
                addTab("tabnetfolders", this.getResources().getDrawable(R.drawable.ic_netfolder_small),
                        (int) R.id.netFolderListView, (int) R.layout.tab_view);

                //positive button
                actionButton = (Button) dialogLayout.findViewById(R.id.positiveButton);
                if (!TextUtils.isEmpty(args.getString("action_button"))) {
                    actionButton.setText(args.getString("action_button"));
                }
                else
                    actionButton.setText(R.string.select);

                // Starts disabled; the updateButtonState call at the end of creation may enable
                // it.
                actionButton.setEnabled(false);

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Multi select checks the total size against the cache limit
                        if (multiSelect){
                            try {
                                FileManager.getInstance(getActivity());
                                long storage = FilrPreferences.getMaxCacheSize(getActivity());
                                // The limit is stored in megabytes and converted to bytes here:
                                // 100 becomes 104,857,600.
                                storage = storage * 1024 * 1024;

                                long totalItems = 0;
                                Iterator it = selectedItems.iterator();
                                while (it.hasNext()) {
                                    FilrItem i = (FilrItem) it.next();
                                    totalItems += i.getSize();
                                }

                                // A total equal to the limit also counts as too large: the user
                                // gets an alert, the dialog stays open and no callback is sent.
                                if (totalItems >= storage)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(R.string.notification_title);
                                    builder.setMessage(R.string.file_size_greater_than_cache_size);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    AlertDialog alert = builder.create();

                                    // The alert is skipped when the activity is finishing.
                                    if (!getActivity().isFinishing())
                                        alert.show();
                                } else {
                                    callback.onDialogPositive(FilePickerDialog.this, dialogId);
                                }
                            } catch ( IOException ex ) {
                                // On IOException the stack trace is printed and no result is sent.
                                ex.printStackTrace();
                            }
                        } else {
                            callback.onDialogPositive(FilePickerDialog.this, dialogId);
                        }
                    }
                });

                //cancel button
                Button cancelButton = (Button) dialogLayout.findViewById(R.id.negativeButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first, then tells the activity.
                        closeDialog();
                        callback.onDialogNegative(FilePickerDialog.this, dialogId);
                    }
                });

                // Window features have to be requested before setContentView, which Android
                // enforces.
                main.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
                main.setContentView(dialogLayout);
                main.setCancelable( true );
                main.setCanceledOnTouchOutside(true);
                main.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                main.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                setDialogWidth(main);

                // Creation is finished, so the button state is now actually applied: in
                // single-select mode it is enabled only if a selection exists, and in multi-select
                // mode it is disabled.
                dialogCreating = false;
                updateButtonState(!multiSelect);

                if (savedInstanceState != null) {
                    Bundle state = savedInstanceState;
                    // Same restore as restoreState, except that the selection list was already
                    // read above and nothing is restored when list_state is missing.
                    int currTab = state.getInt("currenttab", -1);
                    if (currTab != -1)
                        tabHost.setCurrentTab(currTab);
                    state = state.getBundle("list_state");
                    if (state != null) {
                        switch (currTab) {
                            case 0:
                                myFilesList.restoreState(state);
                                myFilesList.restoreScrollPosition();
                                break;
                            case 1:
                                sharedWithList.restoreState(state);
                                sharedWithList.restoreScrollPosition();
                                break;
                            case 2:
                                netFolderList.restoreState(state);
                                netFolderList.restoreScrollPosition();
                                break;
                        }
                    }
                }
                return main;
            }
        }

    @Override
    public void onPause()
    {
        // My Files is saved unconditionally; the other two lists only once their listView exists.
        myFilesList.saveScrollPosition();

        if (netFolderList.listView != null)
            netFolderList.saveScrollPosition();

        if (sharedWithList.listView != null)
            sharedWithList.saveScrollPosition();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the current tab's list state is saved, which matches the single-list restore in
        // onCreateDialog.
        Bundle state = null;

        switch (tabHost.getCurrentTab()) {
            case 0:
                state = myFilesList.getSavedState();
                break;
            case 1:
                state = sharedWithList.getSavedState();
                break;
            case 2:
                state = netFolderList.getSavedState();
                break;
        }

        outState.putBundle("list_state", state);
        outState.putParcelableArrayList("SelectedItems", (ArrayList<? extends Parcelable>) selectedItems);
        outState.putInt("currenttab", tabHost.getCurrentTab());
        tabHost.getCurrentTab();
        super.onSaveInstanceState(outState);
    }
}
