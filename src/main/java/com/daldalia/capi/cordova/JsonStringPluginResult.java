/*
 * Cordova result that carries an already serialized JSON string and reports it as the JSON type,
 * so the bridge passes it on as JSON instead of as quoted text.
 */
package com.daldalia.capi.cordova;

import org.apache.cordova.PluginResult;

public class JsonStringPluginResult extends PluginResult {
    private final String jsonMessage;

    public JsonStringPluginResult(Status status, String jsonMessage) {
        super(status);
        this.jsonMessage = jsonMessage;
    }

    @Override
    public String getMessage() {
        return jsonMessage;
    }

    @Override
    public int getMessageType() {
        return PluginResult.MESSAGE_TYPE_JSON;
    }
}
