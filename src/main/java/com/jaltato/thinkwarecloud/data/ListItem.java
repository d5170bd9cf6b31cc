package com.jaltato.thinkwarecloud.data;

import com.jaltato.thinkwarecloud.adapter.RecListBaseAdapter;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;

/**
 * One row of a record list: a recording, or the header of the date group that follows (then
 * mItem is the group's first recording, which gives the date).
 */
public class ListItem {
    public final RecListBaseAdapter.ItemType mType;
    public final AmbaFile mItem;

    public ListItem(RecListBaseAdapter.ItemType type, AmbaFile item) {
        this.mType = type;
        this.mItem = item;
    }
}
