/*
 * Drives the older native settings screens inside a Robolectric-built MainActivity whose dashcam
 * is connected over the loopback address, and checks each screen against what the dashcam itself
 * reports. Navigation goes through open, which hands a row id to the list page now shown and waits
 * for a fragment of the expected class to resume in frag_main; back presses the title bar's left
 * button and waits for a different fragment to resume. Every check of stored values goes through
 * held, which parses the dashcam's current settings string into a new AmbaSetting. openMenu must
 * run first in each test, since it sets activity, which current, back and the dialog helpers use.
 */
package com.jaltato.thinkwarecloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.widget.CheckPreference;
import com.jaltato.thinkwarecloud.common.widget.RadioSelector;
import com.jaltato.thinkwarecloud.common.widget.SecurityLedSelector;
import com.jaltato.thinkwarecloud.common.widget.TimeZoneSelector;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.fragment.tiger.CameraSettingFrag;
import com.jaltato.thinkwarecloud.fragment.tiger.RecSettingFrag;
import com.jaltato.thinkwarecloud.fragment.tiger.SafeDriveSettingFrag;
import com.jaltato.thinkwarecloud.fragment.tiger.SystemSettingFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.ToIntFunction;

/**
 * The older native settings screens: BlackboxSettingFrag as MainMenuSettingFrag opens
 * it, each screen it opens, and ManageMemFrag's partition and overwrite screens, against the
 * dashcam stand-in. Each screen shows the stand-in's value and a change is held by it after back.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSettingsTest extends AppTestBase {

    /**
     * Set only by openMenu; until then current() and back() would fail on null.
     */
    private MainActivity activity;

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_main);
    }

    /**
     * Casts from to PrefBaseFrag, so callers must pass a list page. The wait needs both the class
     * match and isResumed, because a new fragment can be found in frag_main before it has resumed.
     * It waits up to 5 s.
     */
    private <T extends Fragment> T open(MachLinkFragment from, int id, Class<T> type) throws Exception {
        ((PrefBaseFrag) from).onItemSelected(id);
        waitFor(type.getSimpleName(), 5000, () -> type.isInstance(current()) && current().isResumed());
        return type.cast(current());
    }

    /**
     * The generic return lets call sites choose the widget type, as with this.<RadioSelector>find;
     * a wrong type argument fails with a ClassCastException at that call site.
     */
    private <V extends View> V find(Fragment screen, int id) {
        return screen.getView().findViewById(id);
    }

    /**
     * A new object is parsed on each call, so when waitFor polls it, each poll sees what the
     * dashcam holds at that moment.
     */
    private AmbaSetting held() {
        AmbaSetting held = new AmbaSetting();
        held.updateString(dashcam.getSettings());
        return held;
    }

    /** The switch shows the stand-in's value; it is toggled and back saves it to the stand-in. */
    private void toggleAndSave(MachLinkFragment screen, int switchId, ToIntFunction<AmbaSetting> field) throws Exception {
        CheckPreference pref = screen.getView().findViewById(switchId);
        // A field value of 0 means off and any other value means on. For example, if the field is
        // 1 the switch must show checked, and after the click and back the wait ends once the
        // dashcam reports 0.
        int before = field.applyAsInt(held());
        assertEquals(before != 0, pref.isChecked());
        pref.performClick();
        back(screen);
        // The dashcam is only checked after back, so the save may be sent as the screen is left;
        // the wait allows 10 s for it.
        waitFor("the change held by the dashcam", 10000, () -> (field.applyAsInt(held()) != 0) == (before == 0));
    }

    private void back(MachLinkFragment screen) throws Exception {
        screen.mTitlebar.getButton(TitleBarFrag.ButtonIndex.LEFT).performClick();
        // The check is by identity, so any other resumed fragment ends the wait, including a new
        // instance of the same class.
        waitFor("back from " + screen.getClass().getSimpleName(), 10000, () -> current() != screen && current().isResumed());
    }

    /** The dashcam connected through the phone's hotspot, and BlackboxSettingFrag opened from the settings tab. */
    private BlackboxSettingFrag openMenu() throws Exception {
        // The order matters: the dashcam is connected before the activity is built, and the
        // settings tab is only expected to become enabled after that, within 15 s.
        turnHotspotOn();
        connection.connect(context, "127.0.0.1");
        waitForState(Enums.AmbaConnectionState.Connected);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = activity.findViewById(R.id.main_layout_menu_button_setting);
        waitFor("the settings tab enabled", 15000, tab::isEnabled);
        tab.performClick();
        waitFor("the settings tab", 5000, () -> current() instanceof MainMenuSettingFrag && current().isResumed());
        // Row 1 of the settings tab is the one that opens BlackboxSettingFrag.
        return open((MachLinkFragment) current(), 1, BlackboxSettingFrag.class);
    }

    @Test
    public void eachScreenShowsTheDashcamsSettingsAndSavesAChange() throws Exception {
        BlackboxSettingFrag menu = openMenu();
        // Rows 1 to 5 of this menu are opened below: 1 memory, 2 camera, 3 record, 4 safe drive, 5
        // system.
        assertEquals(5, menu.mListAdapter.getCount());

        // Each open from menu works because toggleAndSave ends with back, which returns to this
        // menu.
        toggleAndSave(open(menu, 2, CameraSettingFrag.class), R.id.setting_super_night_vision, AmbaSetting::get_super_night_vision);
        RecSettingFrag rec = open(menu, 3, RecSettingFrag.class);
        // The parking mode is only checked as shown, not changed.
        assertEquals(held().get_parking_mode(), this.<RadioSelector>find(rec, R.id.setting_parking_mode).getIntValue());
        toggleAndSave(rec, R.id.setting_audio_record, AmbaSetting::get_audio_record);
        toggleAndSave(open(menu, 4, SafeDriveSettingFrag.class), R.id.setting_fcws, AmbaSetting::get_fcws);
        SystemSettingFrag system = open(menu, 5, SystemSettingFrag.class);
        // One snapshot serves all three comparisons, since nothing on this screen is changed
        // before them.
        AmbaSetting shown = held();
        assertEquals(shown.get_cur_language(), this.<RadioSelector>find(system, R.id.setting_device_language).getIntValue());
        assertEquals(shown.get_security_led_mode(), this.<SecurityLedSelector>find(system, R.id.setting_security_led).getIntValue());
        assertEquals(shown.get_gmt_offset(), this.<TimeZoneSelector>find(system, R.id.setting_time_zone).getValue());
        toggleAndSave(system, R.id.setting_speed_stamp, AmbaSetting::get_speed_stamp);
        screen("BlackboxSettingFrag", "camera, record, safe-drive and system changes held by the dashcam");

        ManageMemFrag memory = open(menu, 1, ManageMemFrag.class);
        String[] titles = activity.getResources().getStringArray(R.array.partition_normal_array);
        int partition = held().get_partition_type();
        // Row 0's subtext is the title at index partition type, so the dashcam's partition value
        // doubles as an index into partition_normal_array.
        assertEquals(titles[partition], ((PrefListItem) memory.mListAdapter.getItem(0)).mSubText);
        PartitionFrag partitions = open(memory, 1, PartitionFrag.class);
        RadioSelector selector = partitions.getView().findViewById(R.id.frag_partition_selector);
        assertEquals(partition, selector.getIntValue());
        // Picks the next title, wrapping to the start: if the array had 3 titles and the dashcam
        // held 2, chosen would be (2 + 1) % 3 = 0.
        int chosen = (partition + 1) % titles.length;
        // If no button has this title, radioButton returns null and the click fails the test with
        // a NullPointerException.
        radioButton(selector, titles[chosen]).performClick();
        back(partitions);
        // The row's subtext changes on return from the partition page, before anything is checked
        // on the dashcam.
        assertEquals(titles[chosen], ((PrefListItem) memory.mListAdapter.getItem(0)).mSubText);
        toggleAndSave(open(memory, 3, MemoryOverwriteFrag.class), R.id.setting_memory_overwrite, AmbaSetting::get_memory_overwrite);
        back(memory);
        // The partition is only awaited on the dashcam after ManageMemFrag is left, so it may be
        // sent as that page closes.
        waitFor("the partition held by the dashcam", 10000, () -> held().get_partition_type() == chosen);
        assertTrue(menu.isResumed());
        screen("ManageMemFrag", "partition " + titles[chosen] + " and overwrite held by the dashcam");
    }

    /** Confirms the dialog shown last with its second button and waits for the next one to say the text. */
    private void confirmAndAwait(int textId) throws Exception {
        ((DialogBase) ShadowDialog.getLatestDialog()).getButton(DialogBase.ButtonIndex.BUTTON_2).performClick();
        // The text is resolved once and compared with contentEquals, because getText returns a
        // CharSequence.
        String text = activity.getString(textId);
        // After the click the latest dialog may still be the confirm dialog, so the wait also
        // needs the text to match before it ends.
        waitFor("a dialog saying " + text, 5000, () -> ShadowDialog.getLatestDialog().isShowing()
                && text.contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_text)).getText()));
    }

    @Test
    public void aResetOrFormatTheDashcamRefusesIsToldAsFailed() throws Exception {
        BlackboxSettingFrag menu = openMenu();
        // Both refusals are set before any tap, so reset and format each meet one.
        dashcam.fail("default_setting");
        dashcam.fail("4");
        // The title bar's RIGHT_RIGHT button starts the reset; confirmAndAwait then presses the
        // confirm button of the question it shows.
        menu.mTitlebar.getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).performClick();
        confirmAndAwait(R.string.msg_reset_failed);

        ManageMemFrag memory = open(menu, 1, ManageMemFrag.class);
        // Row 2 of the memory page starts the format, which again asks for confirmation first.
        memory.onItemSelected(2);
        confirmAndAwait(R.string.msg_format_failed);
        // Both files under SD0/NORMAL are still there, so the refused format removed nothing.
        assertEquals(2, new File(dashcam.getRoot(), "SD0/NORMAL").list().length);
    }

    /**
     * Depth-first search that returns the first RadioButton whose text equals title, looking
     * inside nested groups, or null if none matches.
     */
    private static RadioButton radioButton(ViewGroup group, String title) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton && title.contentEquals(((RadioButton) child).getText())) {
                return (RadioButton) child;
            }
            // A RadioButton is not a ViewGroup, so only container views are searched further.
            if (child instanceof ViewGroup) {
                RadioButton found = radioButton((ViewGroup) child, title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
