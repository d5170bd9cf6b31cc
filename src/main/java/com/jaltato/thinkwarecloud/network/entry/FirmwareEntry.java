package com.jaltato.thinkwarecloud.network.entry;

/** A firmware row kept on the phone (name, version, local_id). */
public class FirmwareEntry extends EntryBase {
}
