/*
 * Stand-in for the outside QuickAction library (net.londatiga.android), which no package
 * registry serves. Written for this project from its callers in ItemActionMenu: a small popup
 * menu that lists its ActionItems (icon and title) under the anchor view. Clicking an item
 * reports it to the OnActionItemClickListener and closes the popup; closing it in any way
 * reports to the OnDismissListener.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The popup is always a plain vertical list dropped below the anchor, without the library's arrow,
 * animation, choice of layout or placement above the anchor when there is too little room below.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private static final int BACKGROUND_COLOR = Color.WHITE;
    private static final int TEXT_COLOR = Color.BLACK;
    private static final int PRESSED_COLOR = Color.rgb(0xB3, 0xD9, 0xF2);

    private final Context context;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private final PopupWindow window;
    private final LinearLayout itemList;
    private OnActionItemClickListener itemClickListener;
    private OnDismissListener dismissListener;

    /**
     * Only this one-argument constructor exists; the library also has one that takes an
     * orientation.
     */
    public QuickAction(Context context) {
        this.context = context;

        itemList = new LinearLayout(context);
        itemList.setOrientation(LinearLayout.VERTICAL);
        itemList.setBackgroundColor(BACKGROUND_COLOR);

        ScrollView scroller = new ScrollView(context);
        scroller.addView(itemList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for touches outside the popup to close it.
        window.setBackgroundDrawable(new ColorDrawable(BACKGROUND_COLOR));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    public void addActionItem(ActionItem action) {
        final int pos = items.size();
        final ActionItem item = action;
        items.add(action);

        TextView row = new TextView(context);
        int padding = dp(12);
        row.setPadding(padding, padding, padding * 2, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(TEXT_COLOR);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setText(action.getTitle());
        if (action.getIcon() != null) {
            action.getIcon().setBounds(0, 0, dp(32), dp(32));
            row.setCompoundDrawables(action.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(padding);
        }
        row.setClickable(true);
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                int act = event.getActionMasked();
                if (act == android.view.MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(PRESSED_COLOR);
                } else if (act == android.view.MotionEvent.ACTION_UP
                        || act == android.view.MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundColor(BACKGROUND_COLOR);
                }
                return false;
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
                }
                // Every click closes the popup here, whereas the library keeps it open for items
                // marked sticky, which this stub's ActionItem cannot be.
                window.dismiss();
            }
        });
        itemList.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void removeAllItems() {
        items.clear();
        itemList.removeAllViews();
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
