/*
 * Stand-in for the Zooz payment SDK's UniqueTransactionId (no registry serves the SDK).
 * A small replacement written from the app's call (ActionPopUp: generateId()); not the original.
 */
package com.zooz.common.client.ecomm.utils;

import java.util.UUID;

public class UniqueTransactionId {

    /** A new random transaction id. */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
