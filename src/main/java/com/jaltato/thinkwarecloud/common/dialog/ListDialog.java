/*
 * Puts a PopupListAdapter in the base dialog's body and joins two event paths into one
 * ListDialogListener. Row taps toggle the adapter's check state and report the row's title at
 * once. The base DialogListener, set up here in the constructor, turns a button 2 tap into
 * onSubmit with the adapter's checked titles.
 */
package com.jaltato.thinkwarecloud.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.PopupListAdapter;

import java.util.ArrayList;

/**
 * A list of choices. A tapped row goes to onItemClicked with its title; with a check type, rows
 * are checked instead and button 2 (OK) submits the checked titles. Button 1 is Cancel.
 */
public class ListDialog extends DialogBase {

    public interface ListDialogListener {
        void onSubmit(String... params);

        void onItemClicked(String item, Dialog dialog);
    }

    private final PopupListAdapter adapter;
    private ListDialogListener listListener;

    public ListDialog(Context context) {
        super(context, R.layout.dialog_list);
        adapter = new PopupListAdapter(context);
        ListView listView = (ListView) findViewById(R.id.dialog_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read before toggleCheck, so the title reported is the tapped row's.
                // onItemClicked fires on every tap, whatever the check type, and gets the dialog
                // so it can dismiss it.
                PopupListAdapter.PopupListItem item = adapter.getItem(position);
                adapter.toggleCheck(position);
                if (listListener != null) {
                    listListener.onItemClicked(item.title, ListDialog.this);
                }
            }
        });
        setButtonText(ButtonIndex.BUTTON_1, R.string.btn_cancel);
        setButtonText(ButtonIndex.BUTTON_2, R.string.btn_confirm);
        // This inner listener is the only source of onSubmit. Calling the inherited
        // setListener(DialogListener) later would replace it, so callers should use the
        // ListDialogListener overload below.
        setListener(new DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex index) {
                if (index == ButtonIndex.BUTTON_2 && listListener != null) {
                    ArrayList<String> checked = adapter.getCheckedTitles();
                    // With nothing checked, onSubmit gets an empty array. Returning true closes
                    // the dialog after either button; Cancel closes it with no callback.
                    listListener.onSubmit(checked.toArray(new String[0]));
                }
                return true;
            }
        });
    }

    public void setCheckType(PopupListAdapter.CheckType type) {
        adapter.setCheckType(type);
    }

    public void addListItem(PopupListAdapter.PopupListItem item) {
        adapter.add(item);
    }

    public void setListener(ListDialogListener listener) {
        this.listListener = listener;
    }
}
