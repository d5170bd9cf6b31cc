package com.jaltato.thinkwarecloud.adapter;

import android.graphics.Typeface;
import android.widget.BaseAdapter;

import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.data.ListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the record lists: the recordings newest first, each day's group under a header row (days
 * taken in GMT, as the file names give the time), with an edit mode in which rows are checked.
 * The rows shown last are kept for the whole app, so the player can walk through them.
 */
public abstract class RecListBaseAdapter extends BaseAdapter {

    public enum ItemType {
        RECORD_ITEM,
        GROUP_HEADER
    }

    public interface ItemListener {
        void onItemCheckChanged(AmbaFile item, boolean allChecked);

        void onItemMenuClicked(AmbaFile item);
    }

    private static final ArrayList<ListItem> itemList = new ArrayList<>();

    protected ItemListener itemListener;
    protected Typeface typeface;
    protected String filePrefix = "";
    private boolean editMode;

    /** The rows shown last, headers included. */
    public static Collection<ListItem> getItemList() {
        return itemList;
    }

    public void setItemMenuClickedListener(ItemListener listener) {
        this.itemListener = listener;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    /** The name prefix of this list's type ("REC", "EVT", ...), left off the names shown. */
    public void setFilePrefix(String prefix) {
        this.filePrefix = prefix == null ? "" : prefix;
    }

    /** The files newest first; a front and rear file of the same moment stay side by side. */
    public ArrayList<AmbaFile> sortList(ArrayList<AmbaFile> files) {
        ArrayList<AmbaFile> sorted = files == null ? new ArrayList<AmbaFile>() : new ArrayList<>(files);
        Collections.sort(sorted, new Comparator<AmbaFile>() {
            @Override
            public int compare(AmbaFile a, AmbaFile b) {
                if (a.timeInMillis != b.timeInMillis) {
                    return a.timeInMillis > b.timeInMillis ? -1 : 1;
                }
                return String.valueOf(a.file).compareTo(String.valueOf(b.file));
            }
        });
        return sorted;
    }

    /** Shows the files (already sorted), grouped by day; null shows an empty list. */
    public void setFiles(ArrayList<AmbaFile> files) {
        itemList.clear();
        SimpleDateFormat day = dayFormat();
        String lastDay = null;
        if (files != null) {
            for (AmbaFile file : files) {
                String fileDay = day.format(new Date(file.timeInMillis));
                if (!fileDay.equals(lastDay)) {
                    itemList.add(new ListItem(ItemType.GROUP_HEADER, file));
                    lastDay = fileDay;
                }
                itemList.add(new ListItem(ItemType.RECORD_ITEM, file));
            }
        }
        notifyDataSetChanged(true);
    }

    /** Redraws; with refresh, tells the list's screen whether it is now empty. */
    public abstract void notifyDataSetChanged(boolean refresh);

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void toggleItemCheck(ListItem item) {
        if (item.mType != ItemType.RECORD_ITEM) {
            return;
        }
        item.mItem.selected = !item.mItem.selected;
        notifyDataSetChanged();
        if (itemListener != null) {
            itemListener.onItemCheckChanged(item.mItem, isAllSelect());
        }
    }

    public void setAllCheckList(boolean checked) {
        for (ListItem item : itemList) {
            if (item.mType == ItemType.RECORD_ITEM) {
                item.mItem.selected = checked;
            }
        }
        notifyDataSetChanged();
    }

    public boolean isAllSelect() {
        int records = 0;
        for (ListItem item : itemList) {
            if (item.mType == ItemType.RECORD_ITEM) {
                if (!item.mItem.selected) {
                    return false;
                }
                records++;
            }
        }
        return records > 0;
    }

    public ArrayList<AmbaFile> getCheckedList() {
        ArrayList<AmbaFile> checked = new ArrayList<>();
        for (ListItem item : itemList) {
            if (item.mType == ItemType.RECORD_ITEM && item.mItem.selected) {
                checked.add(item.mItem);
            }
        }
        return checked;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public ListItem getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return itemList.get(position).mType.ordinal();
    }

    protected static SimpleDateFormat dayFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
