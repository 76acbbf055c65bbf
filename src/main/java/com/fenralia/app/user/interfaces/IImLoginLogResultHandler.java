/*
 * Receives an IM report's outcome: the server's JSON answer or a failure message.
 */
package com.fenralia.app.user.interfaces;

import org.json.JSONObject;

public interface IImLoginLogResultHandler {

    void uploadLogResult(JSONObject result);

    void uploadLogFault(String message);
}
