/*
 * Builds short hash strings from the app's package name paired with each signing certificate,
 * using SHA-256 and Base64. getHashes reads the signatures through the PackageManager and calls
 * the static hash helper once per signature, falling back to a package-name-only hash. The helper
 * returns null only when SHA-256 is unavailable.
 */
package devTools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's hash for SMS verification messages (11 characters from the package name and the
 * signing certificate), one per signature.
 */
public class HashProvider {

    private static final String TAG = "HashProvider";
    private static final int HASH_LENGTH = 11;

    private final Context context;

    public HashProvider(Context context) {
        this.context = context;
    }

    /**
     * The hashes, one per signing certificate; with none known, the hash of the package name
     * alone, so the list is never empty.
     */
    public ArrayList<String> getHashes() {
        ArrayList<String> hashes = new ArrayList<>();
        String packageName = context.getPackageName();
        try {
            // GET_SIGNATURES gives the certificates the package was signed with; the lookup of the
            // app's own package name is expected to succeed, and a failure is only logged.
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    String hash = hash(packageName, signature.toCharsString());
                    if (hash != null) {
                        hashes.add(hash);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "package not found", e);
        }
        // Reached when the lookup failed, no signatures were returned or every hash failed; the
        // package name is then hashed with an empty signature, and an empty string is added if
        // even that fails.
        if (hashes.isEmpty()) {
            String hash = hash(packageName, "");
            hashes.add(hash != null ? hash : "");
        }
        return hashes;
    }

    private static String hash(String packageName, String signature) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest input is the package name, one space, then the certificate's character
            // form, encoded as UTF-8.
            digest.update((packageName + " " + signature).getBytes(StandardCharsets.UTF_8));
            // 9 bytes are 72 bits, which Base64 encodes into exactly 12 characters with no
            // padding; substring keeps the first 11.
            byte[] bytes = Arrays.copyOfRange(digest.digest(), 0, 9);
            String base64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            return base64.substring(0, HASH_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "hash", e);
            return null;
        }
    }
}
