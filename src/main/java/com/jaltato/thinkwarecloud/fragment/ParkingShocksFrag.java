/*
 * Narrows the driving-shock list to parking shocks by overriding its record mode, push type,
 * storage type and title hooks. After the parent has built the view, it adds an information note
 * to the inherited layout.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;

/**
 * The parking-shock videos on the server (recordMode "02", push type "04"), with the parking-shock
 * note above the list. Everything else is as on the driving-shock screen.
 */
public class ParkingShocksFrag extends DrivingShocksFrag {

    @Override
    protected String getRecordMode() {
        return PARKING_SHOCK_TYPE;
    }

    @Override
    protected String getPushType() {
        return "04";
    }

    @Override
    protected AmbaFile.Type getStorageType() {
        return AmbaFile.Type.ParkingShock;
    }

    @Override
    protected int getTitleResId() {
        return R.string.str_parking_shock_video;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent must build the view first, because the note is inserted into the rec_layout
        // that the parent's layout provides.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout recLayout = (LinearLayout) view.findViewById(R.id.rec_layout);
        // Inflated against recLayout so that LinearLayout layout params apply, but not attached;
        // the addView below attaches it.
        View info = inflater.inflate(R.layout.view_parkingshock_info, recLayout, false);
        ((TextView) info.findViewById(R.id.video_info_text)).setText(R.string.str_parking_shock_info);
        // Index 1 places the note right after the layout's first child. rec_layout therefore needs
        // at least one child already, or addView throws IndexOutOfBoundsException.
        recLayout.addView(info, 1);
        return view;
    }
}
