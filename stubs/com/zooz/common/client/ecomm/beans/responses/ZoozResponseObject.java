/*
 * Stand-in for the Zooz payment SDK's ZoozResponseObject (no registry serves the SDK): the base
 * type of a response's payload, as ActionPopUp uses it. Written from the app's calls; not the
 * original.
 */
package com.zooz.common.client.ecomm.beans.responses;

public class ZoozResponseObject {
}
