package com.jaltato.thinkwarecloud.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.util.Util;

/**
 * The permission gate BaseActivity opens: asks for the runtime permissions that
 * util.Util.checkAllPermissionGranted checks, and closes once they are granted. It is no
 * BaseActivity, whose onResume would open this screen again.
 */
public class PermissionActivity extends FragmentActivity {
    private static final int REQUEST_CODE_PERMISSION = 1;

    /** The system prompt is shown once by itself; after that the button asks again. */
    private boolean requested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        com.jaltato.thinkwarecloud.common.Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(),
                RuntimeEnv.getInstance(this).getTypeface());
        findViewById(R.id.permission_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Util.checkAllPermissionGranted()) {
            finish();
        } else if (!requested) {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        requested = true;
        ActivityCompat.requestPermissions(this, Util.PERMISSIONS, REQUEST_CODE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION && Util.checkAllPermissionGranted()) {
            finish();
        }
    }
}
