package com.jaltato.thinkwarecloud.network.entry;

/** A received push notification stored on the phone. */
public class PushFirmwareEntry extends EntryBase {
}
