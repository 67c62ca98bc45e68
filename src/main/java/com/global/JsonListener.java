package com.global;

import devTools.JsonTask;

/**
 * The reply of a request (as JsonTask.JsonCallback).
 */
public interface JsonListener extends JsonTask.JsonCallback {
}
