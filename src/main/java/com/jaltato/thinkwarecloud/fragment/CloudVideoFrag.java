/*
 * Shows a list of cloud video categories for one device and opens the matching video list when a
 * row is tapped. onAttach copies the uuid and model arguments into fields. onCreateView then
 * inflates the list and calls populateList, so the model is read before the list is built.
 * populateList drops the driving shock, parking shock and SOS rows that ModelFunction reports as
 * unsupported for that model. The click listener maps the tapped row's text back to one of three
 * open methods, each of which passes the uuid and an AmbaFile type to a new fragment and stacks it
 * on the activity.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class CloudVideoFrag extends MachLinkFragment{

    private static final String TAG = "CloudVideoFrag";

    /**
     * Device identifier read from the "uuid" argument in onAttach and forwarded to every video
     * list fragment; it stays null when the fragment has no arguments.
     */
    private String uuid;
    private String model;
    private ListView listView;

    private void populateList() {
        // Rows start as the full string array and are then filtered by text, so the array entries
        // must equal the same strings that are compared below and in the click listener.
        String[] cloudVideoItems = getResources().getStringArray(R.array.cloud_video_list);
        ArrayList<String> listItems = new ArrayList<>();
        Collections.addAll(listItems, cloudVideoItems);

        ModelFunction function = ModelFunction.getModelFunction(Enums.parseModel(model));
        if (!function.supportsDrivingBigShock()){
            // ArrayList.remove(Object) drops the first entry equal to the string and does nothing
            // if it is absent, so a model that lacks a feature whose row is not in the array
            // causes no error.
            listItems.remove(getString(R.string.str_driving_shock_video));
        }
        if (!function.supportsParkingBigShock()){
            listItems.remove(getString(R.string.str_parking_shock_video));
        }
        if (!function.supportsSOSFunction()){
            listItems.remove(getString(R.string.menu_sos_video));
        }

        listView.setAdapter(new CloudVideoListAdapter(listItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.i(TAG, " Name : " + parent.getAdapter().getItem(position));
                // Rows are told apart by their displayed text rather than by position, because the
                // filtering above shifts positions from model to model; a row matching none of the
                // three strings is only logged.
                if(getString(R.string.str_driving_shock_video).equals(parent.getAdapter().getItem(position))){
                    openDrivingShocks();
                } else if(getString(R.string.str_parking_shock_video).equals(parent.getAdapter().getItem(position))){
                    openParkingShocks();
                }else if(getString(R.string.menu_sos_video).equals(parent.getAdapter().getItem(position))){
                    openSosVideos();
                }
            }
        });
    }

    private void openDrivingShocks() {
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        DrivingShocksFrag fragment = new DrivingShocksFrag();
        fragment.setArguments(bundle);
        fragment.setType(AmbaFile.Type.DrivingShock);
        mActivity.stackFragment(fragment);
    }

    private void openParkingShocks() {
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        ParkingShocksFrag fragment = new ParkingShocksFrag();
        fragment.setArguments(bundle);
        fragment.setType(AmbaFile.Type.ParkingShock);
        mActivity.stackFragment(fragment);
    }

    private void openSosVideos() {
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        SOSFrag fragment = new SOSFrag();
        fragment.setArguments(bundle);
        fragment.setType(AmbaFile.Type.SOS);
        mActivity.stackFragment(fragment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both fields stay null when the fragment was created without arguments, and populateList
        // then parses a null model.
        if (getArguments() != null){
            uuid = getArguments().getString("uuid");
            model = getArguments().getString("model");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_listview_only, container,false);
        listView = (ListView) view.findViewById(R.id.lv_listview);
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        populateList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Errors while setting up the title bar are printed and swallowed so they cannot abort
            // onResume.
            mTitlebar.setTitle(R.string.str_cloud_video);
            mTitlebar.setButtons(
                    TitleBarFrag.ButtonType.BACK,
                    TitleBarFrag.ButtonType.HIDDEN,
                    TitleBarFrag.ButtonType.HIDDEN
            );
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
