/*
 * Stacks a title, a centred step label and a SeekBar whose progress is the step index. The title
 * comes from the layout's android:text, and the label starts hidden. Every progress change
 * refreshes the label, whether it comes from the user or from setProgress. Only user moves go on
 * to the OnProgressChanged listener. Set the step count before the progress, because the bar keeps
 * its progress within its current maximum.
 */
package com.jaltato.thinkwarecloud.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A titled slider over a fixed number of steps, each with a label. The label of the current step
 * shows in the middle when the centre text is visible. Only moves made by the user reach the
 * listener.
 */
public class StepSelect extends LinearLayout {

    public interface OnProgressChanged {
        void onProgressChanged(int current);
    }

    private final TextView titleView;
    private final TextView centerText;
    private final SeekBar seekBar;
    private String[] stepStrings;
    private OnProgressChanged listener;

    public StepSelect(Context context) {
        this(context, null);
    }

    public StepSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Padding is 16 dp at the sides and 8 dp at top and bottom, converted to pixels; at
        // density 2.0 that is 32 px and 16 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setText(WidgetText.title(context, attrs));
        addView(titleView);
        centerText = new TextView(context);
        centerText.setGravity(Gravity.CENTER_HORIZONTAL);
        centerText.setVisibility(GONE);
        addView(centerText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showStep(progress);
                if (fromUser && listener != null) {
                    listener.onProgressChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    public void setStepCount(int count) {
        // Steps run from 0 to count-1, so a count of 5 gives a maximum of 4; a count of 0 or less
        // gives a maximum of 0, which is a single step.
        seekBar.setMax(Math.max(0, count - 1));
    }

    public void setCenterTextVisible(boolean visible) {
        centerText.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setStepString(String[] strings) {
        stepStrings = strings;
        showStep(seekBar.getProgress());
    }

    public void setListener(OnProgressChanged listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // The progress is read back because the bar clamps it. The label is shown again because
        // the bar raises no change event when the value is unchanged.
        seekBar.setProgress(progress);
        showStep(seekBar.getProgress());
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    private void showStep(int step) {
        // An out-of-range step, or labels not set yet, leaves the previous text in place.
        if (stepStrings != null && step >= 0 && step < stepStrings.length) {
            centerText.setText(stepStrings[step]);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passed on by hand, since disabling a ViewGroup does not disable its children.
        seekBar.setEnabled(enabled);
    }
}
