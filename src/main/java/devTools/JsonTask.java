package devTools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.global.PaptapApplication;
import com.helpers.PaymentHelper;
import com.jaltaTix.BizBaseActivity;
import com.zooz.api.external.requests.AddPaymentMethod;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One HTTP request to the app's server.
 * <p>
 * Made with a callback ({@code new JsonTask(requestCode, callback, context)}), {@link #execute}
 * runs the request on a background executor and hands the reply to
 * {@code callback.getJSON(requestCode, reply)} on the main thread ("" when the request failed); the
 * callback may be null. Made with only a context, {@link #execute} and {@link #callApi} run the
 * request on the calling thread and return the reply (null when it failed).
 * <p>
 * execute(url[, bizId[, body]]): a body makes it a form POST, else a GET. A bizId adds the
 * request's auth query (ApiSecurity.Constants.getAuthQS).
 */
public class JsonTask {

    private static final String TAG = "JsonTask";
    private static final int TIMEOUT_MS = 20000;

    private static Executor executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "JsonTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final int requestCode;
    private final JsonCallback callback;
    private final Context context;
    private final boolean async;

    /**
     * The reply of a request, on the main thread.
     */
    public interface JsonCallback {
        void getJSON(int requestCode, String response);
    }

    public interface JsonListener extends JsonCallback {
    }

    public interface Listener extends JsonCallback {
    }

    public interface TaskCallback extends JsonCallback {
    }

    /**
     * Registers a card with the payment service (a Zooz AddPaymentMethod request) on the
     * background executor. An accepted card goes to callback.onPaymentMethodAdded on the main
     * thread; a declined one goes to callback.onPaymentError (and the progress, if any, hidden).
     */
    public static class PaymentMethodTask {

        private final PaymentHelper.PaymentCallback callback;

        public PaymentMethodTask(PaymentHelper.PaymentCallback callback) {
            this.callback = callback;
        }

        public void execute(final AddPaymentMethod request) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final ZoozServerResponse<AddPaymentMethodResponse> response = request.execute();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (response != null && response.getResponseStatus() == 0 && response.getResponseObject() != null) {
                                callback.onPaymentMethodAdded(response);
                                return;
                            }
                            if (callback instanceof BizBaseActivity) {
                                ((BizBaseActivity) callback).hideProgress();
                            }
                            callback.onPaymentError(response != null && response.getErrorMessage() != null ? response.getErrorMessage() : "");
                        }
                    });
                }
            });
        }
    }

    /**
     * A task whose execute runs on the calling thread and returns the reply.
     */
    public JsonTask(Context context) {
        this.requestCode = 0;
        this.callback = null;
        this.context = context;
        this.async = false;
    }

    public JsonTask(int requestCode, JsonCallback callback, Context context) {
        this.requestCode = requestCode;
        this.callback = callback;
        this.context = context;
        this.async = true;
    }

    public JsonTask(JsonCallback callback, int requestCode) {
        this(requestCode, callback, PaptapApplication.getAppContext());
    }

    /**
     * Replaces the executor background requests run on.
     */
    public static void setExecutor(Executor newExecutor) {
        executor = newExecutor;
    }

    /**
     * params: the URL, then optionally the bizId (null for none) and a POST body. Returns the
     * reply for a task made with only a context, else null (the reply goes to the callback).
     */
    public String execute(String... params) {
        final String url = params.length > 0 ? params[0] : null;
        final String bizId = params.length > 1 ? params[1] : null;
        final String body = params.length > 2 ? params[2] : null;
        if (!async) {
            return request(url, bizId, body);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String reply = request(url, bizId, body);
                final String response = reply != null ? reply : "";
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.getJSON(requestCode, response);
                        }
                    });
                }
            }
        });
        return null;
    }

    /**
     * GET {paptapUrl}/api/{file}.php?action={action}&{query} on the calling thread, with the auth
     * query: the server answers for the customer of this device.
     */
    public String callApi(String file, String action, String query) {
        String url = String.format("%s/api/%s.php?action=%s", AppUtils.getSetting("paptapUrl", context), file, action);
        if (query != null && !query.isEmpty()) {
            url = url + "&" + query;
        }
        return request(url, "", null);
    }

    private String request(String url, String bizId, String body) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        if (bizId != null) {
            url = url + (url.contains("?") ? "&" : "?") + ApiSecurity.Constants.getAuthQS(bizId, context);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (status >= 400) {
                Log.w(TAG, "HTTP " + status + " " + url);
                if (in != null) {
                    in.close();
                }
                return null;
            }
            return AppUtils.convertToStringResponse(in).trim();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
