/*
 * Supplies single-line arrow rows for a list of strings, each row showing only its main text and
 * an arrow icon. The constructor gets the inflater and loads the font from the "tw-font.ttf" asset
 * once, through the application context, and getView reuses both for every row.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.holder.ViewHolder;
import com.jaltato.thinkwarecloud.common.Util;

import java.util.ArrayList;

public class CloudVideoListAdapter extends BaseAdapter {

    private ArrayList<String> items;
    private LayoutInflater inflater;
    private Typeface typeface;

    CloudVideoListAdapter(ArrayList<String> items) {
        Context context = DashcamApplication.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface = Typeface.createFromAsset(context.getAssets(), "tw-font.ttf");
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers must identify rows by position or through getItem, as
        // the click listener in CloudVideoFrag does.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_pref, parent, false);
        }

        // The font is reapplied on each call, to recycled views as well as newly inflated ones,
        // whenever one was loaded.
        if (typeface != null) {
            Util.applyTypefaceRecursive((ViewGroup) convertView, typeface);
        }

        TextView mainText = ViewHolder.get(convertView, R.id.pref_main_text);
        TextView subText = ViewHolder.get(convertView, R.id.pref_sub_text);
        TextView lowerText = ViewHolder.get(convertView, R.id.pref_lower_text);
        TextView subRightText = ViewHolder.get(convertView, R.id.pref_sub_right_text);
        ImageView arrowView = ViewHolder.get(convertView, R.id.pref_sub_arrow);
        CheckBox checkBox = ViewHolder.get(convertView, R.id.pref_sub_checkbox);
        ImageView toggleView = ViewHolder.get(convertView, R.id.pref_sub_toggle);

        // Visibility is set on every call, whether the view is new or recycled, so each row shows
        // only the main text and the arrow.
        subText.setVisibility(View.GONE);
        lowerText.setVisibility(View.GONE);
        subRightText.setVisibility(View.GONE);
        checkBox.setVisibility(View.GONE);
        toggleView.setVisibility(View.GONE);
        arrowView.setVisibility(View.VISIBLE);

        arrowView.setBackgroundResource(R.drawable.selector_list_icon);

        String title = items.get(position);
        mainText.setText(title);

        return convertView;

    }
}
