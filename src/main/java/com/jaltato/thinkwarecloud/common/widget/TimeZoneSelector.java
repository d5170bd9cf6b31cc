/*
 * Offers every half-hour GMT offset in a Spinner under a title, and converts between list position
 * and minutes: position p means -720 + 30·p minutes. lastPosition holds the position last reported
 * or set. The selection callback calls the listener only when the new position differs from it.
 * setValue writes its position there before selecting, so the selection event it causes is
 * dropped.
 */
package com.jaltato.thinkwarecloud.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

/**
 * A titled choice of GMT offsets, from GMT-12:00 to GMT+14:00 in half hours. The value is the
 * offset in minutes. setValue selects quietly; a choice made by the user reaches the listener.
 */
public class TimeZoneSelector extends LinearLayout {

    public interface OnTimeZoneValueChanged {
        void onValueChanged(int newValue);
    }

    private static final int MIN_OFFSET = -12 * 60;
    private static final int MAX_OFFSET = 14 * 60;
    private static final int STEP = 30;

    private final TextView titleView;
    private final Spinner spinner;
    private OnTimeZoneValueChanged listener;
    /**
     * -1 matches no position, so the first selection event, at whatever position, reaches the
     * listener unless setValue ran before it.
     */
    private int lastPosition = -1;

    public TimeZoneSelector(Context context) {
        this(context, null);
    }

    public TimeZoneSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setText(WidgetText.title(context, attrs));
        addView(titleView);

        // (840 - (-720)) / 30 + 1 = 53 entries, with both ends included.
        int count = (MAX_OFFSET - MIN_OFFSET) / STEP + 1;
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = label(MIN_OFFSET + i * STEP);
        }
        spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == lastPosition) {
                    return;
                }
                lastPosition = position;
                if (listener != null) {
                    listener.onValueChanged(getValue());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    static String label(int minutes) {
        int abs = Math.abs(minutes);
        // The sign comes from the value, and the hours and minutes from its magnitude: -570 gives
        // GMT-09:30 and 0 gives GMT+00:00. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+", abs / 60, abs % 60);
    }

    public void setChangeListener(OnTimeZoneValueChanged listener) {
        this.listener = listener;
    }

    /**
     * Selects the nearest offset on the list, without telling the listener.
     */
    public void setValue(int minutes) {
        // Out-of-range input is clamped first, then rounded to the nearest half hour. For example,
        // 335 minutes gives (335 + 720) / 30 ≈ 35.17, so position 35, which getValue reads back as
        // 330.
        int clamped = Math.max(MIN_OFFSET, Math.min(MAX_OFFSET, minutes));
        int position = Math.round((clamped - MIN_OFFSET) / (float) STEP);
        lastPosition = position;
        // false asks for no animation. Any selection event this still raises is swallowed by the
        // lastPosition check.
        spinner.setSelection(position, false);
    }

    public int getValue() {
        return MIN_OFFSET + spinner.getSelectedItemPosition() * STEP;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        spinner.setEnabled(enabled);
    }
}
