/*
 * Binds one switch to the memory-overwrite field of the working settings copy from
 * TigerConfigSubFragment: the switch starts from the stored value, and each toggle writes 1 or 0
 * back at once, with nothing sent to the dashcam from this page itself.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.widget.CheckPreference;
import com.jaltato.thinkwarecloud.fragment.tiger.TigerConfigSubFragment;

/**
 * Whether the dashcam overwrites its oldest recordings when the memory card is full. The switch
 * edits the working copy, which the base class saves on back or destroy.
 */
public class MemoryOverwriteFrag extends TigerConfigSubFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set only if the title bar reference already exists at creation; no other
        // step on this page sets it.
        if (mTitlebar != null) {
            mTitlebar.setTitle(R.string.pref_name_memory_overwrite);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_memory_overwrite, container, false);
        CheckPreference overwrite = (CheckPreference) view.findViewById(R.id.setting_memory_overwrite);
        // Any nonzero stored value reads as on, while the listener below writes only 0 or 1. For
        // example, a stored 2 shows as checked and becomes 1 after being toggled off and on.
        overwrite.setChecked(getSetting().get_memory_overwrite() != 0);
        overwrite.setChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSetting().set_memory_overwrite(isChecked ? 1 : 0);
            }
        });
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }
}
