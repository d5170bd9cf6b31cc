package com.jaltato.thinkwarecloud.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;

/**
 * Progress of a task: PROGRESS shows a bar with two texts under it, side by side (such as the
 * done part and "/total"); CONTINUOUS shows a spinner for a task of unknown length. Main, centred and bottom texts
 * stay hidden until set. Button 1 is Cancel; button 2 is hidden.
 */
public class ProgressDialog extends DialogBase {

    public enum ProgressType {
        PROGRESS,
        CONTINUOUS
    }

    private final TextView mainText;
    private final TextView subCenterText;
    private final TextView bottomText;
    private final ProgressBar percentProgress;
    private final ProgressBar continuousProgress;
    private final View progressTexts;
    private final TextView progressTextLeft;
    private final TextView progressTextRight;
    private ProgressType progressType = ProgressType.PROGRESS;
    private boolean progressTextVisible;

    public ProgressDialog(Context context) {
        super(context, R.layout.dialog_progress);
        mainText = (TextView) findViewById(R.id.dialog_main_text);
        subCenterText = (TextView) findViewById(R.id.dialog_sub_center_text);
        bottomText = (TextView) findViewById(R.id.dialog_bottom_text);
        percentProgress = (ProgressBar) findViewById(R.id.dialog_percent_progress);
        continuousProgress = (ProgressBar) findViewById(R.id.dialog_continuous_progress);
        progressTexts = findViewById(R.id.dialog_progress_texts);
        progressTextLeft = (TextView) findViewById(R.id.dialog_progress_text_left);
        progressTextRight = (TextView) findViewById(R.id.dialog_progress_text_right);
        setButtonText(ButtonIndex.BUTTON_1, R.string.btn_cancel);
        getButton(ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        setProgressType(ProgressType.PROGRESS);
    }

    public void setProgressType(ProgressType type) {
        progressType = type;
        boolean bar = type == ProgressType.PROGRESS;
        percentProgress.setVisibility(bar ? View.VISIBLE : View.GONE);
        continuousProgress.setVisibility(bar ? View.GONE : View.VISIBLE);
        progressTexts.setVisibility(bar && progressTextVisible ? View.VISIBLE : View.GONE);
    }

    public void setProgressTextVisible(boolean visible) {
        progressTextVisible = visible;
        setProgressType(progressType);
    }

    public void setProgressText(String left, String right) {
        progressTextLeft.setText(left);
        progressTextRight.setText(right);
    }

    /** The bar of the PROGRESS type; callers set its max and progress. */
    public ProgressBar getPercentProgress() {
        return percentProgress;
    }

    public void setMainText(int textId) {
        setMainText(getContext().getString(textId));
    }

    public void setMainText(String text) {
        showText(mainText, text);
    }

    public void setSubCenterText(String text) {
        showText(subCenterText, text);
    }

    public void setBottomText(int textId) {
        setBottomText(getContext().getString(textId));
    }

    public void setBottomText(String text) {
        showText(bottomText, text);
    }
}
