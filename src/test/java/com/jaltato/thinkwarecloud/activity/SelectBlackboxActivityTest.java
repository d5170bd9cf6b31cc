/*
 * Opens SelectBlackboxActivity with the hotspot on and waits for its list to hold one found
 * dashcam. It then taps that row and waits for the shared connection to reach Connected. The
 * screen finishing is the sign that the pick completed.
 */
package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking one of the dashcams the search finds on the phone's hotspot connects to it. */
@RunWith(RobolectricTestRunner.class)
public class SelectBlackboxActivityTest extends AppTestBase {

    @Test
    public void aDashcamFoundOnTheHotspotIsConnectedWhenPicked() throws Exception {
        turnHotspotOn();
        SelectBlackboxActivity select = Robolectric.buildActivity(SelectBlackboxActivity.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.select_list);
        // The search fills the list asynchronously, so the test waits for exactly one row before
        // clicking position 0.
        waitFor("the dashcam found", 15000, () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        waitForState(Enums.AmbaConnectionState.Connected);
        assertTrue(select.isFinishing());
    }
}
