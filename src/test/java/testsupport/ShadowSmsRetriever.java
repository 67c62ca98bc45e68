package testsupport;

import android.app.Activity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's Google Play services under the SMS Retriever client: starting the
 * retriever succeeds, and the SMS then comes as the SMS_RETRIEVED broadcast a test sends.
 */
@Implements(SmsRetriever.class)
public class ShadowSmsRetriever {

    @Implementation
    protected static SmsRetrieverClient getClient(Activity activity) {
        return new SmsRetrieverClient(activity.getApplicationContext()) {
            @Override
            public Task<Void> startSmsRetriever() {
                return Tasks.forResult(null);
            }
        };
    }
}
