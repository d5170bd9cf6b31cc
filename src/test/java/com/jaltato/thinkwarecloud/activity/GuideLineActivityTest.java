package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The connection guide connects the phone to the dashcam; the main screen's panel disconnects. */
@RunWith(RobolectricTestRunner.class)
public class GuideLineActivityTest extends AppTestBase {

    private GuideLineActivity guide(String callType) {
        Intent intent = new Intent(context, GuideLineActivity.class);
        intent.putExtra(GuideLineActivity.INTENT_CALL_TYPE, callType);
        return Robolectric.buildActivity(GuideLineActivity.class, intent).setup().get();
    }

    @Test
    public void wifiGuideConnectsOnTheDashcamsWifiAndThePanelDisconnects() throws Exception {
        joinDashcamWifi();
        // the Wi-Fi is the phone's active network
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue("the guide closes at once", guide(GuideLineActivity.INTENT_CALL_WIFI).isFinishing());
        waitForState(Enums.AmbaConnectionState.ClientConnected);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_info_connection_layout).performClick();
        main.findViewById(R.id.blackbox_disconnect).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogBase.ButtonIndex.BUTTON_2).performClick();
        waitForState(Enums.AmbaConnectionState.NotConnected);
    }
}
