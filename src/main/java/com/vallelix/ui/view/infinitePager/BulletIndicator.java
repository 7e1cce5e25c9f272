/*
 * Draws one grey dot per pager page in a centred row: full opacity for the current page, faded for
 * the others. PagerIndicator builds the row through populateWithAdapter when a pager is attached,
 * then calls toggleSelected on each page change, so a swipe changes only two dots.
 */
package com.vallelix.ui.view.infinitePager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.vallelix.util.UiUtils;

import nl.vallelix.spar.R;

/** One bullet per page; the current page's bullet is highlighted. */
public class BulletIndicator extends PagerIndicator {

    public BulletIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public BulletIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    @Override
    void populateWithAdapter(int position, int itemCount) {
        removeAllViews();
        // Each dot is 6dp square, with half that as margin on each side and the full size above
        // and below, so neighbouring dots sit 6dp apart.
        int size = UiUtils.convertDpsToPixels(getContext(), 6f);
        for (int i = 0; i < itemCount; i++) {
            View bullet = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, size, size / 2, size);
            bullet.setLayoutParams(params);
            bullet.setBackgroundResource(R.drawable.grey_circle);
            bullet.setSelected(i == position);
            bullet.setAlpha(i == position ? 1f : 0.4f);
            addView(bullet);
        }
    }

    @Override
    void toggleSelected(int oldPosition, int newPosition) {
        // Either index can fall outside the row (for example a stale position after the page count
        // shrank), so each one is range-checked. Only the alpha changes.
        if (oldPosition >= 0 && oldPosition < getChildCount()) getChildAt(oldPosition).setAlpha(0.4f);
        if (newPosition >= 0 && newPosition < getChildCount()) getChildAt(newPosition).setAlpha(1f);
    }
}
