/*
 * The switch of the payment stand-ins in stubs/ (com.zooz.*, com.stripe.android.*), which replace
 * payment SDKs no registry serves. Payment is billing: every SDK payment call answers declined,
 * unless a test's own call approves the next one.
 */
package standin.payment;

public final class PaymentStandIn {

    private static boolean approveNext;

    private PaymentStandIn() {
    }

    /** true: the next SDK payment call (one only) is approved; false: it is declined, as by default. */
    public static synchronized void approveNextPayment(boolean approve) {
        approveNext = approve;
    }

    /** For the stand-ins: whether this payment call is approved; uses up the approval. */
    public static synchronized boolean takeApproval() {
        boolean approved = approveNext;
        approveNext = false;
        return approved;
    }
}
