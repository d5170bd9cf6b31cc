/*
 * setData swaps in a new list and redraws. getView reuses recycled rows, finds child views through
 * the ViewHolder cache and fills each one from the item. The item's numeric type picks the label
 * shown for its kind.
 */
package com.jaltato.thinkwarecloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.holder.ViewHolder;
import com.jaltato.thinkwarecloud.data.NotificationItem;

import java.util.ArrayList;

/**
 * Notification rows: the kind (zone entered, zone left, firmware), the model, the title, the sub
 * title and the date.
 */
public class NotificationListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<NotificationItem> items = new ArrayList<>();

    public NotificationListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<NotificationItem> items) {
        // Null becomes an empty list, so getCount and getView never dereference null. The given
        // list is kept as is, not copied.
        this.items = items == null ? new ArrayList<NotificationItem>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NotificationItem getItem(int position) {
        // An out-of-range position yields null instead of throwing. getView indexes the list
        // directly and gets no such guard.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when none is recycled. Every text below is set on each call,
            // so a recycled row shows no leftover text.
            convertView = inflater.inflate(R.layout.frag_main_menu_notification_item, parent, false);
        }
        NotificationItem item = items.get(position);
        TextView kind = ViewHolder.get(convertView, R.id.notification_kind);
        TextView model = ViewHolder.get(convertView, R.id.notification_model);
        TextView title = ViewHolder.get(convertView, R.id.notification_title);
        TextView subTitle = ViewHolder.get(convertView, R.id.notification_sub_title);
        TextView date = ViewHolder.get(convertView, R.id.notification_date);
        int kindText;
        // Type 0 shows the zone-in label and 1 the zone-out label; every other value, unknown
        // codes included, shows the firmware label.
        switch (item.getType()) {
            case 0:
                kindText = R.string.notification_zone_in;
                break;
            case 1:
                kindText = R.string.notification_zone_out;
                break;
            default:
                kindText = R.string.notification_firmware;
                break;
        }
        kind.setText(kindText);
        model.setText(item.getModel());
        title.setText(item.getTitle());
        subTitle.setText(item.getSubTitle());
        date.setText(item.getDate());
        return convertView;
    }
}
