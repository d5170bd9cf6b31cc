package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

/**
 * A hotspot added to the dashcam: a cloud model asks for the location terms first, then the
 * hotspot is added and bound to this phone.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAddActivityTest extends AppTestBase {

    @Test
    public void termsAgreedThenHotspotAddedWithThePhoneId() throws Exception {
        RuntimeEnv env = RuntimeEnv.getInstance(context);
        env.setDeviceUUID("phone-1");
        SignInScreen.signIn(null, SignInScreen.PASSWORD);
        waitFor("signed in", 15000, () -> !env.getSessionId().isEmpty());
        joinDashcamWifi();
        connection.connectClient(context);
        waitForState(Enums.AmbaConnectionState.ClientConnected);

        NetworkAddActivity add = Robolectric.buildActivity(NetworkAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.input_ssid)).setText("Office");
        ((EditText) add.findViewById(R.id.input_password)).setText("officepass1");
        add.findViewById(R.id.hotspot_add_save_access).performClick();
        waitFor("the terms asked for", 15000, () -> shadowOf(add).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(AcceptTermsActivity.class.getName(), asked.intent.getComponent().getClassName());

        AcceptTermsActivity terms = Robolectric.buildActivity(AcceptTermsActivity.class, asked.intent).setup().get();
        LinearLayout list = (LinearLayout) terms.findViewById(R.id.terms_list);
        waitFor("terms listed", 15000, () -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.accept_terms_checkbox).performClick();
        list.getChildAt(1).findViewById(R.id.accept_terms_checkbox).performClick();
        terms.findViewById(R.id.confirm_accept).performClick();
        waitFor("agreed", 15000, terms::isFinishing);
        assertEquals(AcceptTermsActivity.RESULT_CODE_DONE, shadowOf(terms).getResultCode());

        shadowOf(add).receiveResult(asked.intent, AcceptTermsActivity.RESULT_CODE_DONE, null);
        waitFor("hotspot added", 15000, add::isFinishing);
        String[] hotspots = new String[1];
        connection.getHotspotList(data -> hotspots[0] = new String(data, StandardCharsets.UTF_8), "phone_id_info");
        waitFor("the dashcam's hotspot list", 15000, () -> hotspots[0] != null);
        assertTrue(hotspots[0], hotspots[0].contains("Office\tofficepass1\tphone-1Office"));
    }
}
