// Stand-in for Google Play services' credential provider (see CredentialProviderPlayServicesImpl):
// the manifest service that carries the provider's meta-data; nothing binds to it.
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
