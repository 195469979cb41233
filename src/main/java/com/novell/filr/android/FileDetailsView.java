/*
 * Shows the properties of one FilrItem (icon, name, path, size, creator, last modifier, whether it
 * has been downloaded) above a list of the shares on it. Callers must run setLayoutAndBind or
 * setupViews first: it inflates the layout and a header view, looks up every child view and
 * attaches the header to the shares ListView. Only then can bindDetails run; it fills those views
 * and builds a SectionedListAdapter with a "shared by" and a "shared with" section, each backed by
 * a content-provider cursor. User names and avatars arrive through DisplayNameLoader callbacks,
 * which swap a loading indicator out for the name. The view's Context is used as an Activity
 * throughout.
 */
package com.novell.filr.android;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.AvatarCache;
import com.novell.filr.android.service.DisplayNameLoader;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.ResultCallback;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.DateHelper;
import com.novell.filr.android.util.FileIconHelper;
import com.novell.filr.android.util.FilrUtils;
import com.novell.filr.android.util.PathUtils;

public class FileDetailsView extends LinearLayout {

    /**
     * Stays null until setupViews finds details_actionbar, and stays null for layouts without one;
     * every use checks for null first.
     */
    private View actionBar = null;
    private TextView titleView;
    private ImageButton closeButton;

    private ImageView iconView;
    private TextView nameText;
    private TextView pathText;
    private TextView sizeText;
    private TextView createdTimeText;
    private TextView modifiedTimeText;
    private TextView creatorNameText;
    private ImageView creatorIcon;
    private LinearLayout modifiedUserItem;
    protected AvatarCache imageCache;
    private ListView sharedListView;
    private FileDetailsUserAdapter sharedByAdapter;
    private FileDetailsUserAdapter sharedWithAdapter;

    private LinearLayout downloadView;

    /**
     * Set to file_details_view by the constructor and replaced by setLayoutAndBind before
     * inflation.
     */
    private int layoutId = 0;
    private FilrItem entry;
    /**
     * Created by bindDetails; the item click handler reads rows from it, so clicks before binding
     * cannot be resolved.
     */
    private SectionedListAdapter adapter;
    private Context context;

    // Height of the action bar as laid out
    private static int     actionBarHeight;

    public FileDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        layoutId = R.layout.file_details_view;

