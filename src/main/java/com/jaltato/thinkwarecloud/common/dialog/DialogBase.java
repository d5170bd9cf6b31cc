package com.jaltato.thinkwarecloud.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;

/**
 * Base of the app's dialogs: a title, a body given by the subclass and two buttons. A button tap
 * goes to the DialogListener; the dialog closes when there is no listener or the listener returns
 * true.
 */
public abstract class DialogBase extends Dialog {

    public enum ButtonIndex {
        BUTTON_1,
        BUTTON_2
    }

    public interface DialogListener {
        /**
         * @return true to close the dialog, false to keep it open
         */
        boolean onButtonClicked(Dialog dialog, ButtonIndex index);
    }

    private final TextView titleView;
    private final Button button1;
    private final Button button2;
    private DialogListener listener;

    protected DialogBase(Context context, int bodyLayoutResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_base, null, false);
        ViewGroup body = (ViewGroup) root.findViewById(R.id.dialog_body);
        LayoutInflater.from(context).inflate(bodyLayoutResId, body, true);
        setContentView(root);

        titleView = (TextView) root.findViewById(R.id.dialog_title);
        button1 = (Button) root.findViewById(R.id.dialog_button_1);
        button2 = (Button) root.findViewById(R.id.dialog_button_2);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(ButtonIndex.BUTTON_1);
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(ButtonIndex.BUTTON_2);
            }
        });
    }

    private void onButton(ButtonIndex index) {
        if (listener == null || listener.onButtonClicked(this, index)) {
            dismiss();
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setButtonText(ButtonIndex index, int textId) {
        setButtonText(index, getContext().getString(textId));
    }

    public void setButtonText(ButtonIndex index, String text) {
        Button button = (Button) getButton(index);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
    }

    public View getButton(ButtonIndex index) {
        return index == ButtonIndex.BUTTON_1 ? button1 : button2;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /** Shows text in the given view, or hides the view when there is none. */
    protected static void showText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
