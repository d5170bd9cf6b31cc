/*
 * The record list extends the base list and supplies only the drawing and the empty-list callback.
 * getView picks the header or record layout by item type. The base reports two view types, so a
 * recycled view always matches. The check box goes through the base's toggleItemCheck, which flips
 * the file's selected flag and informs the ItemListener, and the menu button passes the file to
 * that listener.
 */
package com.jaltato.thinkwarecloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.holder.ViewHolder;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.data.ListItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The record list of files on the dashcam, on the phone or in the cloud: a row per recording with
 * its time, camera (front or rear), whether it is on the phone, a check box in edit mode and a
 * menu button.
 */
public class RecListWifiAdapter extends RecListBaseAdapter {

    public interface EmptyListListener {
        void onRefreshList(boolean isEmpty);
    }

    private final LayoutInflater inflater;
    private EmptyListListener emptyListListener;

    public RecListWifiAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnRefreshList(EmptyListListener listener) {
        this.emptyListListener = listener;
    }

    @Override
    public void notifyDataSetChanged(boolean refresh) {
        // The list is redrawn first. getCount includes header rows, but headers are created only
        // alongside records, so a count of zero means there are no files.
        notifyDataSetChanged();
        if (refresh && emptyListListener != null) {
            emptyListListener.onRefreshList(getCount() == 0);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItem item = getItem(position);
        if (item.mType == ItemType.GROUP_HEADER) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rec_list_header, parent, false);
                applyTypeface(convertView);
            }
            TextView date = ViewHolder.get(convertView, R.id.rec_header_date);
            // The header uses the same GMT day format as the grouping, so its text matches the key
            // that started the group.
            date.setText(dayFormat().format(new Date(item.mItem.timeInMillis)));
            return convertView;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rec_list_item, parent, false);
            applyTypeface(convertView);
        }
        final AmbaFile file = item.mItem;
        CheckBox check = ViewHolder.get(convertView, R.id.rec_item_check);
        TextView time = ViewHolder.get(convertView, R.id.rec_item_time);
        TextView name = ViewHolder.get(convertView, R.id.rec_item_name);
        TextView channel = ViewHolder.get(convertView, R.id.rec_item_channel);
        TextView saved = ViewHolder.get(convertView, R.id.rec_item_saved);
        View menu = ViewHolder.get(convertView, R.id.rec_item_menu);

        check.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
        check.setChecked(file.selected);
        // A new listener is set on every bind and captures the current item, so a recycled row
        // never toggles the item it showed before.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleItemCheck(item);
            }
        });

        // GMT matches the times taken from the file names; for example, a timeInMillis of 3600000
        // shows as 01:00:00.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        time.setText(timeFormat.format(new Date(file.timeInMillis)));
        name.setText(displayName(file));
        // Any channel other than Rear is shown as front.
        channel.setText(file.channel == AmbaFile.Channel.Rear ? R.string.rec_rear : R.string.rec_front);
        saved.setVisibility(file.downloaded ? View.VISIBLE : View.GONE);

        menu.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemMenuClicked(file);
                }
            }
        });
        return convertView;
    }

    private String displayName(AmbaFile file) {
        String name = file.file != null ? file.file : Util.getFilename(file.path);
        // With prefix EVT, the name EVT_0001.MP4 shows as 0001.MP4. Names without the prefix and
        // underscore, or with an empty prefix, stay whole.
        if (name != null && !filePrefix.isEmpty() && name.startsWith(filePrefix + "_")) {
            return name.substring(filePrefix.length() + 1);
        }
        return name;
    }

    private void applyTypeface(View row) {
        // The typeface is applied only when one is set and the row is a ViewGroup, and only at
        // inflation.
        if (typeface != null && row instanceof ViewGroup) {
            Util.applyTypefaceRecursive((ViewGroup) row, typeface);
        }
    }
}
