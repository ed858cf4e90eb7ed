// Stand-in for the credential provider that Google Play services supplies on a device (Google
// sign-in; not available here): androidx.credentials finds it through the manifest meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY. It answers a Google ID request with an ID token for
// one test account, an unsigned JWT ("header.payload.") issued for the request's server client id.
package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    static final String EMAIL = "google.tester@example.com";
    static final String NAME = "Google Tester";
    static final String SUBJECT = "100000000000000000001";

    public CredentialProviderPlayServicesImpl(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true; the library's provider is available only when Google Play services is
        // usable.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            // Only the first Google ID option is answered and cancellationSignal is never checked;
            // the library's provider shows Play services' sign-in UI and honours cancellation.
            if (!(option instanceof GetGoogleIdOption)) continue;
            String token;
            try {
                token = idToken(((GetGoogleIdOption) option).getServerClientId());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(EMAIL).setIdToken(token).setDisplayName(NAME).build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google ID option in the request")));
    }

    private static String idToken(String audience) throws JSONException {
        // With "alg" set to "none" the token is unsigned, unlike Google's signed ID tokens.
        JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
        JSONObject payload = new JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", SUBJECT)
            .put("email", EMAIL)
            .put("name", NAME)
            .put("exp", System.currentTimeMillis() / 1000 + 3600);
        return base64Url(header) + "." + base64Url(payload) + ".";
    }

    private static String base64Url(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Always fails; the library's provider can save passwords and passkeys.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not supported by the stand-in")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Succeeds without clearing the sign-in state the library's provider clears.
        executor.execute(() -> callback.onResult(null));
    }
}
