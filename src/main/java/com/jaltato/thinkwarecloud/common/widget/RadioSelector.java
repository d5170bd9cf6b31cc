package com.jaltato.thinkwarecloud.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A titled group of choices, each an ItemInfo with a text and an int value; one is selected at a
 * time. setIntValue selects quietly; a choice made by the user is reported to the change listener.
 */
public class RadioSelector extends LinearLayout {

    public interface OnValueChanged {
        void onIntValueChanged(int newValue);
    }

    public static class ItemInfo {
        public final String title;
        public final int value;

        public ItemInfo(String title, int value) {
            this.title = title;
            this.value = value;
        }
    }

    protected final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
    protected final ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
    private final TextView titleView;
    private OnValueChanged changeListener;
    private int selectedIndex = -1;

    public RadioSelector(Context context) {
        this(context, null);
    }

    public RadioSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setText(WidgetText.title(context, attrs));
        addView(titleView);
    }

    public void addItem(ItemInfo item) {
        final int index = items.size();
        items.add(item);
        RadioButton button = new RadioButton(getContext());
        button.setText(item.title);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && index != selectedIndex) {
                    select(index);
                    if (changeListener != null) {
                        changeListener.onIntValueChanged(items.get(index).value);
                    }
                }
            }
        });
        buttons.add(button);
        addView(createItemView(item, button));
    }

    /**
     * The row shown for an item; subclasses may wrap the button with more views.
     */
    protected View createItemView(ItemInfo item, RadioButton button) {
        return button;
    }

    /**
     * Called whenever the selection moves, from code or from the user.
     */
    protected void onSelectionChanged(int index) {
    }

    private void select(int index) {
        selectedIndex = index;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setChecked(i == index);
        }
        onSelectionChanged(index);
    }

    /**
     * Selects the item with this value without telling the listener. A value that no item has
     * leaves nothing selected.
     */
    public void setIntValue(int value) {
        int found = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == value) {
                found = i;
                break;
            }
        }
        select(found);
    }

    public int getIntValue() {
        return selectedIndex < 0 ? -1 : items.get(selectedIndex).value;
    }

    public void setChangeListener(OnValueChanged listener) {
        changeListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (RadioButton button : buttons) {
            button.setEnabled(enabled);
        }
    }
}
