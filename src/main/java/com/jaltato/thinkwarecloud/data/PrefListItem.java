package com.jaltato.thinkwarecloud.data;

/**
 * One row of a preference list (PrefListAdapter). The id tells the row to its screen; the type
 * sets which parts of the row show: an arrow to another screen, a value on the right, a toggle with
 * an explanation under the title, an empty spacer or a section header.
 */
public class PrefListItem {

    public enum Type {
        ARROW,
        RIGHT_TEXT,
        RIGHT_TEXT_ARROW,
        EMPTY,
        LOWER_TEXT_TOGGLE,
        HEADER
    }

    public final int id;
    public final Type type;
    public String mTitle;
    /** The value shown beside the title: on the right for the RIGHT_TEXT types, under it otherwise. */
    public String mSubText;
    public String mLowerText;
    private boolean enabled = true;
    private boolean checked;

    private PrefListItem(int id, Type type, String title) {
        this.id = id;
        this.type = type;
        this.mTitle = title;
    }

    public static PrefListItem newArrow(int id, String title) {
        return new PrefListItem(id, Type.ARROW, title);
    }

    public static PrefListItem newRightText(int id, String title, String rightText) {
        PrefListItem item = new PrefListItem(id, Type.RIGHT_TEXT, title);
        item.mSubText = rightText;
        return item;
    }

    public static PrefListItem newRightTextArrow(int id, String title, String rightText) {
        PrefListItem item = new PrefListItem(id, Type.RIGHT_TEXT_ARROW, title);
        item.mSubText = rightText;
        return item;
    }

    /** A blank row that only makes space; it cannot be selected. */
    public static PrefListItem newEmpty(int id) {
        PrefListItem item = new PrefListItem(id, Type.EMPTY, null);
        item.enabled = false;
        return item;
    }

    public static PrefListItem newLowerTextToggle(int id, String title, String lowerText) {
        PrefListItem item = new PrefListItem(id, Type.LOWER_TEXT_TOGGLE, title);
        item.mLowerText = lowerText;
        return item;
    }

    public static PrefListItem newPushHeaderItem(int id, String title) {
        return new PrefListItem(id, Type.HEADER, title);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
