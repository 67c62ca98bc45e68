// Stand-in for the payment service (Zooz) of the checkout's card and PayPal path, served by the
// backend stand-in under /ext/zooz (the app's paymentUrl setting). Payment is billing and nothing
// is charged anywhere: a sale goes through only with a card the SDK stand-in registered (which it
// declines unless a test approved it, standin.payment.PaymentStandIn), and the PayPal page sends
// the buyer back declined unless a test turned card payments on (Store.acceptCardPayments).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static backend.Store.kv;
import static backend.Store.str;

final class PaymentServiceApi {
    private PaymentServiceApi() {}

    /**
     * GET /ext/zooz: the business's payment program and the methods it takes; POST: the command
     * (openPayment, sale, authorizePayment, commitPayment); GET /ext/zooz/paypal: PayPal's page.
     */
    static Reply handle(Store s, Req r) {
        if (r.path.endsWith("/paypal")) return payPal(s, r);
        String command = r.get("command");
        if (command.isEmpty()) return Reply.json(kv("programs", programs(s)));
        switch (command) {
            case "openPayment":
                return ok(kv("paymentToken", "pt_" + s.newId()));
            case "sale": {
                JsonElement method = Req.parseJson(r.get("paymentMethod"));
                String token = method != null && method.isJsonObject() ? str(method.getAsJsonObject(), "paymentMethodToken", "") : "";
                if (!token.startsWith("pm_")) return declined("The card was declined");
                return ok(kv("captureCode", "cap_" + s.newId(), "authorizationCode", "auth_" + s.newId()));
            }
            case "authorizePayment": {
                JsonElement method = Req.parseJson(r.get("paymentMethod"));
                JsonObject details = method != null && method.isJsonObject() ? method.getAsJsonObject().getAsJsonObject("paymentMethodDetails") : null;
                s.paymentReturns.put(r.get("paymentToken"), details == null ? "" : str(details, "redirectUrl", ""));
                return ok(kv("redirectUrl", r.base + "/ext/zooz/paypal?token=" + r.get("paymentToken")));
            }
            case "commitPayment":
                return s.acceptCards ? ok(kv("reconciliationId", "rec_" + s.newId(), "captureCode", "cap_" + s.newId()))
                        : declined("The payment was not approved");
            default:
                return declined("Unknown command " + command);
        }
    }

    /** The program whose id is the business's payment auth key, taking cards and PayPal. */
    private static JsonArray programs(Store s) {
        JsonArray programs = new JsonArray();
        String id = str(s.biz, "payment_auth_key", "");
        if (id.isEmpty()) return programs;
        JsonArray methods = new JsonArray();
        for (String name : new String[]{"Visa", "MasterCard", "Pay Pal"}) methods.add(kv("displayName", name));
        JsonArray processors = new JsonArray();
        processors.add(kv("acceptablePaymentMethods", methods));
        programs.add(kv("programId", id, "status", "Published", "processors", processors));
        return programs;
    }

    /** PayPal's page: sends the buyer back to the app's address with status 1, or -1 (declined). */
    private static Reply payPal(Store s, Req r) {
        String back = s.paymentReturns.get(r.get("token"));
        if (back == null || back.isEmpty()) return Reply.notFound(r.path);
        Reply reply = new Reply(302, "text/plain; charset=utf-8", new byte[0]);
        reply.location = back + (back.contains("?") ? "&" : "?") + "status=" + (s.acceptCards ? "1" : "-1");
        return reply;
    }

    private static Reply ok(JsonObject responseObject) {
        return Reply.json(kv("responseStatus", "0", "responseObject", responseObject));
    }

    private static Reply declined(String why) {
        return Reply.json(kv("responseStatus", "1", "responseObject", kv("errorDescription", why)));
    }
}
