package com.jaltato.thinkwarecloud.network.entry;

/** A body item of a cloud reply. */
public class RecordListEntry extends EntryBase {
}
