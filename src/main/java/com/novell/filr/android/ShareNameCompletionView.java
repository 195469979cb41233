/*
 * Shows a name field that suggests share recipients as the user types and reports the chosen one
 * to a RecipientSelectListener. Each filter pass cancels the previous pending lookup and schedules
 * a new one on a Timer 500 ms later. The timer thread queries FilrRestService for internal users
 * and groups, or builds an external contact from a typed email address. It then posts the results
 * through the Handler to publishResults, which rebuilds the shared items list and usersById map
 * that the click handler reads. setUp must run before the allow setters or any typing, because it
 * creates the input, adapter and Handler.
 */
package com.novell.filr.android;

import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.novell.filr.android.service.Contact;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.PrincipalType;
import com.novell.filr.android.util.BrandingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShareNameCompletionView extends RelativeLayout {

  private AutoCompleteTextView nameInput;
  private CompletionAdapter adapter;
  private ProgressBar progressBar;
  private Handler handler;
  private android.content.Context context;
  private RecipientSelectListener listener;
  /**
   * Holds the most recently scheduled lookup, so the next filter pass can cancel it if it has not
   * yet run.
   */
  private TimerTask pendingSearch;
  /**
   * A single Timer thread runs its tasks one after another, so two lookups never run at the same
   * time.
   */
  private final Timer timer;
  /**
   * The adapter is built over this same list, so publishResults changes it in place and then calls
   * notifyDataSetChanged instead of replacing it.
   */
  private List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
  /**
   * Cleared and refilled on every publish; the click handler uses it to turn a row's "id" back
   * into its Contact.
   */
  private HashMap<Long, Contact> usersById = new HashMap<Long, Contact>();
  private boolean internalAllowed;
  private boolean externalAllowed;

  public interface RecipientSelectListener {
    void onUserSelected(Contact user);
    void onEmailSelected(String email);
  }

  public ShareNameCompletionView(android.content.Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    timer = new Timer();
  }

  /**
   * The field is enabled only when at least one recipient kind is allowed; with both flags false,
   * the user cannot type.
   */
  private void resetInput() {
    nameInput.setText("");
    nameInput.setEnabled(internalAllowed || externalAllowed);
  }

  /**
   * Handler() binds to the looper of the thread that calls this method, so runnables posted later
   * from the timer thread run there.
   */
  public void setUp(RecipientSelectListener listener) {
    LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.share_name_completion_view, this);
    view.setBackgroundColor(BrandingUtil.getBackgroundColor(context));

    assert view != null;

    adapter = new CompletionAdapter(
        this.context, items,
        R.layout.share_name_completion_list_item,
        new String[] { "icon", "title", "subtitle" },
        new int[] { R.id.icon, R.id.textTop, R.id.textBottom });

    nameInput = (AutoCompleteTextView)view.findViewById(R.id.nameAutoCompleteTextView);
    nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        @SuppressWarnings("unchecked")
        HashMap<String, String> item = (HashMap<String, String>)adapter.getItem(position);
        String key = item.get("id");
        Contact user = null;

        // Only internal rows carry an "id" key, so for an external row the key is null, user stays
        // null and the email path is taken.
        if (key != null)
          user = usersById.get(Long.valueOf(key));

        nameInput.setText("");
        if (ShareNameCompletionView.this.listener != null) {
          if (user != null)
            ShareNameCompletionView.this.listener.onUserSelected(user);
          else
            ShareNameCompletionView.this.listener.onEmailSelected(item.get("email"));
        }

        android.content.Context ctx = getContext();
        assert ctx != null;
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
      }
    });

    progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
    progressBar.setVisibility(INVISIBLE);
    handler = new Handler();

    nameInput.setAdapter(adapter);
    this.listener = listener;
  }

  /**
   * nameInput is assigned only in setUp, so this setter and setInternalAllowed need setUp to have
   * run first.
   */
  public void setExternalAllowed(boolean allowed) {
    externalAllowed = allowed;
    resetInput();
  }

  public void setInternalAllowed(boolean allowed) {
    internalAllowed = allowed;
    resetInput();
  }

  public class CompletionAdapter extends SimpleAdapter {
    public CompletionAdapter(android.content.Context context,
                        List<HashMap<String, String>> data, int resource,
                        String[] from, int[] to) {
      super(context, data, resource, from, to);
    }

    @Override
    public Filter getFilter() {
      return new NameFilter();
    }
  }

  /**
   * Gives the row's text as "title <subtitle>", for example a user's display name followed by
   * their email in angle brackets.
   */
  public class CompletionEntry extends HashMap<String, String> {

    @Override
    public String toString() {
      return get("title") + " <" + get("subtitle") + ">";
    }

  }

  public class NameFilter extends Filter {

    List<Contact> matches;

    @Override
    protected void publishResults(final CharSequence constraint, FilterResults results) {
      items.clear();
      usersById.clear();
      List<Contact> users = (List<Contact>)(results != null ? results.values : null);
      if (users != null) {
        Iterator<Contact> iter = users.iterator();
        while (iter.hasNext()) {
          Contact user = iter.next();
          HashMap<String, String> map = new CompletionEntry();
          // A positive id marks a server principal; any other id marks an external contact built
          // from a typed email address.
          if (user.getId() > 0) {
            // The principal whose id equals the configured site id is never offered as a
            // recipient.
            if (user.getId() == FilrAppState.getInstance().getConfig().getSiteId()) {
              continue;
            }
            map.put("title", user.getDisplayName());
            if (user.getType() == PrincipalType.User) {
              map.put("subtitle", user.getEmail());
              map.put("icon", Integer.toString(R.drawable.ic_user));
            }
            else {
              map.put("subtitle", context.getString(R.string.group));
              map.put("icon", Integer.toString(R.drawable.ic_group));
            }
            map.put("id", String.valueOf(user.getId()));
            map.put("email", user.getEmail());
          } else {
            map.put("icon", Integer.toString(R.drawable.ic_external_user));
            map.put("title", user.getEmail());
            map.put("subtitle", context.getString(R.string.external_user));
            map.put("email", user.getEmail());
          }
          items.add(map);
          // External contacts are stored here too, but clicks never look them up, because their
          // rows have no "id" key.
          usersById.put(user.getId(), user);
        }
      }
      adapter.notifyDataSetChanged();
      handler.post(new Runnable() {
        @Override
        public void run() {
          progressBar.setVisibility(INVISIBLE);
        }
      });
    }

    @Override
    protected FilterResults performFiltering(final CharSequence constraint) {

      FilterResults results = new FilterResults();

      // Debounces typing: if "a" and then "ab" arrive within 500 ms, the "a" task is cancelled and
      // only "ab" is searched.
      if (pendingSearch != null)
        pendingSearch.cancel();

      pendingSearch = new TimerTask() {
        @Override
        public void run() {
          handler.post(new Runnable() {
            @Override
            public void run() {
              progressBar.setVisibility(VISIBLE);
            }
          });
          try {
            final FilterResults fResults = new FilterResults();
            String trimStr = (constraint != null ? constraint.toString().trim() : "");
            // For empty or whitespace-only text, fResults keeps null values, so publishResults
            // just clears the list.
            if (!TextUtils.isEmpty(trimStr)) {
              matches = new ArrayList<Contact>();
              // Asks the server for at most 5 matches.
              if (internalAllowed)
                matches = FilrRestService.searchEntries(getContext(), constraint.toString().trim(), 5);

              // The external fallback applies only when no internal match was found, and the email
              // check runs on the untrimmed constraint.
              if (externalAllowed && matches.size() == 0)
              {
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(constraint).matches()) {
                  Contact user = new Contact();
                  user.setEmail(constraint.toString());
                  matches.add(user);
                }
              }
              fResults.values = matches;
              fResults.count = matches.size();
            }

            // Results go back through the Handler, so the adapter and list change on the thread
            // that called setUp.
            handler.post(new Runnable() {
              public void run() {
                publishResults(constraint, fResults);
              }
            });
          }
          catch (Exception e) {
            Log.e("NameCompletionFilter", "Exception while looking up users in name completion filter", e);
            handler.post(new Runnable() {
              @Override
              public void run() {
                publishResults(constraint, new Filter.FilterResults());
              }
            });
          }
        }
      };
      // Wait a half second for the user to finish typing before searching at the server.
      timer.schedule(pendingSearch, 500);
      return results;
    }
  }

}
