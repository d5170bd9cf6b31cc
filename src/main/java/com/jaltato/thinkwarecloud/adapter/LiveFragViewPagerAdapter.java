package com.jaltato.thinkwarecloud.adapter;

import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.network.entry.DriveLogEntry;

import java.util.ArrayList;

/**
 * The cloud tab's pages, one per registered dashcam from the drive log list: its name and model,
 * the time and speed of its last report, and buttons for its location, a refresh, its menu and
 * (for models that stream) live view. An entry marked blackbox_regist makes the page that
 * registers another dashcam; with no entries one page asks to sign in. Every button is tagged,
 * under its own id, with its entry's index in the list, and reports to the click listener.
 */
public class LiveFragViewPagerAdapter extends PagerAdapter {

    private final MainActivity activity;
    private final View.OnClickListener clickListener;
    private ArrayList<DriveLogEntry> dataSet = new ArrayList<>();

    public LiveFragViewPagerAdapter(MainActivity activity, View.OnClickListener clickListener, FragmentManager fragmentManager) {
        this.activity = activity;
        this.clickListener = clickListener;
    }

    /** Keeps the list itself, so changes made to it show at the next redraw. */
    public void setDataSet(ArrayList<DriveLogEntry> entries) {
        dataSet = entries == null ? new ArrayList<DriveLogEntry>() : entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataSet.isEmpty() ? 1 : dataSet.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View page;
        if (dataSet.isEmpty()) {
            page = inflater.inflate(R.layout.live_page_login, container, false);
            bind(page, R.id.frag_main_menu_live_noti_view_button, position);
        } else if ("true".equals(dataSet.get(position).getValue("blackbox_regist"))) {
            page = inflater.inflate(R.layout.live_page_regist, container, false);
            bind(page, R.id.frag_main_menu_live_regist_device_button, position);
        } else {
            page = inflater.inflate(R.layout.live_page_device, container, false);
            DriveLogEntry entry = dataSet.get(position);
            String model = entry.getValue("model");
            ((TextView) page.findViewById(R.id.live_page_name)).setText(decodeNickname(entry.getValue("nickname")));
            ((TextView) page.findViewById(R.id.live_page_model)).setText(model);
            ((TextView) page.findViewById(R.id.live_page_time)).setText(formatDateTime(entry.getValue("dateTime")));
            String speed = entry.getValue("speed");
            ((TextView) page.findViewById(R.id.live_page_speed))
                    .setText(TextUtils.isEmpty(speed) || "null".equals(speed) ? "" : speed + " km/h");
            bind(page, R.id.frag_main_menu_live_view, position);
            bind(page, R.id.frag_main_menu_live_map_more_button, position);
            bind(page, R.id.frag_main_menu_live_location_view_button, position);
            bind(page, R.id.frag_main_menu_live_button, position);
            ModelFunction function = TextUtils.isEmpty(model) ? null : ModelFunction.getModelFunction(Enums.parseModel(model));
            page.findViewById(R.id.frag_main_menu_live_button)
                    .setVisibility(function != null && function.supportsRemoteStreaming() ? View.VISIBLE : View.GONE);
        }
        if (page instanceof ViewGroup) {
            activity.applyTypefaceRecursive((ViewGroup) page);
        }
        container.addView(page);
        return page;
    }

    private void bind(View page, int id, int position) {
        View button = page.findViewById(id);
        button.setTag(id, String.valueOf(position));
        button.setOnClickListener(clickListener);
    }

    private static String decodeNickname(String nickname) {
        if (TextUtils.isEmpty(nickname)) {
            return "";
        }
        try {
            return new String(Base64.decode(nickname, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return nickname;
        }
    }

    /** "yyyyMMddHHmmss" as "yyyy.MM.dd HH:mm"; other text as it is. */
    private static String formatDateTime(String dateTime) {
        if (dateTime == null || !dateTime.matches("\\d{12,14}")) {
            return dateTime == null || "null".equals(dateTime) ? "" : dateTime;
        }
        return dateTime.substring(0, 4) + "." + dateTime.substring(4, 6) + "." + dateTime.substring(6, 8)
                + " " + dateTime.substring(8, 10) + ":" + dateTime.substring(10, 12);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
