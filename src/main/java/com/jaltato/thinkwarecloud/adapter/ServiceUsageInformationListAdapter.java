package com.jaltato.thinkwarecloud.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.holder.ViewHolder;

import java.util.ArrayList;

/**
 * The service-usage rows: a table of {title, sub title} pairs, read again on every redraw, so the
 * screen fills the same array and calls notifyDataSetChanged. Rows without a title (a service the
 * plan lacks, or not yet loaded) are left out.
 */
public class ServiceUsageInformationListAdapter extends BaseAdapter {

    private String[][] dataSet = new String[0][];

    public void setDataSet(String[][] dataSet) {
        this.dataSet = dataSet == null ? new String[0][] : dataSet;
        notifyDataSetChanged();
    }

    private ArrayList<String[]> shownRows() {
        ArrayList<String[]> rows = new ArrayList<>();
        for (String[] row : dataSet) {
            if (row != null && row.length > 0 && !TextUtils.isEmpty(row[0])) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public int getCount() {
        return shownRows().size();
    }

    @Override
    public String[] getItem(int position) {
        return shownRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.usage_item, parent, false);
        }
        String[] row = getItem(position);
        TextView title = ViewHolder.get(convertView, R.id.usage_title);
        TextView subTitle = ViewHolder.get(convertView, R.id.usage_sub_title);
        title.setText(row[0]);
        subTitle.setText(row.length > 1 ? row[1] : null);
        return convertView;
    }
}
