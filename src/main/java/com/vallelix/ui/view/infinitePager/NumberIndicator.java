/*
 * Shows pager progress as a single white text label. Each constructor builds the label through
 * init. populateWithAdapter formats the one-based position and the item count through a string
 * resource. toggleSelected reuses that path with the count it cached.
 */
package com.vallelix.ui.view.infinitePager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vallelix.util.UiUtils;

import nl.vallelix.spar.R;

public class NumberIndicator extends PagerIndicator {

    private TextView textView;
    /**
     * Item count from the last populateWithAdapter call. toggleSelected needs it because it only
     * receives positions. It stays zero until the first populate.
     */
    private int totalItemCount;

    public NumberIndicator(Context context) {
        super(context);
        init(context);
    }

    public NumberIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this after super, so textView exists before populateWithAdapter or
     * toggleSelected can touch it.
     */
    private void init(Context context) {
        // 6 dp converted to pixels for the display density, then applied as padding on all four
        // sides.
        int padding = UiUtils.convertDpsToPixels(getContext(), 6.0F);
        textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(layoutParams);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        addView(textView);
    }

    @Override
    void populateWithAdapter(int position, int itemCount) {
        totalItemCount = itemCount;
        // Position is zero-based, so position 2 with 5 items formats the resource with arguments 3
        // and 5.
        String progressLabel = getContext().getString(R.string.PROGRESS_INDICATOR_LABEL, position + 1, itemCount);
        textView.setText(progressLabel);
    }

    @Override
    void toggleSelected(int oldPosition, int newPosition) {
        // The old position is ignored; the whole label is rebuilt from the new position.
        populateWithAdapter(newPosition, totalItemCount);
    }
}
