package com.jaltato.thinkwarecloud.network.entry;

/** A communication-type dashcam whose location terms are still to be sent (model_uuid, model_name). */
public class WifiConnectedTermsEntry extends EntryBase {
}
