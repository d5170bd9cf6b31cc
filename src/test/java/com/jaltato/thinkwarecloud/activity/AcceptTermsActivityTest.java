package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Location terms: the list from the cloud, reading one, agreeing, and the dashcam registered. */
@RunWith(RobolectricTestRunner.class)
public class AcceptTermsActivityTest extends AppTestBase {
    @Test
    public void readOneAgreeToAllAndTheDashcamIsRegistered() throws Exception {
        SignInScreen.signIn(null, SignInScreen.PASSWORD);
        waitFor("signed in", 15000, () -> !RuntimeEnv.getInstance(context).getSessionId().isEmpty());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcceptTermsActivity.class);
        intent.putExtra("uuid", "F800PRO-0009");
        intent.putExtra("model", "F800PRO");
        AcceptTermsActivity terms = Robolectric.buildActivity(AcceptTermsActivity.class, intent).setup().get();
        shadowOf(terms).clearNextStartedActivities();
        LinearLayout list = (LinearLayout) terms.findViewById(R.id.terms_list);
        waitFor("terms listed", 15000, () -> list.getChildCount() == 2);

        list.getChildAt(0).findViewById(R.id.accept_terms_item_contents).performClick();
        Intent read = shadowOf(terms).getNextStartedActivity();
        TermsActivity page = Robolectric.buildActivity(TermsActivity.class, read).setup().get();
        assertEquals("Location information terms", ((TextView) page.findViewById(R.id.terms_title)).getText().toString());
        assertEquals(cloud.getUrl() + "/web/terms/LOC01",
                shadowOf((WebView) page.findViewById(R.id.terms_webview)).getLastLoadedUrl());

        View confirm = terms.findViewById(R.id.confirm_accept);
        list.getChildAt(0).findViewById(R.id.accept_terms_checkbox).performClick();
        assertFalse("one term left", confirm.isEnabled());
        list.getChildAt(1).findViewById(R.id.accept_terms_checkbox).performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        waitFor("registered", 15000, terms::isFinishing);
        Intent done = shadowOf(terms).getNextStartedActivity();
        assertEquals(BlackboxRegiCompleteActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("F800PRO", done.getStringExtra(BlackboxRegiCompleteActivity.INTENT_KEY_DEVICE_NAME));
    }
}
