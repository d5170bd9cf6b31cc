package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.common.Util;

/**
 * Renames a registered dashcam. Arguments "uuid" and "nickname" (plain text). Saving puts the new
 * name into the main screen's cached dashcam list (MainActivity.changeDeviceName) and goes back.
 */
public class DeviceNameEditFrag extends MachLinkFragment {
    private String uuid;
    private EditText nameInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_device_name_edit, container, false);
        nameInput = (EditText) view.findViewById(R.id.frag_device_name_input);
        Bundle args = getArguments();
        if (args != null) {
            uuid = args.getString("uuid");
            nameInput.setText(args.getString("nickname"));
        }
        view.findViewById(R.id.frag_device_name_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    private void save() {
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Util.showToast(DashcamApplication.getContext(), getString(R.string.uic_device_name_empty));
            return;
        }
        MainActivity.changeDeviceName(uuid, name);
        Util.showToast(DashcamApplication.getContext(), getString(R.string.msg_config_applied));
        mActivity.getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTitlebar.setTitle(R.string.uic_device_name);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
    }
}
