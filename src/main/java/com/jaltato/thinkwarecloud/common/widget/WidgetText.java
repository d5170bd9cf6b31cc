package com.jaltato.thinkwarecloud.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Reads the title that a layout gives a setting widget through android:text.
 */
final class WidgetText {
    private WidgetText() {
    }

    static CharSequence title(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return "";
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        return text == null ? "" : text;
    }
}
