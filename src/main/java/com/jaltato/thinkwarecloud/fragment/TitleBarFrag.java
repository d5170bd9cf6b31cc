/*
 * Keeps the title, the three button types and the badge flag in fields, so a screen may call
 * setTitle, setButtons and showBadgeButton before or after the view exists. onCreateView looks up
 * the widgets, then replays the stored values onto them. Each of the three buttons reports its
 * current stored type on tap through notifyButton, which drops HIDDEN and drops taps when no
 * listener is set. The notification button reports itself as ALARM at the RIGHT_RIGHT index.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.database.DatabaseManager;

/**
 * The title bar at the top of a screen: a title, a button on the left and two on the right, each
 * showing one ButtonType, plus the notification (ALARM) button with a dot for new notifications.
 * The screen in front sets the buttons and the listener that gets their taps. Values set before
 * the view exists are applied when it is made.
 */
public class TitleBarFrag extends Fragment {

    public enum ButtonIndex {
        LEFT,
        RIGHT_LEFT,
        RIGHT_RIGHT
    }

    public enum ButtonType {
        BACK,
        HIDDEN,
        MENU,
        REFRESH,
        ALARM,
        CANCEL,
        COPY,
        TRASH,
        EDIT,
        EXPORT
    }

    public interface TitlebarListener {
        void onButton(ButtonIndex index, ButtonType type);
    }

    /**
     * Indexed by ButtonIndex.ordinal(). All three start as HIDDEN, so a button that was never set
     * is invisible and its taps are ignored.
     */
    private final ButtonType[] types = {ButtonType.HIDDEN, ButtonType.HIDDEN, ButtonType.HIDDEN};
    /**
     * Null until onCreateView fills it; applyButton and getButton both depend on that.
     */
    private final Button[] buttons = new Button[3];
    private CharSequence title;
    private boolean badgeShown;
    private TitlebarListener listener;
    private TextView titleView;
    private View badgeLayout;
    private View badgeNew;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_title_bar, container, false);
        titleView = (TextView) view.findViewById(R.id.titlebar_title);
        buttons[ButtonIndex.LEFT.ordinal()] = (Button) view.findViewById(R.id.titlebar_left_button);
        buttons[ButtonIndex.RIGHT_LEFT.ordinal()] = (Button) view.findViewById(R.id.titlebar_right_left_button);
        buttons[ButtonIndex.RIGHT_RIGHT.ordinal()] = (Button) view.findViewById(R.id.titlebar_right_right_button);
        badgeLayout = view.findViewById(R.id.titlebar_badge_layout);
        badgeNew = view.findViewById(R.id.titlebar_badge_new);
        // Each listener reads types at tap time, not when it is created, so a later setButtons
        // changes what a tap reports without new listeners.
        for (final ButtonIndex index : ButtonIndex.values()) {
            buttons[index.ordinal()].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyButton(index, types[index.ordinal()]);
                }
            });
        }
        view.findViewById(R.id.titlebar_badge_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always reported as RIGHT_RIGHT with ALARM, whatever types holds, so a listener
                // can't tell this tap from a right-right button set to ALARM.
                notifyButton(ButtonIndex.RIGHT_RIGHT, ButtonType.ALARM);
            }
        });
        // Replays values stored while no view existed, for example a setTitle call made in a
        // screen's onCreate.
        titleView.setText(title);
        for (ButtonIndex index : ButtonIndex.values()) {
            applyButton(index);
        }
        showBadgeButton(badgeShown);
        return view;
    }

    private void notifyButton(ButtonIndex index, ButtonType type) {
        // A tap is reported only when a listener is set and the button's type is not HIDDEN.
        if (listener != null && type != ButtonType.HIDDEN) {
            listener.onButton(index, type);
        }
    }

    public void setTitle(int titleId) {
        // The string is resolved through the application context, so this works even while this
        // fragment is not attached.
        setTitle(DashcamApplication.getContext().getString(titleId));
    }

    public void setTitle(String text) {
        title = text;
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public void setButtons(ButtonType left, ButtonType rightLeft, ButtonType rightRight) {
        types[ButtonIndex.LEFT.ordinal()] = left;
        types[ButtonIndex.RIGHT_LEFT.ordinal()] = rightLeft;
        types[ButtonIndex.RIGHT_RIGHT.ordinal()] = rightRight;
        for (ButtonIndex index : ButtonIndex.values()) {
            applyButton(index);
        }
    }

    private void applyButton(ButtonIndex index) {
        Button button = buttons[index.ordinal()];
        // Before the view exists, only the type is stored; onCreateView applies it later.
        if (button == null) {
            return;
        }
        ButtonType type = types[index.ordinal()];
        // Re-enabled on every apply, so a button that one screen disabled through getButton is
        // enabled again by the next setButtons call.
        button.setEnabled(true);
        if (type == ButtonType.HIDDEN) {
            // INVISIBLE rather than GONE, so a hidden button still keeps its space in the layout.
            button.setVisibility(View.INVISIBLE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(labelOf(type));
    }

    private static int labelOf(ButtonType type) {
        switch (type) {
            case BACK:
                return R.string.title_back;
            case MENU:
                return R.string.title_menu;
            case REFRESH:
                return R.string.title_refresh;
            case ALARM:
                return R.string.title_alarm;
            case CANCEL:
                return R.string.title_cancel;
            case COPY:
                return R.string.title_copy;
            case TRASH:
                return R.string.title_trash;
            case EDIT:
                return R.string.title_edit;
            // EXPORT, and any type not listed above, gets the export label. HIDDEN never reaches
            // this switch, because applyButton returns first.
            default:
                return R.string.title_export;
        }
    }

    /**
     * Shows or hides the notification button. Shown, its dot tells whether a stored notification
     * is still new.
     */
    public void showBadgeButton(boolean show) {
        badgeShown = show;
        if (badgeLayout == null) {
            return;
        }
        // GONE removes the notification button's space entirely, unlike the hidden buttons above.
        badgeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // The database is queried only when the button is shown, so the dot reflects new
            // notifications only as of the last showBadgeButton(true). Any stored row with is_new
            // = 'Y' makes the dot visible.
            boolean hasNew = !DatabaseManager.getSingleton(DashcamApplication.getContext())
                    .requestDataBase(DatabaseManager.SELECT_NOTIFICATION, "is_new = 'Y'").isEmpty();
            badgeNew.setVisibility(hasNew ? View.VISIBLE : View.GONE);
        }
    }

    public void setListener(TitlebarListener listener) {
        this.listener = listener;
    }

    /** The button at the index, or null before the view is made. */
    public View getButton(ButtonIndex index) {
        return buttons[index.ordinal()];
    }

    /** The notification button's layout, or null before the view is made. */
    public View getRightBadgeLayout() {
        return badgeLayout;
    }
}
