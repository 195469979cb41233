/*
 * Stand-in for the outside CircleLayout widget (ru.biovamp.widget), which no package registry
 * serves. Written for this project from its callers (the home_overview_circle layout and
 * FilrHomePageOverviewActivity): a ViewGroup that lays its visible children out evenly on a
 * circle, centred in the layout. The first child sits at the angle offset (degrees, clockwise
 * from 3 o'clock, default 270 = top), the others follow clockwise.
 */
package ru.biovamp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CircleLayout extends ViewGroup {
    private float angleOffset = 270f;

    public CircleLayout(Context context) {
        super(context);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the angle, in degrees clockwise from 3 o'clock, at which the first child is placed,
     * and lays the children out again.
     */
    public void setAngleOffset(float angleOffset) {
        this.angleOffset = angleOffset;
        requestLayout();
    }

    public float getAngleOffset() {
        return angleOffset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxChildWidth = 0;
        int maxChildHeight = 0;
        int childSpecW = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        int childSpecH = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childSpecW, childSpecH);
            maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // Without a given size, the circle is wide enough for three children across.
        int wanted = 3 * Math.max(maxChildWidth, maxChildHeight) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(Math.max(wanted, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wanted, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = 0;
        int maxChild = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                count++;
                maxChild = Math.max(maxChild, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
            }
        }
        if (count == 0) {
            return;
        }
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        // The children stay inside the layout: the radius leaves half a child at the rim.
        float radius = Math.max(0f, Math.min(width, height) / 2f - maxChild / 2f);
        float step = 360f / count;
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            double angle = Math.toRadians(angleOffset + index * step);
            int cx = Math.round(centerX + (float) (radius * Math.cos(angle)));
            int cy = Math.round(centerY + (float) (radius * Math.sin(angle)));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
            index++;
        }
    }
}
