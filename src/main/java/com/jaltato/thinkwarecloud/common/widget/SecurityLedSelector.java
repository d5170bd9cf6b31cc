/*
 * Builds each LED mode row as a vertical stack of the radio button, an optional sub text and an
 * optional image that shows the mode's AnimationDrawable, and keeps those drawables in step with
 * the selection. When the base selector reports a new index, the selected item's animation is
 * started and the animation of every other animated item is stopped. The image and the item share
 * the same drawable instance, so starting or stopping it changes what the row shows.
 */
package com.jaltato.thinkwarecloud.common.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * The security LED choice: a RadioSelector whose items also carry a sub text and, where the mode
 * blinks, an animation that plays while that item is selected.
 */
public class SecurityLedSelector extends RadioSelector {

    /**
     * Both extra fields are optional: a null or empty subTitle adds no text line, and a null
     * animation adds no image and is left alone when the selection changes.
     */
    public static class LedItemInfo extends ItemInfo {
        public final String subTitle;
        public final AnimationDrawable animation;

        public LedItemInfo(String title, String subTitle, int value, AnimationDrawable animation) {
            super(title, value);
            this.subTitle = subTitle;
            this.animation = animation;
        }
    }

    public SecurityLedSelector(Context context) {
        super(context);
    }

    public SecurityLedSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createItemView(ItemInfo item, RadioButton button) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        row.addView(button);
        if (item instanceof LedItemInfo) {
            LedItemInfo led = (LedItemInfo) item;
            if (led.subTitle != null && led.subTitle.length() > 0) {
                TextView sub = new TextView(getContext());
                sub.setText(led.subTitle);
                row.addView(sub);
            }
            if (led.animation != null) {
                ImageView image = new ImageView(getContext());
                image.setImageDrawable(led.animation);
                row.addView(image);
            }
        }
        return row;
    }

    @Override
    protected void onSelectionChanged(int index) {
        // Walks every item rather than only the old and new selection, so no record of the
        // previous index is needed; items without an animation are skipped.
        for (int i = 0; i < items.size(); i++) {
            ItemInfo item = items.get(i);
            if (item instanceof LedItemInfo && ((LedItemInfo) item).animation != null) {
                AnimationDrawable anim = ((LedItemInfo) item).animation;
                if (i == index) {
                    anim.start();
                } else {
                    anim.stop();
                }
            }
        }
    }
}
