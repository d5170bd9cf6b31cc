/*
 * Builds a horizontal settings row in code: a title that takes the free width and a check box at
 * its right end. The check state lives only in the box. The row's click handler toggles the box,
 * and setChangeListener attaches its listener to the box itself, so it hears row taps, direct taps
 * on the box and setChecked calls that change the state.
 */
package com.jaltato.thinkwarecloud.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a title (the layout's android:text) with a check box on the right. A tap on the
 * row toggles the box; the change listener hears every change.
 */
public class CheckPreference extends LinearLayout {
    private final TextView titleView;
    private final CheckBox checkBox;

    public CheckPreference(Context context) {
        this(context, null);
    }

    public CheckPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Padding is 16dp at the sides and 8dp top and bottom, in pixels; at density 2.0 that is
        // 32px and 16px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);

        titleView = new TextView(context);
        titleView.setText(WidgetText.title(context, attrs));
        // Width 0 with weight 1 lets the title fill the space the check box leaves.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        checkBox = new CheckBox(context);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
            }
        });
    }

    public void setChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // View.setEnabled does not reach child views, so the title and the box are set explicitly.
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        checkBox.setEnabled(enabled);
    }
}
