/*
 * Rows are appended with add, and the check type is set separately. toggleCheck changes the flags
 * on the items themselves, not on views, and redraws, so recycled rows always reflect the item
 * state. getCheckedTitles then reads the result.
 */
package com.jaltato.thinkwarecloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.holder.ViewHolder;

import java.util.ArrayList;

/**
 * Rows of a ListDialog. NONE rows are plain choices; SINGLE keeps one row checked, MULTI any
 * number.
 */
public class PopupListAdapter extends BaseAdapter {

    public enum CheckType {
        NONE,
        SINGLE,
        MULTI
    }

    public static class PopupListItem {
        public final String title;
        public boolean checked;

        public PopupListItem(String title) {
            this.title = title;
        }
    }

    private final LayoutInflater inflater;
    private final ArrayList<PopupListItem> items = new ArrayList<>();
    private CheckType checkType = CheckType.NONE;

    public PopupListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Existing checks are left as they are, so switching from MULTI to SINGLE can leave several
     * rows checked until the next toggle.
     */
    public void setCheckType(CheckType type) {
        checkType = type;
        notifyDataSetChanged();
    }

    public void add(PopupListItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /** Checks or unchecks the row as the check type allows; NONE rows are never checked. */
    public void toggleCheck(int position) {
        if (checkType == CheckType.NONE) {
            return;
        }
        PopupListItem item = items.get(position);
        if (checkType == CheckType.SINGLE) {
            for (PopupListItem other : items) {
                other.checked = false;
            }
            // In SINGLE mode, tapping the row that is already checked keeps it checked, so the
            // selection can never drop back to zero.
            item.checked = true;
        } else {
            item.checked = !item.checked;
        }
        notifyDataSetChanged();
    }

    /**
     * Titles come back in row order. Two checked rows with the same title both appear.
     */
    public ArrayList<String> getCheckedTitles() {
        ArrayList<String> titles = new ArrayList<>();
        for (PopupListItem item : items) {
            if (item.checked) {
                titles.add(item.title);
            }
        }
        return titles;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PopupListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_list_item, parent, false);
        }
        PopupListItem item = items.get(position);
        TextView title = ViewHolder.get(convertView, R.id.popup_item_title);
        CheckBox check = ViewHolder.get(convertView, R.id.popup_item_check);
        title.setText(item.title);
        // The check box is hidden for NONE, but its checked state is still set from the item.
        check.setVisibility(checkType == CheckType.NONE ? View.GONE : View.VISIBLE);
        check.setChecked(item.checked);
        return convertView;
    }
}
