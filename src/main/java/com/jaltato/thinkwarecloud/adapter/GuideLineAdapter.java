/*
 * Each page's layout is chosen once, in the constructor, from the call type, and instantiateItem
 * wires that page's buttons to the shared listener. The hotspot name and password live in two
 * fields and are copied into the input page's text boxes whenever that page is inflated or the
 * values are set. The getters read the boxes while they exist and fall back to the fields
 * otherwise. A blink asked for before the hotspot page exists is remembered and started as soon as
 * that page is inflated.
 */
package com.jaltato.thinkwarecloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.GuideLineActivity;

/**
 * The pages of the connection guide. The Wi-Fi guides have three: how it works, joining the
 * dashcam's Wi-Fi, and turning the phone's hotspot on. The hotspot guides have a fourth before the
 * last, where the phone's hotspot name and password are given to the dashcam; the registration
 * guide has instead a page for leaving the dashcam's Wi-Fi so the phone reaches the internet.
 * Buttons on the pages report to the guide's click listener.
 */
public class GuideLineAdapter extends PagerAdapter {

    private final Context context;
    private final String callType;
    private final View.OnClickListener clickListener;
    /**
     * Fixed at construction, so the page count never changes and the adapter never needs to notify
     * the pager.
     */
    private final int[] pageLayouts;
    /**
     * Kept here so values set before the input page exists, or while the pager has dropped it, can
     * seed the boxes on the next inflation.
     */
    private String ssid = "";
    private String password = "";
    private EditText ssidInput;
    private EditText passwordInput;
    private View hotspotIcon;
    /**
     * Set when startHotspotAnim runs with no icon view yet. It is cleared once the blink actually
     * starts.
     */
    private boolean hotspotAnimPending;

    public GuideLineAdapter(Context context, String callType, View.OnClickListener clickListener) {
        this.context = context;
        this.callType = callType;
        this.clickListener = clickListener;
        // The registration check comes first; any other call type, including null (equals on the
        // constant returns false), falls to the three-page list. For example, INTENT_CALL_HOTSPOT
        // gives intro, wifi, hotspot_input, hotspot, so getCount returns 4.
        if (GuideLineActivity.INTENT_CALL_REGIST_WIFI.equals(callType)) {
            pageLayouts = new int[]{R.layout.guide_page_intro, R.layout.guide_page_wifi,
                    R.layout.guide_page_regist, R.layout.guide_page_hotspot};
        } else if (GuideLineActivity.INTENT_CALL_HOTSPOT.equals(callType) || GuideLineActivity.INTENT_CALL_HOTSPOT_CONNECTED.equals(callType)) {
            pageLayouts = new int[]{R.layout.guide_page_intro, R.layout.guide_page_wifi,
                    R.layout.guide_page_hotspot_input, R.layout.guide_page_hotspot};
        } else {
            pageLayouts = new int[]{R.layout.guide_page_intro, R.layout.guide_page_wifi,
                    R.layout.guide_page_hotspot};
        }
    }

    @Override
    public int getCount() {
        return pageLayouts.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated without attaching it, because the pager expects the adapter itself
        // to add the view, which it does just before returning.
        View page = LayoutInflater.from(context).inflate(pageLayouts[position], container, false);
        int layout = pageLayouts[position];
        // Pages are told apart by layout id, not position. The final else catches
        // guide_page_hotspot, the only layout left in any of the arrays.
        if (layout == R.layout.guide_page_intro) {
            // The registration call type is not one of the two hotspot types, so it gets the Wi-Fi
            // intro text.
            boolean hotspot = GuideLineActivity.INTENT_CALL_HOTSPOT.equals(callType) || GuideLineActivity.INTENT_CALL_HOTSPOT_CONNECTED.equals(callType);
            ((TextView) page.findViewById(R.id.guide_intro_text))
                    .setText(hotspot ? R.string.guide_intro_hotspot : R.string.guide_intro_wifi);
        } else if (layout == R.layout.guide_page_wifi) {
            page.findViewById(R.id.guide_line_detail_2_wifi_setting_btn).setOnClickListener(clickListener);
        } else if (layout == R.layout.guide_page_regist) {
            page.findViewById(R.id.guide_line_detail_disconnect_wifi_btn).setOnClickListener(clickListener);
        } else if (layout == R.layout.guide_page_hotspot_input) {
            ssidInput = page.findViewById(R.id.guide_ssid);
            passwordInput = page.findViewById(R.id.guide_password);
            // Re-seeding here restores what was set when the pager rebuilds this page after
            // destroying it.
            ssidInput.setText(ssid);
            passwordInput.setText(password);
        } else {
            page.findViewById(R.id.guide_line_detail_4_hotspot_on_btn).setOnClickListener(clickListener);
            hotspotIcon = page.findViewById(R.id.guide_hotspot_icon);
            if (hotspotAnimPending) {
                startHotspotAnim();
            }
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View page = (View) object;
        // The reference is cleared only when the destroyed page holds the current icon, so a newer
        // instance of the page keeps its icon.
        if (page.findViewById(R.id.guide_hotspot_icon) == hotspotIcon) {
            hotspotIcon = null;
        }
        container.removeView(page);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
        if (ssidInput != null) {
            ssidInput.setText(ssid);
        }
    }

    public void setPassword(String password) {
        this.password = password;
        if (passwordInput != null) {
            passwordInput.setText(password);
        }
    }

    /** The hotspot name as typed on its page (or as last set). */
    public String getSSID() {
        // Only the name is trimmed; the password is returned exactly as typed, spaces included.
        return ssidInput != null ? ssidInput.getText().toString().trim() : ssid;
    }

    public String getPassword() {
        return passwordInput != null ? passwordInput.getText().toString() : password;
    }

    /** Makes the hotspot picture blink while the guide waits for the dashcam. */
    public void startHotspotAnim() {
        if (hotspotIcon == null) {
            hotspotAnimPending = true;
            return;
        }
        hotspotAnimPending = false;
        // Alpha fades from 1 to 0.2 over 700 ms and then reverses, so one full blink takes 1400 ms
        // and repeats until the view is cleared.
        AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(700);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        hotspotIcon.startAnimation(blink);
    }
}
