package com.jaltato.thinkwarecloud.network.entry;

/** A dashcam connected but not yet registered (model_uuid, model_name). */
public class ConnectionHistoryEntry extends EntryBase {
}
