/*
 * Stand-in for the Zooz payment SDK's ControllerConfiguration (no registry serves the SDK).
 * A small replacement written from the app's call (ActionPopUp: the constructor); not the
 * original. The stand-in never connects anywhere, so it keeps nothing.
 */
package com.zooz.api.external.control;

import android.content.Context;

public class ControllerConfiguration {

    public ControllerConfiguration(String baseUrl, String authKey, String paymentToken, Context context) {
    }
}
