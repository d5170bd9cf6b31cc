/*
 * Rows are appended with add and found again by their id, which also serves as the ListView row
 * id. getView inflates one layout for every row and applies the typeface once, at inflation. Which
 * text slots, arrow and toggle show is worked out from the item's type.
 */
package com.jaltato.thinkwarecloud.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.holder.ViewHolder;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.data.PrefListItem;

import java.util.ArrayList;

/**
 * The rows of a preference list, in the order they were added. Rows are found again by their id;
 * a disabled row is drawn greyed and cannot be selected.
 */
public class PrefListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<PrefListItem> items = new ArrayList<>();
    private Typeface typeface;

    public PrefListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * No redraw is triggered. Only rows inflated after this call get the typeface, because it is
     * applied only at inflation.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void add(PrefListItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /** The row with the id, or null when there is none. */
    public PrefListItem getItemById(int id) {
        // A linear scan; if two rows share an id, the first one wins.
        for (PrefListItem item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PrefListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Click callbacks therefore receive the item's id rather than its position.
        return items.get(position).id;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row, which is what makes
        // disabled rows unselectable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_pref, parent, false);
            if (typeface != null) {
                Util.applyTypefaceRecursive((ViewGroup) convertView, typeface);
            }
        }
        PrefListItem item = items.get(position);
        TextView mainText = ViewHolder.get(convertView, R.id.pref_main_text);
        TextView subText = ViewHolder.get(convertView, R.id.pref_sub_text);
        TextView lowerText = ViewHolder.get(convertView, R.id.pref_lower_text);
        TextView subRightText = ViewHolder.get(convertView, R.id.pref_sub_right_text);
        ImageView arrowView = ViewHolder.get(convertView, R.id.pref_sub_arrow);
        CheckBox checkBox = ViewHolder.get(convertView, R.id.pref_sub_checkbox);
        ImageView toggleView = ViewHolder.get(convertView, R.id.pref_sub_toggle);

        // RIGHT_TEXT_ARROW sets both rightText and arrow, so the sub text moves to the right slot
        // and the arrow shows as well.
        boolean rightText = item.type == PrefListItem.Type.RIGHT_TEXT || item.type == PrefListItem.Type.RIGHT_TEXT_ARROW;
        boolean arrow = item.type == PrefListItem.Type.ARROW || item.type == PrefListItem.Type.RIGHT_TEXT_ARROW;
        boolean toggle = item.type == PrefListItem.Type.LOWER_TEXT_TOGGLE;

        // setText hides a slot whose text is null or empty, so each slot the type does not use
        // collapses.
        setText(mainText, item.mTitle);
        setText(subText, rightText ? null : item.mSubText);
        setText(subRightText, rightText ? item.mSubText : null);
        setText(lowerText, item.mLowerText);
        // The check box is hidden for every type. Only the toggle image shows a checked state.
        checkBox.setVisibility(View.GONE);
        arrowView.setVisibility(arrow ? View.VISIBLE : View.GONE);
        arrowView.setBackgroundResource(R.drawable.selector_list_icon);
        toggleView.setVisibility(toggle ? View.VISIBLE : View.GONE);
        toggleView.setSelected(item.isChecked());

        // A header is drawn un-greyed even when its item is disabled. isEnabled still uses the
        // item's own flag, so selection is unaffected.
        boolean enabled = item.isEnabled() || item.type == PrefListItem.Type.HEADER;
        mainText.setEnabled(enabled);
        arrowView.setEnabled(enabled);
        mainText.setAlpha(enabled ? 1f : 0.4f);
        // A value of 0 clears the background, which matters when a recycled row was last used as a
        // header.
        convertView.setBackgroundResource(item.type == PrefListItem.Type.HEADER ? R.color.divider : 0);
        return convertView;
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
