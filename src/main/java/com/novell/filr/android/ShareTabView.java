/*
 * Tab header view that inflates its own layout into itself and shows a numeric badge.
 */
package com.novell.filr.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShareTabView extends LinearLayout {
    private Context context;
    private TextView badgeView;

    public ShareTabView(Context context) {
        super(context);
        this.context = context;

        init();
    }

    protected void init() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            inflater.inflate(R.layout.tab_share_view, this);
        }

        badgeView = (TextView) findViewById(R.id.badgeView);
    }

    /**
     * A count of zero hides the badge. Any other value, including a negative one, is shown as its
     * decimal text; for example, 7 shows "7".
     */
    public void setBadge(int count) {
        if (count == 0) {
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(Integer.toString(count));
        }
    }
}
