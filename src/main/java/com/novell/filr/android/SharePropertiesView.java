/*
 * Shows and edits the properties of one share, or of a batch of shares, of a Filr item: the
 * recipient, access role, expiry, reshare rights and note. After init inflates the layout,
 * setShare or showShare loads a single share, while setShares or updateShares switches to batch
 * mode, which a non-null shares list marks. Clicking a property opens a ChoiceDialogFragment. Its
 * result comes back through onAccessChanged, onExpireDateChanged or onReshareRightsChanged, which
 * update currentShare and write the changed shares in AsyncTasks that hold the FilrAppState lock.
 * Note edits are debounced on a Timer and saved the same way, and saveState and restoreState carry
 * the item, share, batch and change flags across recreation.
 */
package com.novell.filr.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.novell.filr.android.ChoiceDialogFragment.ChoiceItem;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.PrincipalType;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.service.ShareRole;
import com.novell.filr.android.service.ShareSettings;
import com.novell.filr.android.service.SyncState;
import com.novell.filr.android.service.TimeRelation;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.DateHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SharePropertiesView extends LinearLayout
{
    private Context context;
    private Resources resources;
    private SherlockFragmentActivity activity;
    private Fragment fragment;
    private ItemActionListener listener;
    private FilrItem item;
    /**
     * In single-share mode this is the share on screen. In batch mode it is a scratch Share that
     * collects the values chosen for the whole batch, and applyPropertiesAndSave copies them from
     * it to shares that join later.
     */
    private Share currentShare;
    /**
     * Null means single-share mode and non-null means a batch edited together. Many methods branch
     * on this: saveCurrentShare saves only when it is null, and enableEditing touches the delete
     * and apply buttons only when it is null.
     */
    private List<Share> shares;
    /**
     * Records which kinds of property were edited, so shares added to a batch later receive only
     * those. setShare resets it, and so does a first updateShares that is not restoring state;
     * saveState keeps it in the Bundle.
     */
    private PropertiesChanged propertiesChanged = new PropertiesChanged();

    private TextView userNameText;
    private Button deleteShareButton;
    private View displayNameLayout;
    private View accessSettingLayout;
    private View expireDateLayout;
    private View reshareRightsLayout;
    private View noteLayout;
    /**
     * Created by addNoteWatcher. NoteWatcher schedules its save tasks here, so addNoteWatcher must
     * run before the note can be edited.
     */
    private Timer timer;
    private int maxNoteChars;
    private TextView expireDateText;
    private TextView accessSettingsText;
    private TextView reshareRightsText;
    private TextView noteText;
    private TextView noteRemainingCounter;
    private Button applyToOthersButton;
    private TextView applyDescription;
    private View sendLinkButton;
    private TextView disclaimerText;

    public SharePropertiesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.resources = getResources();
    }

    /**
     * Builds a label of three spaces followed by the resource string, then puts the bang bitmap
     * over the first two spaces through an ImageSpan, so the icon sits before the text with one
     * space between. It marks roles above the item's maximum role and the restriction notice in
     * the access dialog.
     */
    private SpannableStringBuilder buildIconLabel(int resId){
        SpannableStringBuilder builder=new SpannableStringBuilder("   ");  
    
        builder.append(resources.getString(resId));
    
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.bang);
    
        int maxWidth = resources.getString(R.string.editor).length();
        
         // ALIGN_BOTTOM still sets the span's metrics, but this draw override shifts the drawable
         // down by half the gap between the line bottom and the drawable's bounds bottom. For
         // example, a line bottom of 40 and bounds bottom of 20 gives a shift of 10.
         ImageSpan i=new ImageSpan(this.context,bitmap,ImageSpan.ALIGN_BOTTOM){
    
         @Override
         public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
        
                 int top, int y, int bottom, Paint paint) {
        
              Drawable b = getDrawable();
        
             // Save and restore keep the translation from leaking into the drawing of the text
             // that follows the icon.
             canvas.save();
        
             int transY = 0;
        
             // center the icon vertically in the line
             transY = ((bottom-b.getBounds().bottom)/2);
        
             canvas.translate(x, transY);
        
             b.draw(canvas);
        
             canvas.restore();
        
         }
    
        };
    
            // The span covers indices 0 to 2, the first two of the three leading spaces.
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
            builder.setSpan(i, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    
            return builder;
    
    }

    
    /**
     * Dims or undims the view with a zero-length alpha animation.
     */
    private void setViewDimmed(View imageView, boolean dimmed)
    {
        float alpha;

        if (dimmed)
        {
            alpha=.5f;
        }
        else
        {
            alpha=1f;
        }
        
        // Start and end alpha are equal and fillAfter holds the end state, so the view stays at
        // 0.5 or 1 opacity until its animation is cleared. The view's own alpha property is not
        // changed, which is why updateReshareRightsText calls clearAnimation before hiding a row.
        AlphaAnimation aa=new AlphaAnimation(alpha, alpha);
        aa.setDuration(0);
        aa.setFillAfter(true);
        imageView.startAnimation(aa);
    }

    /**
     * A days value of -1 means the dialog returned a fixed date, stored with type On. Any other
     * value counts days from now and is stored with type After; for example, 7 sets the expiration
     * seven days ahead. enableEditing passes the same encoding to the date picker as customDays.
     */
    private void applyExpiry(Share share, Date date, int days)
    {
        if (days == -1)
        {
            share.setExpirationDate(date);
            share.setExpireType(TimeRelation.On);
        }
        else
        {
            share.setExpirationDate(DateHelper.daysFromNow(days));
            share.setExpireType(TimeRelation.After);
        }
    }

    /**
     * Sets the given note on each share and then saves it the same way saveShares does.
     * NoteSaveTask calls it in batch mode with the whole list.
     */
    private void saveNote(final String note, Share...shares)
    {
        new AsyncTask<Share, Void, Void>()
        {
            // Plain helper reached through doInBackground, so all of it runs on the AsyncTask
            // worker thread.
            protected Void saveInBackground(Share...shares)
            {
                // Locks on the FilrAppState instance, so this batch of database writes does not
                // interleave with other code holding the same lock.
                synchronized(FilrAppState.getInstance())
                {
                    for(Share share:shares)
                    {
                        share.setNote(note);
                        
                        // Only shares whose stored copy differs are written, so saving unchanged
                        // shares again writes nothing.
                        if(FilrDatabaseHelper.hasShareChanged(context, share))
                        {
                            // A share still marked ADDED keeps that state, so a share that was
                            // never uploaded is not relabelled as a change to an existing one.
                            if (share.getModifiedState() != SyncState.ADDED)
                            {
                                share.setModifiedState(SyncState.MODIFIED);
                            }
        
                            // A share with an Unknown recipient is flagged but never written to
                            // the database.
                            if (share.getRecipientType() != PrincipalType.Unknown)
                            {
                                FilrDatabaseHelper.saveShare(context, share);
                            }
                        }
                    }
                    
                    // The listener hears of the save only when one share was passed and the
                    // activity is still alive. The callback is posted to the UI thread because
                    // this code runs on the worker.
                    if (shares.length == 1 && activity != null && !activity.isFinishing())
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onItemShared(shares[0]);
                            }
                        });
                    }
                }
                return null;
            }

            @Override
            protected Void doInBackground(Share... params)
            {
                return saveInBackground(params);
            }
        }.execute(shares);
    }
    
    /**
     * Saves every given share that differs from its stored copy, keeping ADDED state and skipping
     * Unknown recipients. Each property change uses it, with one share in single mode or the whole
     * batch in batch mode.
     */
    private void saveShares(Share...shares)
    {
        new AsyncTask<Share, Void, Void>()
        {
            protected Void saveInBackground(Share...shares)
            {
                // This takes the same lock as saveNote, so a note save and a property save never
                // interleave their database writes.
                synchronized(FilrAppState.getInstance())
                {
                    for(Share share:shares)
                    {
                        
                        if(FilrDatabaseHelper.hasShareChanged(context, share))
                        {
                            if (share.getModifiedState() != SyncState.ADDED)
                            {
                                share.setModifiedState(SyncState.MODIFIED);
                            }
                            
                            if (share.getRecipientType() != PrincipalType.Unknown)
                            {
                                FilrDatabaseHelper.saveShare(context, share);
                            }
                        }
                    }
                    
                    if (shares.length == 1 && activity != null && !activity.isFinishing())
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onItemShared(shares[0]);
                            }
                        });
                    }
                }
                return null;
            }

            @Override
            protected Void doInBackground(Share... params)
            {
                return saveInBackground(params);
            }
        }.execute(shares);
    }
    
    /**
     * Copies onto one share only the properties flagged in propertiesChanged, taking their values
     * from currentShare, then saves it. Unflagged properties keep the share's own values. For
     * example, with only expireChanged set, the new share gets the batch's expiry type and date
     * but keeps its role and note.
     */
    private void applyPropertiesAndSave(Share share)
    {
        if(propertiesChanged.accessChanged)
        {
            share.setRole(currentShare.getRole());
        }
        if(propertiesChanged.expireChanged)
        {
            share.setExpireType(currentShare.getExpireType());
            share.setExpirationDate(currentShare.getExpirationDate());
        }
        if(propertiesChanged.reshareChanged)
        {
            share.setCanShareExternal(currentShare.isCanShareExternal());
            share.setCanShare(currentShare.isCanShare());
            share.setCanSharePublic(currentShare.isCanSharePublic());
            share.setCanSharePublicLink(currentShare.isCanSharePublicLink());
        }
        if(propertiesChanged.noteChanged)
        {
            share.setNote(currentShare.getNote());
        }

        saveShares(share);
    }
    
    /**
     * Picks the folder or file label array and indexes it by the role's ordinal, so each array
     * must follow ShareRole's declaration order. A null role, or an ordinal past the end of the
     * array, leaves the previous text on screen.
     */
    private void updateAccessSettingsText()
    {
        int arrayId = item.isFolder() ? R.array.folder_access_types : R.array.access_types;
        String[] array = context.getResources().getStringArray(arrayId);

        if (currentShare.getRole() != null)
        {
            int index = currentShare.getRole().ordinal();
            if (array.length > index)
            {
                accessSettingsText.setText(array[index]);
            }
        }
    }
    
    /**
     * Past dates and On-type expiries show the formatted date, and past ones turn red. After-type
     * future expiries show a day count, so a date five days away shows the after_days plural for
     * 5, and no date shows never. The colour is reset first so red from an earlier share does not
     * carry over.
     */
    private void updateExpireDateText()
    {
        expireDateText.setTextColor(BrandingUtil.getPropertyValueTextColor(context));
        Date date = currentShare.getExpirationDate();
        if (date != null)
        {
            boolean inPast = DateHelper.isInPast(context, date);
            if (currentShare.getExpireType() == TimeRelation.On || inPast)
            {
                String formatted = DateHelper.formatDisplayDateTime(context, date, true, false);
                if (inPast)
                {
                    expireDateText.setTextColor(Color.RED);
                }
                expireDateText.setText(resources.getString(R.string.on_date, formatted));
            }
            else
            {
                int numDays = DateHelper.daysUntil(date);
                expireDateText.setText(resources.getQuantityString(R.plurals.after_days, numDays, numDays));
            }
        }
        else
        {
            expireDateText.setText(R.string.never);
        }
    }
    
    /**
     * Hides the row for public, external-user and link recipients, or when the item does not grant
     * resharing; clearAnimation first drops any dimming that setViewDimmed holds. The summary
     * joins the granted rights in a fixed order (internal, external, public, link), so internal
     * plus link gives those two labels joined by a comma, and no flags gives the none label.
     */
    private void updateReshareRightsText()
    {
        if (currentShare.getRecipientType() != PrincipalType.Public && currentShare.getRecipientType() != PrincipalType.ExternalUser && currentShare.getRecipientType() != PrincipalType.PublicLink && isReshareAllowed())
        {
            reshareRightsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            reshareRightsLayout.clearAnimation();
            reshareRightsLayout.setVisibility(View.GONE);
        }
        
        String summary = "";
        if (currentShare.isCanShare())
        {
            summary = resources.getString(R.string.internal_users);
        }

        if (currentShare.isCanShareExternal())
        {
            if (!summary.isEmpty())
            {
                summary += ", ";
            }
            summary += resources.getString(R.string.external_users);
        }

        if (currentShare.isCanSharePublic())
        {
            if (!summary.isEmpty())
            {
                summary += ", ";
            }
            summary += resources.getString(R.string.public_users);
        }

        if (currentShare.isCanSharePublicLink())
        {
            if (!summary.isEmpty())
            {
                summary += ", ";
            }
            summary += resources.getString(R.string.filr_link);
        }

        if (summary.isEmpty())
        {
            summary = resources.getString(R.string.none);
        }
        reshareRightsText.setText(summary);
    }
    
    /**
     * Turns on the note field and the click handlers that open the property dialogs, then undims
     * the rows. The dialog ids used here (1 for expiry, 0 for access, 3 for reshare) are the ids
     * that onExpireDateChanged, onAccessChanged and onReshareRightsChanged check when results come
     * back.
     */
    private void enableEditing()
    {
        noteText.setEnabled(true);
        
        reshareRightsLayout.setOnClickListener(reshareRightsClickListener);
        
        expireDateLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // customDays stays -1 for no date or an On date. For an After date it is the
                // remaining day count, which matches applyExpiry's encoding of days.
                int customDays = -1;
                if (currentShare.getExpirationDate() != null && currentShare.getExpireType() == TimeRelation.After)
                {
                    customDays = DateHelper.daysUntil(currentShare.getExpirationDate());
                }

                ChoiceDialogFragment df = ChoiceDialogFragment.newDatePickerInstance(1, fragment.getId(), fragment.getTag(), -1,
                            R.string.expires, currentShare.getExpirationDate(), customDays);
                df.show(activity.getSupportFragmentManager(), "PROPS_DF");
            }
        });

        accessSettingLayout.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                ArrayList<ChoiceItem> choices = new ArrayList<ChoiceItem>();

                ShareSettings settings;
                ShareRole role;
                Boolean restricted=false;
                		
                // With no access settings, or for a link recipient, only the viewer role is
                // offered. Otherwise the role the item grants sets the highest choice offered.
                if ((settings = item.getAccess()) == null || currentShare.getRecipientType() == PrincipalType.PublicLink)
                {
                    role = ShareRole.Viewer;
                }
                else
                {
                    role = settings.getRole();
                }
                
                // Each role also offers all lower roles, so the cases fall through
                switch (role)
                {
                    // choices.add(0, ...) prepends, so the list ends in the order viewer, editor,
                    // contributor. A role above the item's maximum role is still offered, but it
                    // gets the bang icon label and sets restricted, which is passed to the dialog
                    // along with the restriction notice label.
                    case Contributor:
	                	ChoiceItem ciContributor=new ChoiceItem();
	                    if (settings.getMaxRole().ordinal() < ShareRole.Contributor.ordinal())
	                    {
	                    	ciContributor.label=buildIconLabel(R.string.contributor);
                            restricted = true;
	                    }
	                    else
	                    {
		                    ciContributor.label=resources.getString(R.string.contributor);
	                    }
	                    // Item ids 3, 4 and 5 are the ids that onAccessChanged maps back to
	                    // Contributor, Editor and Viewer.
	                    ciContributor.itemId = 3;
	                    choices.add(0, ciContributor);
	                    
	                    
	                case Editor:
	                	ChoiceItem ciEditor=new ChoiceItem();
	                    if (settings.getMaxRole().ordinal() < ShareRole.Editor.ordinal())
	                    {
	                    	ciEditor.label=buildIconLabel(R.string.editor);
	                    	restricted=true;
	                    }
	                    else
	                    {
		                    ciEditor.label=resources.getString(R.string.editor);
	                    }
	                    
	                    ciEditor.itemId = 4;
	                    choices.add(0, ciEditor);
	                    
	                case Viewer:
	                    ChoiceItem ciViewer=new ChoiceItem();
	                    // settings can be null only on this path, because a missing access object
	                    // sets role to Viewer and the switch enters this case directly.
	                    if (settings != null && settings.getMaxRole().ordinal() < ShareRole.Viewer.ordinal())
	                    {
	                    	ciViewer.label=buildIconLabel(R.string.viewer);
	                    	restricted=true;
	                    }
	                    else
	                    {
		                    ciViewer.label=resources.getString(R.string.viewer);
	                    }
	                    
	                    ciViewer.itemId = 5;
	                    choices.add(0, ciViewer);
	                    break;
                }
                
                
                // The preselected position is the current role's ordinal, or Viewer's ordinal when
                // the share has no role yet.
                ChoiceDialogFragment df = ChoiceDialogFragment.newSingleChoiceInstance(0,
                            fragment.getId(), fragment.getTag(), -1, R.string.access,
                            choices, currentShare.getRole() != null ? currentShare.getRole().ordinal() : ShareRole.Viewer.ordinal(), restricted, 
                            buildIconLabel(R.string.share_permission_restriction));
                df.show(activity.getSupportFragmentManager(), "PROPS_DF");
            }
        });
        
        setViewDimmed(expireDateLayout, false);
        // The reshare row is undimmed only while it is shown; a GONE row is left without an
        // animation.
        if (reshareRightsLayout.getVisibility() != View.GONE)
        {
            setViewDimmed(reshareRightsLayout, false);
        }

        setViewDimmed(accessSettingLayout, false);
        setViewDimmed(displayNameLayout, false);
        setViewDimmed(noteLayout, false);
        
        // The delete and apply buttons are hidden in batch mode, so they are enabled only for a
        // single share.
        if (shares == null)
        {
            deleteShareButton.setEnabled(true);        
            applyToOthersButton.setEnabled(true);
        }
    }
    
    /**
     * The reverse of enableEditing. It detaches the dialog click handlers so dimmed rows ignore
     * taps. It is used for deleted shares and when showShare receives no usable share.
     */
    private void disableEditing()
    {
        noteText.setEnabled(false);
        
        reshareRightsLayout.setOnClickListener(null);
        expireDateLayout.setOnClickListener(null);
        accessSettingLayout.setOnClickListener(null);

        setViewDimmed(expireDateLayout, true);
        if (reshareRightsLayout.getVisibility() != View.GONE)
        {
            setViewDimmed(reshareRightsLayout, true);
        }
        
        setViewDimmed(accessSettingLayout, true);
        setViewDimmed(displayNameLayout, true);
        setViewDimmed(noteLayout, true);
        
        if (shares == null)
        {
            deleteShareButton.setEnabled(false);        
            applyToOthersButton.setEnabled(false);
        }
    }

    /**
     * Saves and refreshes only in single-share mode. In batch mode the on*Changed callers save the
     * whole batch before calling this, so the call does nothing for them.
     */
    private void saveCurrentShare()
    {
        if (shares == null)
        {
            saveShares(currentShare);
            updateView();
        }
    }
    
    /**
     * Resharing is offered only when the item has access settings that grant it; null settings
     * count as not allowed.
     */
    private boolean isReshareAllowed()
    {
        ShareSettings settings = item.getAccess();
        return (settings != null && settings.isGrantReshare());
    }
    
    /**
     * The watcher is detached while the text is set, so loading a note does not schedule a
     * NoteSaveTask that would save it straight back. The counter shows the limit minus the note
     * length, clamped at zero, so a note longer than the limit shows 0.
     */
    private void setNoteText(String note)
    {
        if (noteWatcher != null)
        {
            noteText.removeTextChangedListener(noteWatcher);
        }
        
        noteText.setText(note);
        int remaining = maxNoteChars - note.length();
        remaining = (remaining > 0) ? remaining : 0;
        noteRemainingCounter.setText(resources.getString(R.string.note_remaining_characters, remaining));

        if (noteWatcher != null)
        {
            noteText.addTextChangedListener(noteWatcher);
        }
    }
    
    /**
     * Builds the multi-choice reshare dialog. Each option appears only if the item's access
     * settings permit it; without settings, internal, external and public are offered and the link
     * is not. Checked states come from currentShare, and item ids 0, 1, 2 and 6 are the ids that
     * onReshareRightsChanged reads back.
     */
    private OnClickListener reshareRightsClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    ShareSettings settings = null;
                    boolean canShareExternal = true;
                    boolean canShare = true;
                    boolean canSharePublic = true;
                    boolean canSharePublicLink = false;

                    if (item != null && (settings = item.getAccess()) != null)
                    {
                        canShareExternal = settings.isExternal();
                        canShare = settings.isInternal();
                        canSharePublic = settings.isPublicShare();
                        canSharePublicLink = settings.isPublicLink();
                    }

                    ArrayList<ChoiceDialogFragment.ChoiceRule> rules = new ArrayList<ChoiceDialogFragment.ChoiceRule>();
                    
                    ArrayList<ChoiceItem> choices = new ArrayList<ChoiceItem>();
                    if (canShare)
                    {
                        ChoiceItem ci=new ChoiceItem();
                        ci.label = resources.getString(R.string.internal_users);
                        ci.checked = currentShare.isCanShare();
                        ci.itemId = 0;
		                choices.add(ci);
                    }
                    
                    if (canShareExternal)
                    {
                        ChoiceItem ci=new ChoiceItem();
                        ci.label = resources.getString(R.string.external_users);
                        ci.checked = currentShare.isCanShareExternal();
                        ci.itemId = 1;
		                choices.add(ci);
                    }
                    
                    if (canSharePublic)
                    {
                        ChoiceItem ci=new ChoiceItem();
                        ci.label = resources.getString(R.string.public_users);
                        ci.checked = currentShare.isCanSharePublic();
                        ci.itemId = 2;
		                choices.add(ci);
                    }

                    if (canSharePublicLink)
                    {
                        ChoiceItem ci=new ChoiceItem();
                        ci.label = resources.getString(R.string.filr_link);
                        ci.checked = currentShare.isCanSharePublicLink();
                        ci.itemId = 6;
		                choices.add(ci);
                    }

                    // Rule tying the public choice to the external and internal choices
                    int rulePositives[] = new int[2];
                    rulePositives[0] = 1;
                    rulePositives[1] = 0;

                    // The rule refers to choices by item id: 2 is the public choice, and 1 and 0
                    // are the external and internal choices.
                    ChoiceDialogFragment.ChoiceRule reshareRule = new ChoiceDialogFragment.ChoiceRule(2,
                                rulePositives);

                    rules.add(reshareRule);
                    
                    ChoiceDialogFragment df = ChoiceDialogFragment.newMultiChoiceInstance(3, fragment.getId(),
                                fragment.getTag(), -1, R.string.allow_reshare, choices, rules);
                    df.show(activity.getSupportFragmentManager(), "PROPS_DF");
                }
            };

    /**
     * Must run before any other method that touches the views, because every view field is
     * assigned here from the layout inflated into this LinearLayout. It also keeps the activity
     * and fragment that are later used to show dialogs and to post callbacks to the UI thread.
     */
    public void init(SherlockFragmentActivity activity, Fragment fragment)
    {
        this.activity = activity;
        this.fragment = fragment;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.share_properties_view, this);

        userNameText = (TextView) view.findViewById(R.id.userNameText);
        userNameText.setTextColor(BrandingUtil.getPropertyValueTextColor(context));

        noteText = (TextView) view.findViewById(R.id.noteTextView);
        noteRemainingCounter = (TextView) view.findViewById(R.id.noteRemainingCounter);

        accessSettingsText = (TextView) view.findViewById(R.id.accessSettingsTextView);
        accessSettingsText.setTextColor(BrandingUtil.getPropertyValueTextColor(context));

        expireDateText = (TextView) view.findViewById(R.id.expireDateTextView);
        expireDateText.setTextColor(BrandingUtil.getPropertyValueTextColor(context));

        reshareRightsText = (TextView) view.findViewById(R.id.reshareRightsTextView);
        reshareRightsText.setTextColor(BrandingUtil.getPropertyValueTextColor(context));

        displayNameLayout = view.findViewById(R.id.displayNameLayout);
        accessSettingLayout = view.findViewById(R.id.accessSettingLayout);
        expireDateLayout = view.findViewById(R.id.expireDateLayout);
        reshareRightsLayout = view.findViewById(R.id.reshareRightsLayout);
        noteLayout = view.findViewById(R.id.noteLayout);

        deleteShareButton = (Button) view.findViewById(R.id.deleteShareButton);
        deleteShareButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignore clicks while no share is loaded
                if (currentShare != null && currentShare.getRecipientType() != PrincipalType.Unknown)
                {
                    // A share marked DELETED or ERROR_DELETED shows the restore label (see updateView),
                    // and clicking reports onItemOpened (restore). Any other share reports onItemRemoved.
                    if (currentShare.getModifiedState() == SyncState.DELETED || currentShare.getModifiedState() == SyncState.ERROR_DELETED)
                    {
                        listener.onItemOpened(currentShare);
                    }
                    else
                    {
                        listener.onItemRemoved(currentShare);
                    }
                }
            }
        });

        // Link sharing works on the whole item, not on the share; updateView shows this button
        // only for PublicLink recipients.
        sendLinkButton = view.findViewById(R.id.sendLinkButton);
        sendLinkButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FilrMainActivity.shareLink(activity, item);
            }
        });

        // The description stays hidden until setApplyMode asks for it.
        applyToOthersButton = (Button) view.findViewById(R.id.applyToOthersButton);
        applyDescription = (TextView) view.findViewById(R.id.applyDescription);
        applyDescription.setVisibility(View.GONE);

        disclaimerText = (TextView) view.findViewById(R.id.disclaimerText);
        disclaimerText.setVisibility(View.GONE);

        // The counter starts at the full limit because no note is loaded yet.
        maxNoteChars = resources.getInteger(R.integer.max_note_chars);
        noteRemainingCounter.setText(resources.getString(R.string.note_remaining_characters, maxNoteChars));
    }

    /**
     * A null share, or one with an Unknown recipient, only disables editing and leaves the current
     * contents on screen. Otherwise the whole view and the name line fade out before setShare
     * swaps in the new share.
     */
    public void showShare(final Share share)
    {

        if (share != null && share.getRecipientType() != PrincipalType.Unknown)
        {
            Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            assert fadeOut != null;

            startAnimation(fadeOut);
            userNameText.startAnimation(fadeOut);

            /*
             * Let the fade-out play for 250ms, then show the share and
             * start the fade-in animation
             */
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setShare(share);

                    // The view fades in with the short animation, while the name line uses the
                    // long one.
                    Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    assert fadeIn != null;

                    startAnimation(fadeIn);
                    fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_long);
                    assert fadeIn != null;

                    // The name's fade-in is skipped for shares marked DELETED or ERROR_DELETED.
                    if(share.getModifiedState() != SyncState.DELETED && share.getModifiedState() != SyncState.ERROR_DELETED)
                    {
                        userNameText.startAnimation(fadeIn);
                    }
                }
            }, 250);
        }
        else
        {
            disableEditing();
        }
        
    }

    public void setListener(ItemActionListener listener)
    {
        this.listener = listener;
    }

    /**
     * On entering batch mode, unless state is being restored, it starts a blank currentShare and
     * clears the change flags, hides the single-share buttons, and shows a property only if it was
     * changed. Later calls apply the changed properties to each share not yet in the list and save
     * it, then replace the list. For example, after the role was set to Editor for two shares,
     * adding a third gives it Editor and saves it.
     */
    public void updateShares(List<Share> sharesToEdit, boolean restoringState)
    {
        if(shares == null)
        {
            if(!restoringState)
            {
                currentShare = new Share(getContext());
                propertiesChanged = new PropertiesChanged();
            }

            shares = sharesToEdit;

            deleteShareButton.setVisibility(View.GONE);
            applyToOthersButton.setVisibility(View.GONE);

            if(!propertiesChanged.accessChanged)
            {
                accessSettingsText.setText("");
            }
            else
            {
                updateAccessSettingsText();
            }
            
            if(!propertiesChanged.expireChanged)
            {
                expireDateText.setText("");
            }
            else
            {
                updateExpireDateText();
            }
            
            if(!propertiesChanged.reshareChanged)
            {
                reshareRightsText.setText("");
            }
            else
            {
                updateReshareRightsText();
            }

            if(!propertiesChanged.noteChanged)
            {
                setNoteText("");
            }
            else
            {
                setNoteText(currentShare.getNote());
            }
        }
        else
        {
            for (Share s : sharesToEdit)
            {
                if(!shares.contains(s))
                {
                    applyPropertiesAndSave(s);
                }
            }

            shares = sharesToEdit;
        }
        
        if (isReshareAllowed())
        {
            reshareRightsLayout.setVisibility(View.VISIBLE);
            reshareRightsLayout.setOnClickListener(reshareRightsClickListener);
            setViewDimmed(reshareRightsLayout, false);

            // Any external, public or link recipient in the batch dims the reshare row and clears
            // all four reshare flags on currentShare.
            for (Share s : sharesToEdit)
            {
                // reshare rights not available for external users, public or Filr links
                if (s.getRecipientType() == PrincipalType.ExternalUser ||
                    s.getRecipientType() == PrincipalType.Public ||
                    s.getRecipientType() == PrincipalType.PublicLink)
                {
                    setViewDimmed(reshareRightsLayout, true);
                    reshareRightsLayout.setOnClickListener(null);
                    currentShare.setCanShareExternal(false);
                    currentShare.setCanShare(false);
                    currentShare.setCanSharePublic(false);
                    currentShare.setCanSharePublicLink(false);
                }
            }
        }
        else
        {
            reshareRightsLayout.clearAnimation();
            reshareRightsLayout.setVisibility(View.GONE);
        }

        // In batch mode the title line shows how many shares are selected instead of a recipient.
        userNameText.setText(context.getString(R.string.num_selected_title, sharesToEdit.size()));

        enableEditing();
    }

    public void setApplyMode(boolean showDescription)
    {
        if(showDescription)
        {
            applyDescription.setVisibility(View.VISIBLE);
            applyDescription.setText(R.string.apply_desc);

            applyToOthersButton.setVisibility(View.GONE);
        }
        else
        {
            applyToOthersButton.setVisibility(View.VISIBLE);
            applyDescription.setVisibility(View.GONE);
        }
    }

    public void removeNoteWatcher()
    {
        noteText.removeTextChangedListener(noteWatcher);
        noteWatcher = null;
    }

    /**
     * Reads the keys that saveState writes. A saved shares array means batch mode: currentShare
     * and the change flags are restored first, and updateShares is called with restoringState true
     * so they are kept instead of reset. Without the array, the single share is reloaded through
     * setShare.
     */
    public void restoreState(Bundle state)
    {
        setItem((FilrItem) state.getParcelable("item"));
        Share loadedShare = state.getParcelable("current_share");

        // Check if should be multi-select
        Parcelable[] loadedShares = state.getParcelableArray("shares");

        if(loadedShares != null)
        {
            currentShare = loadedShare;
            propertiesChanged = (PropertiesChanged) state.getSerializable("propertiesChanged");

            // copyOf with Share[].class turns the Parcelable[] into a Share[] so it can be wrapped
            // as a List of Share.
            updateShares(Arrays.asList(Arrays.copyOf(loadedShares, loadedShares.length, Share[].class)), true);
        }
        else
        {
            setShare(loadedShare);
        }
    }

    /**
     * shares is written only in batch mode, and restoreState uses its absence to choose
     * single-share mode.
     */
    public void saveState(Bundle outState)
    {
        outState.putParcelable("item", item);
        outState.putParcelable("current_share", currentShare);
        outState.putSerializable("propertiesChanged", propertiesChanged);

        if(shares != null)
        {
            outState.putParcelableArray("shares", shares.toArray(new Share[shares.size()]));
        }
    }

    /**
     * Serializable so it can go into the state Bundle. Each flag is set by the matching on*Changed
     * method, or by NoteSaveTask for the note, and read by applyPropertiesAndSave and
     * updateShares.
     */
    public static class PropertiesChanged implements Serializable
    {
        boolean accessChanged = false;
        boolean expireChanged = false;
        boolean reshareChanged = false;
        boolean noteChanged = false;
    }
    
    /**
     * Null until addNoteWatcher runs and again after removeNoteWatcher; setNoteText checks it
     * before detaching and reattaching.
     */
    private NoteWatcher noteWatcher;

    /**
     * Attaches the debounce watcher and creates the Timer it schedules on. Each call makes a new
     * watcher and a new timer.
     */
    public void addNoteWatcher()
    {
        noteWatcher = new NoteWatcher();
        noteText.addTextChangedListener(noteWatcher);
        
        timer = new Timer();
    }

    /**
     * Runs on the Timer thread after the debounce delay. It records the note in currentShare and
     * sets noteChanged, then saves: in batch mode through saveNote on every share, in single mode
     * by posting saveCurrentShare to the UI thread because that method also refreshes views.
     */
    private class NoteSaveTask extends TimerTask {
        private String note;
        private boolean saving;

        public NoteSaveTask(String note) {
            this.note = note;
        }

        /**
         * Clears the saving flag and then defers to TimerTask.cancel, whose result is true when a
         * scheduled run was prevented.
         */
        @Override
        public boolean cancel() {
            if (saving) {
                saving = false;
            }
            return super.cancel();
        }

        @Override
        public void run() {
            Log.d("SharePropertiesView", "Saving new note");
            saving = true;
            currentShare.setNote(note);
            propertiesChanged.noteChanged = true;
            
            if(shares != null)
            {
                saveNote(note, shares.toArray(new Share[shares.size()]));
            }
            else
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        saveCurrentShare();
                    }
                });
            }
            saving = false;
        }

        @Override
        public long scheduledExecutionTime() {
            return super.scheduledExecutionTime();
        }
    }

    /**
     * Debounces note edits. Each change cancels the pending save and schedules a new one 300 ms
     * later, so typing three characters quickly gives a single save of all three after the last
     * key. Edits are ignored while no share is loaded.
     */
    class NoteWatcher implements TextWatcher
    {
        private NoteSaveTask pendingTask; 
    
        @Override
        public void afterTextChanged(Editable s)
        {
            if (currentShare != null)
            {
                String newNote = s.toString();

                if(pendingTask != null)
                {
                    pendingTask.cancel();
                }

                pendingTask = new NoteSaveTask(newNote);
                timer.schedule(pendingTask, 300);
              
                // Unlike setNoteText, the counter here is not clamped, so it follows the raw
                // difference between the limit and the length.
                noteRemainingCounter.setText(resources.getString(R.string.note_remaining_characters, maxNoteChars-newNote.length()));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        } 
    }

    public Share getCurrentShare()
    {
        return currentShare;
    }

    public FilrItem getItem()
    {
        return item;
    }

    /**
     * Only stores the item. The item decides the offered roles, whether resharing is allowed and
     * what the link button shares, so set it before loading a share.
     */
    public void setItem(FilrItem loadedItem)
    {
        item = loadedItem;
    }

    /**
     * Switches to single-share mode: it drops any batch, resets the change flags and shows the
     * delete and apply buttons. A null share blanks every field and keeps no recipient name;
     * otherwise the note is loaded if there is one, and updateView fills in the rest.
     */
    public void setShare(Share share)
    {
        currentShare = share;
        shares = null;

        propertiesChanged = new PropertiesChanged();

        deleteShareButton.setVisibility(View.VISIBLE);
        applyToOthersButton.setVisibility(View.VISIBLE);

        if (share == null)
        {
            userNameText.setText(context.getResources().getString(R.string.no_user_selected));
            setNoteText("");
            accessSettingsText.setText("");
            expireDateText.setText("");
            reshareRightsText.setText("");
        }
        else
        {
            if (share.getNote() != null)
            {
                setNoteText(share.getNote());
            }
            updateView();
        }
    }

    /**
     * Refreshes the recipient line, property texts and delete or restore state from currentShare.
     * In batch mode only the property texts and the state are refreshed, and nothing happens while
     * there is no currentShare.
     */
    public void updateView()
    {
        if (shares != null && currentShare == null)
        {
            return;
        }
        
        // single share: show the recipient
        if(shares == null)
        {
            // Starts from the no-user label with the link button and disclaimer hidden, so each
            // recipient case below turns on only what it needs. A user or group without a contact,
            // or an external user without an email, keeps the default label.
            userNameText.setText(context.getResources().getString(R.string.no_user_selected));
            sendLinkButton.setVisibility(View.GONE);
            disclaimerText.setVisibility(View.GONE);
            
            switch (currentShare.getRecipientType())
            {
                case Unknown:
                    break;
                case User:
                case Group:
                    if (currentShare.getContact() != null)
                    {
                        userNameText.setText(currentShare.getContact().getDisplayName());
                    }
                    break;
                case ExternalUser:
                    if (!TextUtils.isEmpty(currentShare.getSharedWithEmail()))
                    {
                        userNameText.setText(currentShare.getSharedWithEmail());
                    }
                    break;
                case Public:
                    userNameText.setText(context.getResources().getString(R.string.public_users));
                    disclaimerText.setText(R.string.public_disclaimer);
                    disclaimerText.setVisibility(View.VISIBLE);
                    break;
                case PublicLink:
                    sendLinkButton.setVisibility(View.VISIBLE);
                    userNameText.setText(context.getResources().getString(R.string.filr_link));
                    disclaimerText.setText(R.string.public_link_disclaimer);
                    disclaimerText.setVisibility(View.VISIBLE);
                    break;
            }
        }
        
        updateAccessSettingsText();
        updateExpireDateText();
        updateReshareRightsText();

        // Deleted shares can only be restored
        if (currentShare.getModifiedState() == SyncState.DELETED || currentShare.getModifiedState() == SyncState.ERROR_DELETED)
        {
            disableEditing();
            // disableEditing turned this button off, so it is enabled again to act as the restore
            // button.
            deleteShareButton.setEnabled(true);
            deleteShareButton.setText(context.getResources().getString(R.string.restore));
        }
        else
        {
            enableEditing();
            deleteShareButton.setText(context.getResources().getString(R.string.remove));
        }
        
    }

    /**
     * Entry point for a new batch. Passing restoringState false resets currentShare and the change
     * flags when batch mode begins.
     */
    public void setShares(List<Share> sharesToAdd)
    {
        updateShares(sharesToAdd, false);
    }

    /**
     * Handles the reshare dialog (id 3) by reading each returned choice's checked flag by item id.
     * A choice that is not returned counts as unchecked, so a dialog without the link option
     * always sets the link flag false. The flags go to currentShare and, in batch mode, to every
     * share except external users, and the batch is then saved.
     */
    public void onReshareRightsChanged(int dialogId, ArrayList<ChoiceItem> choices)
    {
        switch (dialogId)
        {
            case 3:
                boolean internal = false;
                boolean external = false;
                boolean publicLink = false;
                boolean publicUsers = false;
                
                for (ChoiceItem ci : choices)
                {
                    switch (ci.itemId)
                    {
                        case 0:
                            internal = ci.checked;
                            break;
                        case 1:
                            external = ci.checked;
                            break;
                        case 2:
                            publicUsers = ci.checked;
                            break;
                        case 6:
                            publicLink = ci.checked;
                            break;
                    }
                }
                
                currentShare.setCanShare(internal);
                currentShare.setCanShareExternal(external);
                currentShare.setCanSharePublic(publicUsers);
                currentShare.setCanSharePublicLink(publicLink);

                if(shares != null)
                {
                    for (Share share : shares)
                    {
                        if (share != null && share.getRecipientType() != PrincipalType.ExternalUser)
                        {
                            share.setCanShare(internal);
                            share.setCanShareExternal(external);
                            share.setCanSharePublic(publicUsers);
                            share.setCanSharePublicLink(publicLink);
                        }
                    }

                    saveShares(shares.toArray(new Share[shares.size()]));
                    updateReshareRightsText();
                }

                // Set so that shares added to the batch later inherit these rights;
                // saveCurrentShare then saves only in single-share mode.
                propertiesChanged.reshareChanged = true;
                saveCurrentShare();
                break;

            default:
                Log.e("SharePropertiesView", "Bad dialogId");
                break;
        }
    }

    /**
     * Maps the access dialog's item id back to a role, capped at the item's maximum role by
     * ordinal. Contributor (3) or Editor (4) is kept when the maximum is at least that role,
     * otherwise the maximum role itself is used. Viewer (5) and any unknown id give Viewer.
     * item.getAccess() must be non-null here.
     */
    public void onAccessChanged(int dialogId, int menuItemId)
    {
        if(dialogId == 0)
        {
            ShareRole role = ShareRole.Viewer;
        	ShareRole originalRole=item.getAccess().getMaxRole();
        	
            switch (menuItemId)
            {
                case 3:
                    if(originalRole!=null && originalRole==ShareRole.Contributor)
                    {
                        role=ShareRole.Contributor;
                        break;
                    }
                    role=(originalRole!=null && originalRole.ordinal() >= ShareRole.Contributor.ordinal())?ShareRole.Contributor:originalRole;
                    break;
                case 4:
                    if(originalRole!=null && originalRole==ShareRole.Editor)
                    {
                        role=ShareRole.Editor;
                        break;
                    }
                    role=(originalRole!=null && originalRole.ordinal() >= ShareRole.Editor.ordinal())?ShareRole.Editor:originalRole;
                    break;
                case 5:
                    role = ShareRole.Viewer;
                    break;
            }
            
            currentShare.setRole(role);

            // In batch mode every share gets the same role and the whole batch is saved, and the
            // text is refreshed here because saveCurrentShare will not do it.
            if(shares != null)
            {
                for (Share s : shares)
                {
                    if (s != null)
                    {
                        s.setRole(role);
                    }
                }

                saveShares(shares.toArray(new Share[shares.size()]));
                updateAccessSettingsText();
            }
            propertiesChanged.accessChanged = true;
            saveCurrentShare();
        }
    }

    /**
     * Handles the expiry dialog (id 1). date and days follow applyExpiry's encoding, so each share
     * in the batch gets the same expiry type and the same computed date. The batch is then saved,
     * and the flag makes later-added shares inherit the expiry.
     */
    public void onExpireDateChanged(int dialogId, Date date, int days)
    {
        if (dialogId == 1)
        {
            applyExpiry(currentShare, date, days);

            if(shares != null)
            {
                for (Share s : shares)
                {
                    if (s != null)
                    {
                        applyExpiry(s, date, days);
                    }
                }

                saveShares(shares.toArray(new Share[shares.size()]));
                updateExpireDateText();
            }
            
            propertiesChanged.expireChanged = true;
            saveCurrentShare();
        }
    }
}
