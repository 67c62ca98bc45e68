/*
 * Stand-in for the Zooz payment SDK's ZoozServerResponse (no registry serves the SDK).
 * A small replacement written from the app's calls (ActionPopUp: getResponseObject()); not the
 * original. Status 0 means success, as in the app's own JSON answers ("responseStatus" 0).
 */
package com.zooz.common.client.ecomm.beans.server.response;

import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;

public class ZoozServerResponse<T extends ZoozResponseObject> {

    private final int responseStatus;
    private final T responseObject;
    private final String errorMessage;

    public ZoozServerResponse(int responseStatus, T responseObject, String errorMessage) {
        this.responseStatus = responseStatus;
        this.responseObject = responseObject;
        this.errorMessage = errorMessage;
    }

    /** 0 on success, another value when the request was declined. */
    public int getResponseStatus() {
        return responseStatus;
    }

    /** The payload on success, null otherwise. */
    public T getResponseObject() {
        return responseObject;
    }

    /** Why the request failed, null on success. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
