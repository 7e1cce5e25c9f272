/*
 * Base for views that show a ViewPager's position. setupWithViewPager records the pager's current
 * item, subscribes a page listener, and asks the subclass to build itself for that item and the
 * adapter's page count. On each page selection the listener passes the previous and new positions
 * to toggleSelected, then stores the new one in current.
 */
package com.vallelix.ui.view.infinitePager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/** Shows where a pager is (bullets, "2 of 5"); follows the pager given to setupWithViewPager. */
public abstract class PagerIndicator extends LinearLayout {

    private int current;
    private ViewPager pager;
    private final ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The stored position is still the old page here, so the subclass can turn it off
            // before current moves on.
            toggleSelected(current, position);
            current = position;
        }
    };

    public PagerIndicator(Context context) {
        super(context);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setupWithViewPager(@NonNull ViewPager viewPager) {
        // Unsubscribing from the previous pager keeps the indicator following only one pager when
        // it is set up again.
        if (pager != null) pager.removeOnPageChangeListener(listener);
        pager = viewPager;
        current = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(listener);
        // A pager with no adapter yet counts as zero pages.
        populateWithAdapter(current, viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount());
    }

    abstract void populateWithAdapter(int position, int itemCount);

    abstract void toggleSelected(int oldPosition, int newPosition);
}