        // A process-wide singleton taken from the application context, so it outlives this view.
        imageCache = AvatarCache.getInstance(context.getApplicationContext());
    }
    
    /**
     * GONE frees the first view's space, so the second view takes its place in the row.
     */
    private void swapViews(final View firstView, final View secondView) {
        firstView.setVisibility(View.GONE);
        secondView.setVisibility(View.VISIBLE);
    }
    
    /**
     * INVISIBLE keeps the content view's space, so the row does not jump when the name arrives.
     * The indicator's left compound drawable must exist and be an AnimationDrawable, or this
     * throws.
     */
    private void showLoading(final TextView progressIndicatorView, final View indicatedView) {
        progressIndicatorView.setText(R.string.loading);
        indicatedView.setVisibility(View.INVISIBLE);
        
        final Drawable[] drawables = progressIndicatorView.getCompoundDrawables();
        drawables[0].setVisible(true, true);
        
        // Start the frame animation after a short delay
        Handler handler = new Handler(); 
        // The Handler is bound to the calling thread's looper, the UI thread here, so the
        // animation starts on that thread.
        handler.postDelayed(new Runnable() { 
             public void run() { 
                  ((AnimationDrawable)drawables[0]).start(); 
             } 
        }, 50); 
    }

    /**
     * Runs two queries with the same entry_id selection, newest share first, on the calling
     * thread, and gives each cursor to its own section adapter.
     */
    private void loadShares(FileSection parentSection, final long entryId) {
        Activity activity  = getActivity();
        Uri shareListURI = FilrDatabaseProvider.SHARE_BY_CONTACT_URI;
        Cursor cursor = activity.getContentResolver().query(shareListURI,
                                                            null,
                                                            "entry_id= ?",
                                                            new String[] { String.valueOf(entryId) },
                                                            "share_date DESC");
        // changeCursor replaces the cursor the section adapter held before.
        sharedByAdapter.changeCursor(cursor);

        shareListURI = FilrDatabaseProvider.SHARE_WITH_CONTACT_URI;
        cursor = activity.getContentResolver().query(shareListURI,
                                                            null,
                                                            "entry_id= ?",
                                                            new String[] { String.valueOf(entryId) },
                                                            "share_date DESC");
        sharedWithAdapter.changeCursor(cursor);
    }

    /**
     * The creator is always loaded. If the created date is null, the created line keeps its
     * inflated text.
     */
    private void bindCreation(FilrItem item){
       loadUserInfo(item.getCreatorId(), item.getCreatorUrl(), creatorIcon, creatorNameText);
       if(item.getCreatedDate() != null){
           createdTimeText.setText(getResources().getString(
                   R.string.file_property_created,
                       DateHelper.formatDisplayDate(getActivity(), item.getCreatedDate(),true)
                   ));
       }
    }

    private void bindModification(FilrItem item){
        // The two comparisons together mean the modification is strictly later than the creation.
        // With equal dates, for example a file never edited, the modifier row is hidden.
        if( (item.getLastModified() != null ) && (item.getCreatedDate() != null ) &&
                item.getLastModified().compareTo(item.getCreatedDate())!=0 &&
                item.getLastModified().compareTo(item.getCreatedDate())>=0){
            
            // The same URL is treated as the same user, so only the time is shown, on the
            // creator's row.
            if(item.getCreatorUrl().equals(item.getModifierUrl())){
                modifiedTimeText.setText(getResources().getString(R.string.file_property_modified,
                        DateHelper.formatDisplayDate(getActivity(), item.getLastModified(),true)));
                modifiedUserItem.setVisibility(View.GONE);
            } else {
                // A different user gets a separate row with name and avatar. INVISIBLE, rather
                // than GONE, keeps the creator row's time slot in place.
                modifiedTimeText.setVisibility(View.INVISIBLE);
                modifiedUserItem.setVisibility(View.VISIBLE);
                TextView modifedUserNameText = (TextView) modifiedUserItem.findViewById(R.id.fileModifidiedUserNameText);
                TextView modifiedUserModificationTimeText= (TextView) modifiedUserItem.findViewById(R.id.fileModifidiedUserModificationTimeText);
                ImageView modifedUserIconView = (ImageView) modifiedUserItem.findViewById(R.id.fileModifidiedUserIcon);
                loadUserInfo(item.getModifierId(), item.getModifierUrl(), modifedUserIconView, modifedUserNameText);
                modifiedUserModificationTimeText.setText(getResources().getString(R.string.file_property_modified,
                        DateHelper.formatDisplayDate(getActivity(), item.getLastModified(),true)));

            }
        } else {
            modifiedUserItem.setVisibility(View.GONE);
        }
    }
    
    private void updateDownloadVisibility( FilrItem item) {
        // A row id of -1 or below means there is no local download record for this entry.
        long downloadId = FilrDatabaseHelper.findDownloadRowId( getActivity().getApplicationContext(), item.getEntryId() );
        if ( downloadId > -1 )
        {
            downloadView.setVisibility( View.VISIBLE );
        }
        else
        {
            downloadView.setVisibility( View.INVISIBLE );
        }
        
    }
    
    /**
     * Throws ClassCastException if the view was inflated with a non-Activity context.
     */
    private Activity getActivity()
    {
        return (Activity)context;
    }

    public void hideActionBar(){
        if ( actionBar != null ){
            actionBar.setVisibility(INVISIBLE);
            // Zero height makes the invisible bar take no vertical space. INVISIBLE on its own
            // would still reserve it.
            actionBar.getLayoutParams().height = 0;
        }
    }

    /**
     * Must run before bindDetails, because bindDetails writes into the views found here.
     */
    protected void setLayoutAndBind(int layoutId, FilrItem list) {
            this.layoutId = layoutId;
        setupViews(list);
    }
    
    // Shows a loading indicator in place of the user's name, then loads the
    // display name and avatar of the given user and shows them.
    public void loadUserInfo(long id, String url, ImageView iconView, TextView displayNameTextView) {
        final DisplayNameLoader loader = new DisplayNameLoader(getActivity());

        final long userId = id;
        final String userUrl = url;
        // For a negative id or a blank URL nothing is loaded, and the name and icon views keep
        // their current content.
        if(userId > -1 && userUrl!=null && userUrl.trim().length()!=0){
            // The loading indicator must be a sibling of the icon, with id file_details_loading.
            // The name's parent is the block hidden while loading.
            final TextView loadingView = (TextView) ((View) iconView.getParent()).findViewById(R.id.file_details_loading);
            final TextView textView = displayNameTextView;
            final View contentView = (View) textView.getParent();
            showLoading(loadingView, contentView);
            loader.loadDisplayName(userId, userUrl, new ResultCallback<String>() {
                
                @Override
                public void onSuccess(String displayName) {
                    final Activity activity = getActivity();
                    // The callback can arrive after the screen is closing; views are touched only
                    // while the activity is alive.
                    if(activity!=null && !(activity.isFinishing())){
                        textView.setText(displayName);
                        swapViews(loadingView, contentView);
                
                        // also set up the icon
                        final AvatarCache imageLoader =  AvatarCache.getInstance(getContext().getApplicationContext());
                        // The cache is only read here, keyed by user id. A missing or zero-height
                        // bitmap falls back to the generic user icon.
                        Bitmap bitmap = (Bitmap)imageLoader.get(Long.valueOf(userId));
                        if(bitmap!=null && bitmap.getHeight()>0) {
                            iconView.setImageBitmap(bitmap);
                        }else{
                            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user));
                        }
                    }
                }
                
                @Override
                public void onError(int reason, Throwable exception) {
                    final Activity activity = getActivity();
                    if(activity!=null && !(activity.isFinishing())){
                        // On failure the icon is left unchanged; only the name shows
                        // "unavailable".
                        textView.setText(getResources().getString(R.string.unavailable));
                        swapViews(loadingView, contentView);
                    }
                }
                
            });
        }
    }

    protected void setupViews(FilrItem list) {
        LayoutInflater inflater = 
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The main layout is attached to this view. The header is inflated without a parent so it
        // can be handed to the ListView as a header.
        inflater.inflate(layoutId, this);
        View listheader = inflater.inflate(R.layout.file_details_list_header, null);

        actionBar = (LinearLayout) this.findViewById(R.id.details_actionbar);
        
        if ( actionBar != null ){
            actionBar.setBackground( BrandingUtil.getViewHeaderDrawable( getActivity() ) );
            // This field is static, so every instance shares it and the last one laid out sets its
            // value.
            actionBarHeight = actionBar.getLayoutParams().height;
            
            titleView = (TextView) findViewById(R.id.fileDetailsPageFilenameTitleView);
            closeButton = (ImageButton) findViewById(R.id.fileDetailsPageCloseButton);
        }
        nameText = (TextView) listheader.findViewById(R.id.fileDetailsNameText);
        iconView = (ImageView) listheader.findViewById(R.id.fileDetailsIcon);
        pathText = (TextView) listheader.findViewById(R.id.fileDetailsPathText);
        sizeText = (TextView) listheader.findViewById(R.id.fileDetailsSizeText);
        downloadView = (LinearLayout) listheader.findViewById(R.id.fileDetailsDownloadView);
        creatorIcon = (ImageView) listheader.findViewById(R.id.fileCreationUserIcon);
        creatorNameText = (TextView) listheader.findViewById(R.id.fileCreationUserNameText);
        createdTimeText = (TextView) listheader.findViewById(R.id.fileCreationUserCreationTimeText);
        modifiedTimeText = (TextView) listheader.findViewById(R.id.fileCreationUserModificationTimeText);
        modifiedUserItem = (LinearLayout) listheader.findViewById(R.id.fileModifidiedUserItem);
        // The main layout must contain shared_details_list_view, or the next line throws.
        sharedListView = (ListView) this.findViewById(R.id.shared_details_list_view);
        sharedListView.addHeaderView(listheader);
        sharedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header added above takes position 0, so adapter rows are offset by one:
                // tapping position 3 reads adapter item 2.
                if (position == 0) {
                    // header, so forget about it
                } else {
                    Object o = adapter.getItem(position - 1);
                    // Only Share rows start the share action; any other row type is ignored.
                    if (o instanceof Share) {
                        Share sr = (Share)o;
                        FilrMainActivity.shareItem(getActivity(), entry, sr);
                    }
                }
            }
        });
    }

    /**
     * Clears both section cursors and drops the list and adapter. It needs bindDetails to have
     * created the section adapters first, and after it the view cannot be bound again.
     */
    public void release() {
        sharedByAdapter.changeCursor((Cursor) null);
        sharedWithAdapter.changeCursor((Cursor) null);
        sharedListView = null;
        adapter = null;
    }
    
    public void bindDetails(FilrItem entry )
    {
        this.entry = entry;
        nameText.setText( this.entry.getName() );
        // Folders have no size and no download state, so both rows are removed from the layout.
        if (entry.isFolder())
        {
            this.iconView.setImageDrawable( getResources().getDrawable( R.drawable.ic_folder ) );
            if (titleView != null)
                titleView.setText(getActivity().getString(R.string.folder_details_title));
            sizeText.setVisibility(View.GONE);
            downloadView.setVisibility( View.GONE );
        }
        else
        {
        	FileIconHelper.setFileIcon(iconView, entry.getName(), false);
        	if (titleView != null)
                titleView.setText(getActivity().getString(R.string.file_details_title));
            sizeText.setText( FilrUtils.formatFileSize( getActivity(), entry.getSize() ) );
            // Only files get a download indicator, based on the local download table.
            updateDownloadVisibility(this.entry);
        }
        String path = PathUtils.getEntryPath(getActivity(), entry);
        pathText.setText(path);
         
        bindCreation(this.entry);
        bindModification(this.entry);
        
        // Load the parent section
        FileSection section = FilrDatabaseHelper.getCollectionType( getActivity(), this.entry.getParentFolderId() );
         
        // Sharing list initialization
        adapter = new SectionedListAdapter(getActivity());            
        // The last argument is each section's index, 0 and 1, matching the order they are added.
        // Both start with no cursor until loadShares fills them.
        sharedByAdapter = new FileDetailsUserAdapter(getActivity(), null, context.getString(R.string.shared_by_pre), 0);
        adapter.addSection(sharedByAdapter);
        sharedWithAdapter = new FileDetailsUserAdapter(getActivity(), null, context.getString(R.string.shared_with_pre), 1);
        adapter.addSection(sharedWithAdapter);
        
        // The adapter is attached while its sections are still empty; loadShares swaps in the
        // cursors afterwards.
        sharedListView.setAdapter(adapter);
        loadShares(section, this.entry.getEntryId());
    }
    
    public void setListenerOnCloseButton(View.OnClickListener listener) {
        // The close button exists only when the layout has an action bar. Before setupViews, or
        // for such a layout without one, the listener is silently dropped.
        if (closeButton != null)
            closeButton.setOnClickListener(listener);
    }
}
