/*
 * Stand-in for the Zooz payment SDK's AddPaymentMethod request (no registry serves the SDK).
 * A small replacement written from the app's call (ActionPopUp builds it and hands it to
 * JsonTask.PaymentMethodTask, which runs execute()); not the original. No network: the card is
 * declined unless standin.payment.PaymentStandIn.approveNextPayment(true) was called.
 */
package com.zooz.api.external.requests;

import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

import java.util.UUID;

import standin.payment.PaymentStandIn;

public class AddPaymentMethod {

    private final ClientPaymentMethodDetails details;

    /** Only the card details are kept; extra (the app passes null) and the rest are not needed offline. */
    public AddPaymentMethod(String paymentToken, String email, Object extra, ClientPaymentMethodDetails details,
                            boolean rememberPaymentMethod, ControllerConfiguration configuration) {
        this.details = details;
    }

    /** Registers the card: status 0 with a method token when approved, otherwise a declined answer. */
    public ZoozServerResponse<AddPaymentMethodResponse> execute() {
        if (!PaymentStandIn.takeApproval())
            return new ZoozServerResponse<>(1, null, "Card declined");
        String number = details.getCardNumber() == null ? "" : details.getCardNumber().replaceAll("[^0-9]", "");
        String lastFour = number.length() > 4 ? number.substring(number.length() - 4) : number;
        return new ZoozServerResponse<>(0,
                new AddPaymentMethodResponse("pm_" + UUID.randomUUID(), "CreditCard", lastFour), null);
    }
}
