/*
 * Immutable result of Connection.load. dispatch chooses the callback from the code, and listeners
 * read the body as text or as JSON.
 */
package com.lanbetra.synerise.comunication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP code and body text of an answer.
 */
public class Response {

    private int responseCode;
    private String textResponse;

    public Response(int responseCode, String textResponse) {
        this.responseCode = responseCode;
        this.textResponse = textResponse;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getTextResponse() {
        return textResponse;
    }

    /**
     * The body as a JSONObject, or an empty one when the body is not one.
     */
    public JSONObject getJsonResponse() {
        try {
            // Parsed anew on each call; a JSON array or a plain text body yields an empty object,
            // not an error.
            return new JSONObject(textResponse);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return responseCode + " " + textResponse;
    }
}
