package com.jaltato.thinkwarecloud.common.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;

/**
 * A message: main text, a centred and a left-aligned sub text, an optional check box (for "do not
 * show again") and a bottom note. Parts that are not set stay hidden.
 */
public class MessageDialog extends DialogBase {

    private final TextView mainText;
    private final TextView subCenterText;
    private final TextView subLeftText;
    private final TextView bottomText;
    private final CheckBox checkBox;

    public MessageDialog(Context context) {
        super(context, R.layout.dialog_message);
        mainText = (TextView) findViewById(R.id.dialog_main_text);
        subCenterText = (TextView) findViewById(R.id.dialog_sub_center_text);
        subLeftText = (TextView) findViewById(R.id.dialog_sub_left_text);
        bottomText = (TextView) findViewById(R.id.dialog_bottom_text);
        checkBox = (CheckBox) findViewById(R.id.dialog_check);
        setButtonText(ButtonIndex.BUTTON_1, R.string.btn_cancel);
        setButtonText(ButtonIndex.BUTTON_2, R.string.btn_confirm);
    }

    /** A message with one confirm button; it closes after the listener (which may be null). */
    public static MessageDialog makeConfirmDialog(Context context, int titleId, int messageId, DialogListener listener) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(titleId);
        dialog.setMainText(messageId);
        dialog.setButtonText(ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.getButton(ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.setListener(listener);
        return dialog;
    }

    public void setMainText(int textId) {
        setMainText(getContext().getString(textId));
    }

    public void setMainText(String text) {
        showText(mainText, text);
    }

    public void setSubCenterText(int textId) {
        setSubCenterText(getContext().getString(textId));
    }

    public void setSubCenterText(String text) {
        showText(subCenterText, text);
    }

    public void setSubLeftText(int textId) {
        setSubLeftText(getContext().getString(textId));
    }

    public void setSubLeftText(String text) {
        showText(subLeftText, text);
    }

    /** @param size text size in pixels */
    public void setSubLeftTextSize(int size) {
        subLeftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /** @param spacing extra space between lines, in pixels */
    public void setSubLeftTextLineSpacing(int spacing) {
        subLeftText.setLineSpacing(spacing, 1.0f);
    }

    public void setBottomText(int textId) {
        setBottomText(getContext().getString(textId));
    }

    public void setBottomText(String text) {
        showText(bottomText, text);
    }

    public void setUseCheck(boolean use) {
        checkBox.setVisibility(use ? View.VISIBLE : View.GONE);
    }

    public void setCheckLabel(int textId) {
        checkBox.setText(textId);
    }

    public boolean isChecked() {
        return checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked();
    }
}
