/*
 * Builds a real FragmentActivity for each test and drives MessageDialog, ListDialog and
 * TitleBarFrag by clicking their own views. Each test checks what reaches the listener and when a
 * dialog closes or a button hides. A MessageDialog closes according to its listener's return
 * value. The ListDialog here closes through the listener's own dismiss call. The title bar reports
 * the position and ButtonType of each tap.
 */
package com.jaltato.thinkwarecloud.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.PopupListAdapter;
import com.jaltato.thinkwarecloud.fragment.TitleBarFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The button rules every screen's dialogs and title bar rest on. */
@RunWith(RobolectricTestRunner.class)
public class DialogAndTitleBarTest {

    /**
     * JUnit creates a new test object for each method, so every test gets its own set-up activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void aDialogClosesOnlyWhenItsListenerSaysSo() {
        final List<DialogBase.ButtonIndex> pressed = new ArrayList<>();
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog d, DialogBase.ButtonIndex index) {
                pressed.add(index);
                // Only BUTTON_2 returns true, so only that press closes the dialog.
                return index == DialogBase.ButtonIndex.BUTTON_2;
            }
        });
        dialog.show();
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_1).performClick();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).performClick();
        assertFalse(dialog.isShowing());
        // Both presses reached the listener, including the one that kept the dialog open.
        assertEquals(2, pressed.size());

        // a confirm dialog made without a listener has one button, which closes it
        MessageDialog confirm = MessageDialog.makeConfirmDialog(activity, R.string.app_name, R.string.app_name, null);
        confirm.show();
        // With no listener the second button is GONE, leaving BUTTON_1 alone, and that button
        // closes the dialog by itself.
        assertEquals(View.GONE, confirm.getButton(DialogBase.ButtonIndex.BUTTON_2).getVisibility());
        confirm.getButton(DialogBase.ButtonIndex.BUTTON_1).performClick();
        assertFalse(confirm.isShowing());
    }

    @Test
    public void aListDialogReportsTheTappedRowByItsTitle() {
        final List<String> clicked = new ArrayList<>();
        ListDialog dialog = new ListDialog(activity);
        dialog.setCheckType(PopupListAdapter.CheckType.NONE);
        dialog.addListItem(new PopupListAdapter.PopupListItem("Download"));
        dialog.addListItem(new PopupListAdapter.PopupListItem("Delete"));
        dialog.setListener(new ListDialog.ListDialogListener() {
            @Override
            public void onSubmit(String... params) {
            }

            @Override
            public void onItemClicked(String item, Dialog d) {
                clicked.add(item);
                d.dismiss();
            }
        });
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list);
        // Position 1 is the second row added, so the listener receives "Delete".
        list.performItemClick(null, 1, 1);
        assertEquals("Delete", clicked.get(0));
        // The dialog is closed here because the listener called dismiss.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theTitleBarReportsTheTypeShownOnTheTappedButton() {
        TitleBarFrag titleBar = new TitleBarFrag();
        // commitNow attaches the fragment immediately, so its buttons exist for getButton below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, titleBar).commitNow();
        final List<String> taps = new ArrayList<>();
        titleBar.setListener(new TitleBarFrag.TitlebarListener() {
            @Override
            public void onButton(TitleBarFrag.ButtonIndex index, TitleBarFrag.ButtonType type) {
                taps.add(index + ":" + type);
            }
        });
        // The three types go to LEFT, RIGHT_LEFT and RIGHT_RIGHT, in that order.
        titleBar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.EDIT);
        titleBar.getButton(TitleBarFrag.ButtonIndex.LEFT).performClick();
        titleBar.getButton(TitleBarFrag.ButtonIndex.RIGHT_LEFT).performClick();
        titleBar.getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).performClick();
        // Showing the badge adds a fourth button, whose taps are reported as RIGHT_RIGHT with type
        // ALARM.
        titleBar.showBadgeButton(true);
        titleBar.getRightBadgeLayout().findViewById(R.id.titlebar_badge_button).performClick();
        // Runs work posted to the main looper before the taps are checked.
        ShadowLooper.idleMainLooper();
        // The HIDDEN button's click reported nothing, so only three taps are listed.
        assertEquals("[LEFT:BACK, RIGHT_RIGHT:EDIT, RIGHT_RIGHT:ALARM]", taps.toString());
        assertEquals(View.INVISIBLE, titleBar.getButton(TitleBarFrag.ButtonIndex.RIGHT_LEFT).getVisibility());
    }
}
