package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Picking the dashcam's model for the connection guide, and picking a dashcam found on the hotspot. */
@RunWith(RobolectricTestRunner.class)
public class SelectActivitiesTest extends AppTestBase {

    @Test
    public void aPickedModelOpensTheGuideForItsConnectionKind() {
        SelectModelActivity select = Robolectric.buildActivity(SelectModelActivity.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.select_list);
        String[] models = context.getResources().getStringArray(R.array.select_model_list);
        shadowOf(list).performItemClick(Arrays.asList(models).indexOf("F800PRO"));
        Intent guide = shadowOf(select).getNextStartedActivity();
        assertEquals(GuideLineActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(GuideLineActivity.INTENT_CALL_WIFI, guide.getStringExtra(GuideLineActivity.INTENT_CALL_TYPE));
        assertEquals("F800PRO", guide.getStringExtra(GuideLineActivity.INTENT_CALL_MODEL_NAME));
        assertTrue(select.isFinishing());
    }

    @Test
    public void aDashcamFoundOnTheHotspotIsConnectedWhenPicked() throws Exception {
        turnHotspotOn();
        SelectBlackboxActivity select = Robolectric.buildActivity(SelectBlackboxActivity.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.select_list);
        waitFor("the dashcam found", 15000, () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        waitForState(Enums.AmbaConnectionState.Connected);
        assertTrue(select.isFinishing());
    }
}
