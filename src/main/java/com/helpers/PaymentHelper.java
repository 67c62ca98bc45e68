package com.helpers;

import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

public class PaymentHelper {

    /**
     * Told when the payment service accepted a card (JsonTask.PaymentMethodTask).
     */
    public interface PaymentCallback {
        void onPaymentMethodAdded(ZoozServerResponse<? extends ZoozResponseObject> response);

        /**
         * Told when the payment could not go on; the message is for the user.
         */
        void onPaymentError(String message);
    }
}
