/*
 * Callback reporting whether a request succeeded, together with its JSON reply.
 */
package com.jaltato.thinkwarecloud.amba.protocol;

import org.json.JSONObject;

public interface AmbaResultJsonListener {

    void onResult(boolean success, JSONObject json);
}
